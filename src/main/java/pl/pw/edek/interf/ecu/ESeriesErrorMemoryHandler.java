/*
 * Reads and clears E-series fault memory with one request each. Bytes 0 to 2 of each command
 * template are overwritten with a length header, the address and the second address extension. A
 * read reply is parsed into 3-byte records after a count byte, skipping whitelisted codes and
 * attaching descriptions from the given group. Adapter exceptions are returned as ERROR or
 * NO_RESPONSE results, while IOException propagates.
 */
package pl.pw.edek.interf.ecu;

import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.FaultCode;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;

/**
 * Implementation for DS2/KWP based error memories in E series.
 */
public class ESeriesErrorMemoryHandler extends ErrorMemoryHandler {

    @Override
    public FaultMemory readErrorMemory(CarAdapter adapter, byte addr, byte addrExt1, byte addrExt2, String descGroup) throws IOException {

		byte[] reqCmd = readEmCmd();
		byte[] rspCmd = null;
		int faultLimit;

		// format byte: 0x80 with payload length
		reqCmd[0] = (byte) (reqCmd.length - 3 | 0x80);
		reqCmd[1] = addr;
		reqCmd[2] = addrExt2;

		try {
			// The adapter is asked for at least 5 reply bytes.
			rspCmd = adapter.sendReceive(reqCmd, 5);
		} catch (EcuIncorrectResponseException e) {
			return new FaultMemory(JobStatus.ERROR, e.getResponseStatus(), e.getLocalizedMessage(), reqCmd, e.getResponse());
		} catch (EcuNoResponseException e) {
			return new FaultMemory(JobStatus.NO_RESPONSE, null, e.getLocalizedMessage(), reqCmd, null);
		} catch (EcuException e) {
			return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), reqCmd, null);
		}

		int offset = 5;
		// The records normally start at byte 5. A first byte of 0x80 or 0xB8 (-128 and -72 as
		// signed bytes) means one extra header byte, so the data shifts by one.
		if (rspCmd[0] == -128 || rspCmd[0] == -72) {
			offset++;
		}

		// The count byte sits directly before the first record.
		faultLimit = HexString.uint(rspCmd[offset - 1]);
		FaultMemory result = new FaultMemory(JobStatus.OK, ResponseStatus.RESPONSE_OK, reqCmd, rspCmd);

		for (int i = 0; i < faultLimit; i++) {
			byte[] faultBytes = new  byte[3];
			// Records are 3 bytes each. For example, with offset 5 and a count of 2, they are read
			// from bytes 5 to 7 and 8 to 10.
			System.arraycopy(rspCmd, i * 3 + offset, faultBytes, 0, 3);
			String code = formatFaultCode(faultBytes);
			String hexCode = formatFaultHexCode(faultBytes);
			// Codes for which isOnWhitelist holds are left out of the result entirely.
			if (isOnWhitelist(hexCode)) {
				continue;
			}
			FaultCodeDescription faultCodeDescription = getFaultCodeDescription(descGroup, hexCode);
			// The stored code is the display form from formatFaultCode, while the hex form serves
			// only for the whitelist and description lookups.
			result.add(new FaultCode(code, faultCodeDescription.getDescription(), faultCodeDescription.isCodeDescriptionAvailable()));
		}

		return result;
    }

    @Override
    public JobResult clearErrorMemory(CarAdapter adapter, byte addr, byte addrExt1, byte addrExt2) throws IOException {

		byte[] reqCmd = clearEmCmd();
		byte[] rspCmd = null;

		// The same header rule gives 0x83 for the 6-byte clear template.
		reqCmd[0] = (byte) (reqCmd.length - 3 | 0x80);
		reqCmd[1] = addr;
		reqCmd[2] = addrExt2;

		try {
			rspCmd = adapter.sendReceive(reqCmd, 4);
		} catch (EcuIncorrectResponseException e) {
			return new FaultMemory(JobStatus.ERROR, e.getResponseStatus(), e.getLocalizedMessage(), reqCmd, e.getResponse());
		} catch (EcuNoResponseException e) {
			return new FaultMemory(JobStatus.NO_RESPONSE, null, e.getLocalizedMessage(), reqCmd, null);
		} catch (EcuException e) {
			return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), reqCmd, null);
		}

		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, reqCmd, rspCmd);
    }

    @Override
    protected byte[] readEmCmd() {
		return HexString.toBytes("00 00 00 18 02 FF FF");
    }

    @Override
    protected byte[] clearEmCmd() {
		return HexString.toBytes("00 00 00 14 FF FF");
    }

    @Override
    protected String formatFaultCode(byte[] rawCode) {
		// Only the first two bytes of a 3-byte record form the code; the third byte is not shown.
		return String.format("%s%s", HexString.asString(rawCode[0]), HexString.asString(rawCode[1]));
    }
}
