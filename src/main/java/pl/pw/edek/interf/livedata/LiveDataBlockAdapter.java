/*
 * Provides defaults for building requests for a live data block, which groups several parameter
 * reads into one telegram. Out of the box, block support is off, the clear and read requests are
 * empty arrays, the size limit is 20, and no define template is set.
 */
package pl.pw.edek.interf.livedata;

import java.util.List;

public interface LiveDataBlockAdapter {

    byte[] EMPTY_BYTE_ARRAY = {};

    /**
     * The default template is null, so this call throws NullPointerException unless an
     * implementation overrides getLiveDataDefineBlockTemplate.
     */
    default byte[] getDefineBlockRequest(int addr, int blkId, List<LiveDataSpecification> params) {
        return getLiveDataDefineBlockTemplate().format(addr, blkId, params);
    }

    default byte[] getClearBlockRequest(int addr, int blkId) {
        return EMPTY_BYTE_ARRAY;
    }

    default byte[] getReadBlockRequest(int addr, int blkId) {
        return EMPTY_BYTE_ARRAY;
    }

    default boolean blockDefinitionReturnsLiveData() {
        return false;
    }

    default boolean isLiveDataBlockSupported() {
        return false;
    }

    default int getLiveDataBlockSizeLimit() {
        return 20;
    }

    default LiveDataBlockCommandTemplate getLiveDataDefineBlockTemplate() {
        return null;
    }
}
