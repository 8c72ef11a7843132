/*
 * Computes the checksum as the byte sum of all bytes, wrapping modulo 256; null gives zero.
 */
package pl.pw.edek;

public class SumChecksumCalc implements ChecksumCalc {

	@Override
	public byte crc(byte[] data) {
		if (data == null)
			return 0;
		byte crc = 0;
		for (int index = 0; index < data.length; index++)
			crc = crc(crc, data[index]);
		return crc;
	}

	@Override
	public byte crc(byte b1, byte b2) {
		// For example, 0xF0 + 0x20 wraps to 0x10.
		return (byte) (b1 + b2);
	}

}
