/*
 * Gives implementers default live-data block commands: a fixed define template, plus clear and
 * read requests wrapped by TelegramFormatterCan for the given source and destination. Block
 * support is reported as enabled, and any of these defaults can be overridden.
 */
package pl.pw.edek.ecu.dde.diesel;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.TelegramFormatterCan;
import pl.pw.edek.interf.livedata.LiveDataBlockAdapter;
import pl.pw.edek.interf.livedata.LiveDataBlockCommandTemplate;

public interface FSeriesLiveDataBlockAdapter extends LiveDataBlockAdapter {
	byte[] CLEAR_BLOCK_CMD = HexString.toBytes("2C 03 F3 03");
	byte[] READ_BLOCK_CMD = HexString.toBytes("22 F3 03");
	LiveDataBlockCommandTemplate LD_BLOCK_DEFINE_TMPL = LiveDataBlockCommandTemplate.of("2C 01 F3 03", "{A1} {A0} 01 {B0}");

	@Override
	default public LiveDataBlockCommandTemplate getLiveDataDefineBlockTemplate() {
		return LD_BLOCK_DEFINE_TMPL;
	}

	@Override
	default public byte[] getClearBlockRequest(int src, int dst) {
		// src and dst are passed to the formatter in that order along with the shared
		// CLEAR_BLOCK_CMD array, and the read request is built the same way.
		return TelegramFormatterCan.format(src, dst, CLEAR_BLOCK_CMD);
	}

	@Override
	default public byte[] getReadBlockRequest(int src, int dst) {
		return TelegramFormatterCan.format(src, dst, READ_BLOCK_CMD);
	}
	
	@Override 
	default boolean isLiveDataBlockSupported() { 
		return true; 
	}
}
