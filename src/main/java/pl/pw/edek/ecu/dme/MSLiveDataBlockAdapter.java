/*
 * Offers the same block interface as the F-series variant but with this controller's own clear,
 * read and define commands. It also caps a block at 20, a limit the F-series variant does not set.
 */
package pl.pw.edek.ecu.dme;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.TelegramFormatterCan;
import pl.pw.edek.interf.livedata.LiveDataBlockAdapter;
import pl.pw.edek.interf.livedata.LiveDataBlockCommandTemplate;

public interface MSLiveDataBlockAdapter extends LiveDataBlockAdapter {
	byte[] READ_BLOCK_CMD = HexString.toBytes("21 F0");
	byte[] CLEAR_BLOCK_CMD = HexString.toBytes("2C F0 04");
	LiveDataBlockCommandTemplate LD_BLOCK_DEFINE_TMPL =
			LiveDataBlockCommandTemplate.of("2C F0", "02 {C0} {B0} {A1} {A0} 01");

	@Override
	default LiveDataBlockCommandTemplate getLiveDataDefineBlockTemplate() {
		return LD_BLOCK_DEFINE_TMPL;
	}

	/**
	 * Overrides the inherited value, so every implementer of this interface gets 20 unless it
	 * overrides it again.
	 */
	@Override
	default int getLiveDataBlockSizeLimit() {
		return 20;
	}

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
