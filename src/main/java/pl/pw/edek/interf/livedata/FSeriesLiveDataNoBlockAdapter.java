/*
 * Gives LiveDataBlockAdapter defaults that report no block support. The define template pairs 22
 * with {A1} {A0}, and the read request is 22 formatted by TelegramFormatterCan for the two
 * addresses. Defining a block is reported as returning live data.
 */
package pl.pw.edek.interf.livedata;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.TelegramFormatterCan;

public interface FSeriesLiveDataNoBlockAdapter extends LiveDataBlockAdapter {

    byte[] READ_BLOCK_CMD = HexString.toBytes("22");

    LiveDataBlockCommandTemplate LD_BLOCK_DEFINE_TMPL = LiveDataBlockCommandTemplate.of(
            "22", "{A1} {A0}");

    @Override
    default LiveDataBlockCommandTemplate getLiveDataDefineBlockTemplate() {
        return LD_BLOCK_DEFINE_TMPL;
    }

    @Override
    default byte[] getReadBlockRequest(int addressFrom, int addressTo) {
        return TelegramFormatterCan.format(addressFrom, addressTo, READ_BLOCK_CMD);
    }

    @Override
    default boolean blockDefinitionReturnsLiveData() {
        return true;
    }

    @Override
    default boolean isLiveDataBlockSupported() {
        return false;
    }

}
