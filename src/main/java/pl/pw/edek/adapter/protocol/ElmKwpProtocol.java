/*
 * Drives KWP2000 over an ELM adapter. Outgoing telegrams carry a format byte, target, source, an
 * optional length byte and data; the first three bytes become a cached ATSH header, and only the
 * data is written. Replies are checked as hex strings and converted whole to bytes with their
 * header kept. runCanReceiver then joins up to three frames into one queued response. init clears
 * the cached header, can send a custom wakeup message, and falls back to optional commands, each
 * followed by an ECU probe.
 */
package pl.pw.edek.adapter.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.SumChecksumCalc;
import pl.pw.edek.adapter.exceptoins.AdapterException;
import pl.pw.edek.adapter.exceptoins.AdapterInitializationException;
import pl.pw.edek.adapter.exceptoins.BusInitException;
import pl.pw.edek.adapter.exceptoins.MalformedDataException;
import pl.pw.edek.adapter.exceptoins.NoDataException;
import pl.pw.edek.adapter.protocol.parser.ObdDCanMessageParser;
import pl.pw.edek.adapter.utils.ElmCanDataStringMatcher;

/**
 * KWP2000S protocol over an ELM adapter, with an optional custom wakeup
 * message (ATWM).
 **/


public class ElmKwpProtocol extends ElmProtocol {


	public static final String[] INIT_COMMANDS = { "ATD",
			"ATWS", "ATE0", "ATSP5", "ATH1", "ATKW0", "ATL0", "ATS0", "ATAL"		};

	/**
	 * Its message bytes 82 12 F1 1A 80 are the same as the first probe in checkEcuConnection.
	 */
	private static String WAKEUP_CMD = "ATWM8212F11A801F";
	
	/**
	 * Tried only when the base init fails, and the ECU is probed after each accepted command.
	 */
	public static final String[] OPTIONAL_INIT_CMDS = {
			"ATUSH1",
			"ATUSH2",
			"ATAT0",
			"ATST62"
		};
	
	/**
	 * Last accepted ATSH command. Null forces a header on the next send, and an empty string after
	 * a rejection makes the next send retry.
	 */
	private String atCanHeader;
	
	public ElmKwpProtocol() {
		super(ProtocolType.KWP2000S, new ObdDCanMessageParser(new SumChecksumCalc()));
	}


    @Override
	public boolean init(AdapterProperties adapterProperties) throws IOException, AdapterInitializationException {
		atCanHeader = null;
    	
		boolean init = super.init(adapterProperties);

		// The wakeup message is sent whether or not the base init succeeded, and its answer is not
		// checked.
		if (adapterProperties != null && adapterProperties.isKwpCustomWakeup())
			sendATCommandAndCheckResponse(WAKEUP_CMD, null, true);
		
		if (init)
			return true;
		else {
			// All commands are tried even after a probe succeeds, and any success makes init true.
			for (String cmd : OPTIONAL_INIT_CMDS) {
				if (!sendATCommandAndCheckResponse(cmd, null, false)) {
					System.out.printf("\nOptional init command failed: %s", cmd);
				} else if (checkEcuConnection())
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
		// The second probe uses target 0x00 instead of 0x12. The first reply longer than one byte
		// ends the check, and exceptions skip to the next probe.
		final byte[][] requests = new byte[][] {
			HexString.toBytes(
                    "82 12 F1 1A 80"),
            HexString.toBytes(
                    "82 00 F1 1A 80")};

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
		final byte dest = telegram[1];
		final byte src = telegram[2];
		
		// The low six bits of the format byte give the data length, and 0 means the length sits in
		// byte 3 with data starting at 4. For 82 12 F1 1A 80 this is 2 data bytes from index 3.
		int telLen = telegram[0] & 0b00111111;
		int headerLen = 3;
		if (telLen == 0) {
			telLen = telegram[3] & 0xff;
			headerLen = 4;
		}
		
		System.out.println(String.format("Sending: [%s], src: %s, dest: %s, len: %d",
                HexString.asString(telegram), HexString.asString(src), HexString.asString(dest), telLen));
        
		// A trailing checksum is not required; only headerLen + telLen bytes must be present.
		if (telegram.length < headerLen + telLen) {
			System.out.printf("\n Nothing to send");
			return;
		}

		// %02X on a byte prints two unsigned hex digits, so 82 12 F1 gives ATSH8212F1.
		final String newHeader = String.format("ATSH%02X%02X%02X",
					telegram[0], telegram[1], telegram[2]);
		if (atCanHeader == null || !atCanHeader.equals(newHeader)) {
			boolean resp = sendATCommandAndCheckResponse(newHeader, AtAnswerExpectation.of("OK"), true);
			if (resp)
				atCanHeader = newHeader;
			else
				atCanHeader = "";
		}

		// Only data reaches the adapter; with a 4-byte header the separate length byte is dropped
		// too.
		byte[] data = new byte[telLen];
		System.arraycopy(telegram, headerLen, data, 0, telLen);
		
		sendCanTelegram(data);

	}

	private boolean sendCanTelegram(byte[] telegram) throws IOException {

		// The timeout is set before leaving data mode. A failure in either step returns false
		// without writing, and send ignores that result.
		if (!setTimeout()) {
        	System.out.printf("\nFailed to set adapter timeout");
			return false;
        }
		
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
		// The whole reply, header bytes included, is converted two hex digits at a time.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(rawResponse.length() / 2);

		int idx = 0;
		while (idx < rawResponse.length()) {
			byte data = HexString.toByte(rawResponse.substring(idx, idx + 2));
			baos.write(data);
			idx += 2;
		}
		return baos.toByteArray();
	}

	@Override
	protected void validateCanResponse(String rawResponse) throws MalformedDataException {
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
		
		// At most three frames are joined, and any exception or a frame shorter than three bytes
		// ends collection.
		for (int i = 0; i < 3; i++) {
			byte[] resp = null;								
			
			try {						
				resp = receiveCanTelegram();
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
			if (resp == null || resp.length < 3) {
				break;
			}

			int headerLen = 3;
			// dataLen comes from the frame just read but is compared with the total collected so
			// far: for 82 F1 12 5A 80, dataLen 2 plus headerLen 3 stops at 5 bytes.
			int dataLen = resp[0] & 0b00111111;
			if (dataLen == 0) {
				// length carried in a separate byte after the header
				dataLen = HexString.uint(resp[3]);
				headerLen = 4;
			}
			
			System.out.printf("\n Telegram length: %d", dataLen);
			bos.write(resp);									
			if (bos.size() >= dataLen + headerLen) {
				break;
			}
		}						
		
		if (bos.size() == 0) {
			System.out.printf("\nNo data received (2)");
			return;
		}
		
		// No checksum is added, so the queued bytes are the frames as received.
		putToResponseQueue(bos.toByteArray());
	}

}
