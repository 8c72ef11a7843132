package pl.pw.edek.adapter.protocol.parser;

import pl.pw.edek.XorChecksumCalc;

public class ObdDs2MessageParser extends ObdMessageParser {

	public ObdDs2MessageParser(XorChecksumCalc crcCalc) {
		super(crcCalc);
	}

	@Override
	public void addByte(byte b) {
		count++;
		msgBuffer.write(b); // wspolny dla naglowka i danych
		switch (count) {
			case 1:
				dest = b; // pierwszy bajt to zawsze idetyfikator
				// nie ma bajtu naglowka
				header = 0;
				break;
			case 2:
				telLen = b & 0xFF; // drugi bajt to zawsze dlugosc
				// Two leading bytes plus the trailing checksum, so length byte 0x06 gives 3 data
				// bytes.
				dataLen = telLen - 3; // data length = frame length - header
										// length (3)
				break;
			default:
				// Bytes after the checksum are kept in msgBuffer only, but raise count, so the
				// message never completes.
				if (dataBuffer.size() < dataLen)
					dataBuffer.write(b);
				else if (count == telLen)
					crc = b;
				break;
		}
		// bajt sumy kontrolnej nie wchodzi do wyliczanej sumy
		if (telLen != -1 && count >= telLen)
			return;

		// Until the length byte arrives telLen is -1, so the ID and length bytes also enter the
		// checksum.
		myCrc = crcCalc.crc(myCrc, b);
	}

	/**
	 * DS2 has no header byte; checks the length byte, checksum and data
	 * length
	 * 
	 * @return true - complete, valid message (for the DS2 protocol)
	 */
	@Override
	public boolean isMessageComplete() {
		return telLen > 0 && count == telLen && myCrc == crc && dataBuffer.toByteArray().length == dataLen;
	}

	@Override
	public byte[] getRawMessage() {
		return msgBuffer.toByteArray();
	}
}
