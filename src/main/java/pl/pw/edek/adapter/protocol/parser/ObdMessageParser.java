/*
 * Accumulates one frame byte by byte and takes the header, destination, source, data and trailing
 * checksum from their byte positions. addByte fills the fields and both buffers, isMessageComplete
 * checks the lengths and the checksum, and getMessage builds an ObdMessage only when the frame is
 * complete. State persists across calls, so reset must run before the next frame is parsed.
 */
package pl.pw.edek.adapter.protocol.parser;

import java.io.ByteArrayOutputStream;

import pl.pw.edek.ChecksumCalc;
import pl.pw.edek.HexString;
import pl.pw.edek.adapter.exceptoins.MalformedDataException;
import pl.pw.edek.adapter.protocol.ObdMessage;

/**
 * parser obslugujacy wiadomosci KWP/DS2
 */

public abstract class ObdMessageParser {

	protected byte crc;

	protected boolean hasLenByte;

	protected byte header = -1;

	protected byte src = -1;

	protected byte dest = -1;

	protected ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();

	protected ByteArrayOutputStream msgBuffer = new ByteArrayOutputStream();

	protected int dataLen = -1;

	protected int telLen = -1;

	/**
	 * number of bytes added so far
	 */
	protected int count = 0;

	/**
	 * value of computed telegram checksum
	 */
	protected byte myCrc = 0;

	protected ChecksumCalc crcCalc;

	public ObdMessageParser(ChecksumCalc crcCalc) {
		this.crcCalc = crcCalc;
	}

	/**
	 * Restores the start state so that the next addByte is treated as the header byte.
	 */
	public void reset() {
		dataBuffer.reset();
		msgBuffer.reset();
		header = -1;
		src = -1;
		dest = -1;
		crc = -1;
		dataLen = -1;
		telLen = -1;
		count = 0;
		hasLenByte = false;
		myCrc = 0;
	}

	public ChecksumCalc getCrcCalc() {
		return crcCalc;
	}

	public void addBytes(byte[] b) {
		for (byte bb : b)
			addByte(bb);
	}

	/**
	 * add byte to buffer
	 */
	public void addByte(byte b) {
		count++;
		msgBuffer.write(b); // wspolny dla naglowka i danych
		switch (count) {
			case 1:
				header = b;
				dataLen = b & 63; // low 6 bits hold data length
				telLen = dataLen + 3; // header + src/dest
				// Example: header 0x83 gives 3 data bytes and, with a checksum, a 7-byte frame.
				telLen += crcCalc.hasCheckSum() ? 1 : 0;
				if (dataLen == 0 || header == (byte) 0xb8/* obd extended length */) {
					hasLenByte = true;
					dataLen = -1;
					telLen = -1;
				}
				break;
			case 2:
				dest = b;
				break;
			case 3:
				src = b;
				break;
			case 4:
				// When the header carried no length, the fourth byte is the length; otherwise
				// control falls through to the data case.
				if (hasLenByte) {
					dataLen = HexString.uint(b);
					telLen = dataLen + 4; // header + src/dest + length byte
					telLen += crcCalc.hasCheckSum() ? 1 : 0;
					break;
				}
			default:
				if (dataBuffer.size() < dataLen)
					dataBuffer.write(b);
				else if (count == telLen)
					crc = b;
				break;
		}
		// bajt sumy kontrolnej nie wchodzi do wyliczanej sumy
		if (telLen != -1 && count >= telLen)
			return;

		// Every byte before telLen, including the header, feeds the running checksum; while telLen
		// is still -1, every byte does.
		myCrc = crcCalc.crc(myCrc, b);
	}

	public boolean isMessageComplete() {
		// A zero header never completes, and without a checksum the received crc is ignored.
		return header != 0 && count == telLen && (myCrc == crc || !crcCalc.hasCheckSum())
				&& dataBuffer.toByteArray().length == dataLen;
	}

	public byte[] getRawMessage() {
		return msgBuffer.toByteArray();
	}

	public ObdMessage getMessage() throws MalformedDataException {
		if (!isMessageComplete())
			throw new MalformedDataException();
		return new ObdMessage(header, src, dest, dataBuffer.toByteArray(), myCrc);
	}

}
