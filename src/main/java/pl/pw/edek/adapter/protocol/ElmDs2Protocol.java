/*
 * Drives DS2 diagnostics through an ELM adapter. Outgoing DS2 telegrams (ECU address, total
 * length, data, optional checksum) are cut down to their data bytes, and the destination plus a
 * fixed 0xF1 source go into an ATSH header cached in atCanHeader. Replies arrive as headed hex
 * strings, which validateCanResponse checks and extractCanTelegram rebuilds into DS2 form.
 * runCanReceiver gathers those frames, appends a checksum and queues the result. init clears the
 * cached header, so the first send after it always sets one.
 */
package pl.pw.edek.adapter.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import pl.pw.edek.HexString;
import pl.pw.edek.XorChecksumCalc;
import pl.pw.edek.adapter.exceptoins.AdapterException;
import pl.pw.edek.adapter.exceptoins.AdapterInitializationException;
import pl.pw.edek.adapter.exceptoins.BusInitException;
import pl.pw.edek.adapter.exceptoins.MalformedDataException;
import pl.pw.edek.adapter.exceptoins.NoDataException;
import pl.pw.edek.adapter.protocol.parser.ObdDs2MessageParser;
import pl.pw.edek.adapter.utils.ElmCanDataStringMatcher;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.EcuIncorrectResponseException;

public class ElmDs2Protocol extends ElmProtocol {
	private static final byte TIMEOUT = (byte) 200;

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static final String[] INIT_COMMANDS = { "ATD",
			"ATWS",
			
			"ATE0", "ATSP3", "ATH1", "ATKW0", "ATL0", "ATS0", "ATAL",
	};

	/**
	 * Tried only when the base init fails, and each command the adapter accepts is followed by an
	 * ident check.
	 */
	public static final String[] OPTIONAL_INIT_CMDS = {
			"ATUSH1",
			"ATUSH2",
	};
	/**
	 * Longest gap, in milliseconds, that runCanReceiver allows after the last usable frame before
	 * it stops waiting.
	 */
	private static final long RESP_MAX_WAIT = 1000;
	/**
	 * Used by runCanReceiver as a loop count, so at most 10 frame reads make up one response.
	 */
	private static final long ECU_WAIT_TIME = 10;

	/**
	 * Last ATSH command the adapter accepted. Null forces the next send to set a header, and an
	 * empty string left after a rejected ATSH makes the next send retry it.
	 */
	private String atCanHeader;
	
	public ElmDs2Protocol() {
		super(ProtocolType.DS2, new ObdDs2MessageParser(new XorChecksumCalc()));
	}

	@Override
	public boolean init(AdapterProperties adapterProperties) throws IOException, AdapterInitializationException {
		atCanHeader = null;

		boolean init = super.init(adapterProperties);
		if (init)
			return true;
		else {
			// Every optional command is tried even after one succeeds, so init ends true if any
			// accepted command is followed by a successful ident.
			for (String cmd : OPTIONAL_INIT_CMDS) {
				if (!sendATCommandAndCheckResponse(cmd, null, false)) {
					System.out.printf("\nOptional init command failed: %s", cmd);
				} else if (getAdapter().ident())
					init = true;
			}

			System.out.printf("\nAdapter INIT: %s", init ? "OK" : "FAILED");
			return init;
		}
	}

	@Override
	protected String[] getInitCommands() {
		return INIT_COMMANDS;
	}

	@Override
	protected boolean checkEcuConnection() {
		// Single probe with address 0x12, length 4, one data byte 0x00 and no checksum. Any reply
		// longer than one byte counts as a live ECU, and an exception just moves on.
		final byte[][] requests = new byte[][] {
			HexString.toBytes(
                    "12 04 00")
		};

		for (byte[] request : requests) {
			byte[] response = null;
			try {
				response = getAdapter().sendReceive(request);
			} catch (Exception e) {
				continue;
			}
			if (response.length > 1)
				return true;
		}
		return false;
	}

	@Override
	public void send(byte[] telegram) throws IOException {
		final byte dest = telegram[0];
		// The length byte counts address, length and checksum, so for 12 04 00 the data length is
		// 4 - 3 = 1.
		final int length = telegram[1] & 0xff;
		final int dataLen = length - 3;
		final byte src = (byte) 0xf1;

		System.out.println(String.format("Sending: [%s], src: %s, dest: %s, len: %d", HexString.asString(telegram),
				HexString.asString(src), HexString.asString(dest), dataLen));
		// The checksum byte may be absent: 12 04 00 has 3 bytes, which meets length - 1 = 3.
		if (telegram.length < length - 1) {
			System.out.println("Nothing to send");
			return;
		}

		// For destination 0x12 this gives ATSH8012F1. The adapter builds the frame header from it,
		// so only the data bytes are written later.
		final String newHeader = String.format("ATSH%02X%02X%02X", 0x80, dest, src);
		if (atCanHeader == null || !atCanHeader.equals(newHeader)) {
			boolean resp = sendATCommandAndCheckResponse(newHeader, AtAnswerExpectation.of("OK"), true);
			if (resp)
				atCanHeader = newHeader;
			else
				atCanHeader = "";
		}

		byte[] data = new byte[dataLen];
		System.arraycopy(telegram, 2, data, 0, dataLen);

		sendCanTelegram(data);

	}

