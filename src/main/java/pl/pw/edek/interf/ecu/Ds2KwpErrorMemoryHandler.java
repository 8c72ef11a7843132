/*
 * Reuses the E-series read and clear flow with different command templates and two-byte fault
 * codes. The display code is the decimal value HexString.uint builds from the first two record
 * bytes, and the hex code is those two bytes concatenated.
 */
package pl.pw.edek.interf.ecu;

import pl.pw.edek.HexString;

public class Ds2KwpErrorMemoryHandler extends ESeriesErrorMemoryHandler {

	@Override
	protected byte[] readEmCmd() {
		return HexString.toBytes("84 12 F1 18 00 00 00");
	}

	@Override
	protected byte[] clearEmCmd() {
		return HexString.toBytes("83 12 F1 14 00 00");
	}

	@Override
	protected String formatFaultCode(byte[] rawCode) {
		return String.valueOf(HexString.uint(rawCode[0], rawCode[1]));
	}

	@Override
	protected String formatFaultHexCode(byte[] rawCode) {
		return String.format("%s%s", HexString.asString(rawCode[0]), HexString.asString(rawCode[1]));
	}
}
