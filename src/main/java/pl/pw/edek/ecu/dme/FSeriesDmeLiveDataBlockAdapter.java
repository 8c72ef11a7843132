/*
 * Supplies the live-data block requests for this controller family. Clearing and reading a block
 * are fixed byte commands, and defining one uses a template. TelegramFormatterCan wraps each
 * request with the caller's source and destination addresses.
 */
package pl.pw.edek.ecu.dme;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.TelegramFormatterCan;
import pl.pw.edek.interf.livedata.LiveDataBlockAdapter;
import pl.pw.edek.interf.livedata.LiveDataBlockCommandTemplate;

public interface FSeriesDmeLiveDataBlockAdapter extends LiveDataBlockAdapter {
	byte[] CLEAR_BLOCK_CMD = HexString.toBytes("2C 03 F3 00");
	byte[] READ_BLOCK_CMD = HexString.toBytes("22 F3 00");
	LiveDataBlockCommandTemplate LD_BLOCK_DEFINE_TMPL =
			LiveDataBlockCommandTemplate.of("2C 01 F3 00", "{A1} {A0} 01 {B0}");

	@Override
	default LiveDataBlockCommandTemplate getLiveDataDefineBlockTemplate() {
		return LD_BLOCK_DEFINE_TMPL;
	}

	/**
	 * Every implementer reports block support unless it overrides this again.
	 */
	@Override
	default boolean isLiveDataBlockSupported() {
		return true;
	}

	@Override
	default byte[] getClearBlockRequest(int srcAddress, int dstAddress) {
		return TelegramFormatterCan.format(srcAddress, dstAddress, CLEAR_BLOCK_CMD);
	}

	@Override
	default byte[] getReadBlockRequest(int srcAddress, int dstAddress) {
		return TelegramFormatterCan.format(srcAddress, dstAddress, READ_BLOCK_CMD);
	}
}
