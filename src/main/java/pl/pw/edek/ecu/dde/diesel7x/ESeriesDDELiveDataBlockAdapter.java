/*
 * Default block live-data settings for this ECU family. Blocks are reported as supported, defining
 * a block returns live data, and the define and read requests both start with the bytes 2C 10.
 */
package pl.pw.edek.ecu.dde.diesel7x;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.TelegramFormatterCan;
import pl.pw.edek.interf.livedata.LiveDataBlockAdapter;
import pl.pw.edek.interf.livedata.LiveDataBlockCommandTemplate;

public interface ESeriesDDELiveDataBlockAdapter extends LiveDataBlockAdapter {

    /**
     * An interface field, so it is implicitly public, static and final.
     */
    byte[] READ_BLOCK_CMD = HexString.toBytes("2C 10");

    LiveDataBlockCommandTemplate LD_BLOCK_DEFINE_TMPL = LiveDataBlockCommandTemplate.of(
            "2C 10", "{A1} {A0}");

    @Override
    default LiveDataBlockCommandTemplate getLiveDataDefineBlockTemplate() {
        return LD_BLOCK_DEFINE_TMPL;
    }

    @Override
    default byte[] getReadBlockRequest(int srcAddr, int ecuAddr) {
        // Wraps these two bytes into a CAN telegram between srcAddr and ecuAddr through
        // TelegramFormatterCan.
        return TelegramFormatterCan.format(srcAddr, ecuAddr, READ_BLOCK_CMD);
    }

    @Override
    default boolean blockDefinitionReturnsLiveData() {
        return true;
    }

    @Override
    default boolean isLiveDataBlockSupported() {
        return true;
    }

}
