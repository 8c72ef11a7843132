/*
 * Defines a one-byte message checksum, and a default check that compares the trailing checksum
 * byte with crc of the preceding bytes and then strips it.
 */
package pl.pw.edek;

import pl.pw.edek.interf.ecu.CrcException;

public interface ChecksumCalc {

	public byte crc(byte[] data);

	public default boolean hasCheckSum() {
		return true;
	}

	public byte crc(byte b1, byte b2);

	public default byte[] trimCrc(byte[] data) throws CrcException{
		// Null and empty input are returned unverified.
		if (data == null || data.length == 0)
			return data;
		byte[] result = new byte[data.length - 1];
		System.arraycopy(data, 0, result, 0, result.length);
		// A mismatch throws CrcException carrying the computed byte, the received byte and the
		// whole message as hex.
		if(crc(result) != data[data.length-1]) {
			throw new CrcException(HexString.asString(crc(result)), HexString.asString(data[data.length-1]), HexString.asString(data));
		}
		return result;
	}
}