	private boolean sendCanTelegram(byte[] telegram) throws IOException {
		// Data mode is left before writing, and older buffered text is cleared before the telegram
		// goes out; send ignores the returned flag.
		if (!leaveDataMode()) {
			System.out.printf("\nFailed to close data mode");
			return false;
		}

		String cmd = HexString.asString(telegram, true) + "\r";
		System.out.printf("\n Sending CAN telegram: %s", cmd);

		clearResponseBuffer();
		writeToStream(cmd);
		
		return true;
	}

	@Override
	protected byte[] extractCanTelegram(String rawResponse) throws MalformedDataException {
		// The raw reply is format byte, target, source, data. For 81F112A0 the low six bits of
		// 0x81 give one data byte and source 0x12, and the result is 12 04 A0.
		final int dataLen = HexString.toByte(rawResponse.substring(0, 2)) & 0b00111111;
		final byte src = HexString.toByte(rawResponse.substring(4, 6));
		int idx = 6;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(rawResponse.length() / 2);
		// DS2 telegram: ECU address, total length (data + 3), data
		baos.write(src);
		baos.write(dataLen + 3);

		// Copies every byte after the three header bytes, whatever dataLen says.
		while (idx < rawResponse.length()) {
			byte data = HexString.toByte(rawResponse.substring(idx, idx + 2));
			baos.write(data);
			idx += 2;
		}

		return baos.toByteArray();
	}

	@Override
	protected void validateCanResponse(String rawResponse) throws MalformedDataException {
		// An odd count of hex digits cannot split into bytes, so it is rejected before pattern
		// matching.
		if (rawResponse.length() % 2 == 1) {
			System.out.printf("\nWrong data length (1): %s", rawResponse);
			throw new MalformedDataException();
		}

		if (!ElmCanDataStringMatcher.matches(rawResponse)) {
			System.out.printf("\nMalformed data: %s", rawResponse);
			throw new MalformedDataException();
		}
		return;
	}

	@Override
	protected void runCanReceiver() throws IOException, InterruptedException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(8);

		
		long time = System.currentTimeMillis();
		// Ends on any adapter exception, after 10 reads, when a short or missing frame comes more
		// than RESP_MAX_WAIT ms after the last good one, or once the declared length is collected.
		for (int i = 0; i < ECU_WAIT_TIME; i++) {
			byte[] telegram = null;
			try {
				telegram = receiveCanTelegram();
			} catch (BusInitException ex) {
				System.out.printf("\nBUS init error, no data");
				break;
			} catch (NoDataException ex) {
				System.out.printf("\nNo data");
				break;
			} catch (AdapterException e) {
				System.out.printf("\nAdapterException " + e);
				break;
			}
			if (telegram == null || telegram.length < 3) {
				System.out.printf("\nNo data received (2)");
				if (System.currentTimeMillis() - time > RESP_MAX_WAIT) {
					break;
				}
				continue;
			} else
				time = System.currentTimeMillis();

			// Extracted telegrams are: ECU address, total length (data + 3), data.
			int headerLen = 2;
			int len = (telegram[1] & 0xff) - 3;
			System.out.printf("\n Telegram length: %d", len);

			bos.write(telegram);
			// Stops once address, length and len data bytes are held: for 12 04 A0, len is 1 and 3
			// bytes suffice.
			if (bos.size() >= len + headerLen)
				break;
		}

		if (bos.size() == 0) {
			System.out.printf("\nNo data received (2)");
			return;
		}

		System.out.printf(String.format("Received %s bytes", bos.size()));
		
		byte[] resp = bos.toByteArray();
		// A checksum computed over the collected bytes is appended before queueing.
		bos.write(crc(resp));

		putToResponseQueue(bos.toByteArray());
	}

	@Override
	public ResponseStatus getResponseStatus(byte[] request, byte[] response) throws EcuIncorrectResponseException {
		final int resId = getResId(response);
		// Both sides are the byte 0xA0 widened to int, so they match. A null or short response
		// gives 0 and is reported as an unknown ID.
		if (resId == (byte) 0xa0)
			return ResponseStatus.RESPONSE_OK;
		else
			return ResponseStatus.ERROR_UNKNOWN_RESPONSE_ID;

	}

	private byte getResId(byte[] data) {
		if (data == null || data.length <= 2)
			return 0;
		// Index 2 is the first data byte after address and length.
		return data[2];
	}

	@Override
	public boolean checkSenderAddress(byte[] request, byte[] response) {
		return true;
	}

	@Override
	public boolean isResponsePending(byte[] request, byte[] response) {
		return false;
	}
}
