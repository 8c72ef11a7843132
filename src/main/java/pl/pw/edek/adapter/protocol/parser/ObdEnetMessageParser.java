/*
 * Parses frames whose first eight bytes form a header: bytes 1-4 carry a big-endian length, byte 7
 * is the source and byte 8 the destination, and every later byte goes to the data buffer. This
 * override never updates myCrc, so messages carry its reset value, and the fourth length byte is
 * what gets stored as header.
 */
package pl.pw.edek.adapter.protocol.parser;

import pl.pw.edek.HexString;
import pl.pw.edek.NopChecksumCalc;
import pl.pw.edek.adapter.exceptoins.MalformedDataException;
import pl.pw.edek.adapter.protocol.ObdMessage;

public class ObdEnetMessageParser extends ObdMessageParser {

	public ObdEnetMessageParser() {
		super(new NopChecksumCalc());
	}

	@Override
	public void addByte(byte b) {
		count++;
		msgBuffer.write(b);
		switch (count) {
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			case 4:
				header = b; // dlugosc wiadomosci
				// Bytes 1-4 hold the length, big-endian. For example, a length of 5
				// gives 3 data bytes and an 11-byte frame, since there are 8 header bytes.
				byte[] lenBytes = msgBuffer.toByteArray();
				int len = HexString.uint(lenBytes, lenBytes.length - 4, 4);
				dataLen = len - 2;
				telLen = len + 6;
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				src = b;
				break;
			case 8:
				dest = b;
				break;
			default:
				dataBuffer.write(b);
				break;
		}
	}

	@Override
	public boolean isMessageComplete() {
		// A frame completes only when count reaches telLen exactly; any byte beyond that keeps it
		// incomplete until reset.
		return count >= 4 && count == telLen && dataBuffer.toByteArray().length == dataLen;
	}

	@Override
	public ObdMessage getMessage() throws MalformedDataException {
		if (!isMessageComplete())
			throw new MalformedDataException();
		return new ObdMessage(header, src, dest, dataBuffer.toByteArray(), myCrc);
	}

}
