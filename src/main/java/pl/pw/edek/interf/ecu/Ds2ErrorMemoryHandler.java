/*
 * Reads and clears the fault memory of DS2 control units by sending short commands whose byte 0 is
 * the target address. A read first sends an identification command, then asks for the fault count,
 * then requests records one index at a time and parses each reply into fault codes with
 * descriptions. A clear sends the identification command and then the clear command. Exceptions
 * from the adapter are turned into results with JOB status ERROR or NO_RESPONSE instead of being
 * rethrown, apart from IOException.
 */
package pl.pw.edek.interf.ecu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.interf.FaultCode;
import pl.pw.edek.interf.FaultMemory;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ResponseStatus;

/**
 * Handles error memory in DS2 protocol based control units
 *
 */
public class Ds2ErrorMemoryHandler extends ErrorMemoryHandler {

	/**
	 * When null, the bytes per fault record are derived from the count byte of each reply. When
	 * set, that fixed record length is used instead.
	 */
	private final Integer fcDataLen;

	public Ds2ErrorMemoryHandler() {
		this.fcDataLen = null;
	}

	public Ds2ErrorMemoryHandler(int fcDataLen) {
		this.fcDataLen = fcDataLen;
	}

	@Override
	public FaultMemory readErrorMemory(CarAdapter adapter, byte addr, byte addrExt1, byte addrExt2, String descGroup) throws IOException {

		// initialize all commands
		byte[] ident = identCmd();
		byte[] fcNumber = faultsCountCmd();
		byte[] fc = readEmCmd();

		// set proper target address
		ident[0] = addr;
		// Every command template has a placeholder at index 0 that must be replaced with the
		// target address before sending.
		fcNumber[0] = addr;
		fc[0] = addr;

		byte[] resp = null;
		byte errorsNumber;

		try {
			// identification service
			adapter.sendReceive(ident, 4);

			// fetch faults number
			resp = adapter.sendReceive(fcNumber, 4);
			// The fault count is taken from byte 3 of the count reply.
			errorsNumber = resp[3];

		} catch (EcuIncorrectResponseException e) {
			// A failure in the identification or count step ends the read with no faults. Only an
			// incorrect response carries an ECU status and raw reply.
			return new FaultMemory(JobStatus.ERROR, e.getResponseStatus(), e.getLocalizedMessage(), fc, e.getResponse());
		} catch (EcuNoResponseException e) {
			return new FaultMemory(JobStatus.NO_RESPONSE, null, e.getLocalizedMessage(), fc, resp);
		} catch (EcuException e) {
			return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), fc, resp);
		}

		FaultMemory result = new FaultMemory(JobStatus.OK, ResponseStatus.RESPONSE_OK, fc, resp);

		if (errorsNumber != 0) {
			// Record indexes start at 1. For example, a count of 3 sends fc[3] = 1, 2 and 3 in
			// turn.
			for (int i = 1; i <= errorsNumber; i++) {

				// limit if number is met
				if (result.getFaults().size() >= errorsNumber) {
					break;
				}

				byte counter = (byte) i;

				try {
					// A wrong or missing reply for one index is skipped so the remaining indexes
					// are still read.
					fc[3] = counter;
					resp = adapter.sendReceive(fc, 4);
					result.addAll(parseEmResponse(resp, descGroup));
				} catch (EcuIncorrectResponseException | EcuNoResponseException e) {
					// omit incorrect responses
					continue;
				} catch (EcuException e) {
					// Any other ECU error aborts the whole read and drops the faults already
					// collected.
					return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), fc, resp);
				}
			}
		}

		return result;
	}

	/**
	 * Record layout with a fixed length L: the count is (len - 4) / L at offset 4, and a remainder
	 * switches to offset 3. For example, with L = 2, length 10 gives 3 records from byte 4, and
	 * length 9 gives 3 records from byte 3. Without a fixed length, the count comes from unsigned
	 * byte 3 and L = (len - 4) / count. Only the first byte of each record is read.
	 */
	private List<FaultCode> parseEmResponse(byte[] resp, String descGroup) throws IOException {
		List<FaultCode> ret = new ArrayList<>();
		int errorsNumber;
		int offset;
		int onFaultLength;
		
		if (fcDataLen != null) {
			onFaultLength = fcDataLen;
			errorsNumber = (resp.length - 4) / onFaultLength;
			if ((resp.length - 4) % onFaultLength > 0) {
				errorsNumber = (resp.length - 3) / onFaultLength;
				offset = 3;
			} else {
				offset = 4;
			}
		} else {
			errorsNumber = HexString.uint(resp[3]);
			offset = 4;
			if (errorsNumber > 0) {
				onFaultLength = (resp.length - offset) / errorsNumber;
			} else {
				onFaultLength = 0;
			}
		}
		for (int i = 0; i < errorsNumber; i++) {
			byte[] faultBytes= new  byte[1];
			System.arraycopy(resp, i * onFaultLength + offset, faultBytes, 0, 1);

			// A zero byte is treated as an empty slot and produces no fault.
			if (faultBytes[0] == 0) {
				continue;
			}
			String code = formatFaultCode(faultBytes);
			String hexCode = formatFaultHexCode(faultBytes);
			FaultCodeDescription faultCodeDescription = getFaultCodeDescription(descGroup, hexCode);
			// The stored text is the decimal code in parentheses followed by the description,
			// while the hex form is used for the description lookup and as the code key.
			code = "(" + code + ") " + faultCodeDescription.getDescription();
			ret.add(new FaultCode(hexCode, code, faultCodeDescription.isCodeDescriptionAvailable()));
		}

		return ret;
	}

	@Override
	public JobResult clearErrorMemory(CarAdapter adapter, byte addr, byte addrExt1, byte addrExt2) throws IOException {

		// initialize all commands
		byte[] ident = identCmd();
		byte[] enable = clearEmCmd();

		// set proper target address
		ident[0] = addr;
		enable[0] = addr;

		byte[] resp = null;

		try {
			// identification service
			resp = adapter.sendReceive(ident, 4);
			// resp is overwritten so the result carries the clear reply rather than the
			// identification reply.
			resp = adapter.sendReceive(enable, 3);

		} catch (EcuIncorrectResponseException e) {
			return new FaultMemory(JobStatus.ERROR, e.getResponseStatus(), e.getLocalizedMessage(), enable, e.getResponse());
		} catch (EcuNoResponseException e) {
			return new FaultMemory(JobStatus.NO_RESPONSE, null, e.getLocalizedMessage(), enable, resp);
		} catch (EcuException e) {
			return new FaultMemory(JobStatus.ERROR, null, e.getLocalizedMessage(), enable, resp);
		}

		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, enable, resp);
	}

	@Override
	protected byte[] readEmCmd() {
		// Byte 3 of this template is replaced with the record index before each send.
		return HexString.toBytes("12 05 04 01");
	}

	@Override
	protected byte[] clearEmCmd() {
		return HexString.toBytes("12 04 05");
	}

	/**
	 * Returns command for ECU identification service
	 *
	 */
	protected byte[] identCmd() {
		return HexString.toBytes("12 04 00");
	}

	/**
	 * Returns command to get faults number in error memory
	 *
	 */
	protected byte[] faultsCountCmd() {
		// The reply to this command supplies the fault count in byte 3.
		return HexString.toBytes("12 05 04 00");
	}

	@Override
	protected String formatFaultCode(byte[] rawCode) {
		// Shows the raw byte as an unsigned decimal, so 0xC8 gives "200".
		return String.format("%d", HexString.uint(rawCode[0]));
	}

	@Override
	protected String formatFaultHexCode(byte[] rawCode) {
		return String.format("%s", HexString.asString(rawCode[0]));
	}
}
