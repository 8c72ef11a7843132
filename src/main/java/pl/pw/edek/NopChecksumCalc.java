/*
 * Turns checksums off: both crc methods return zero and hasCheckSum reports false.
 */
package pl.pw.edek;

public class NopChecksumCalc implements ChecksumCalc {

	@Override
	public byte crc(byte b1, byte b2) {
		return 0;
	}

	@Override
	public byte crc(byte[] data) {
		return 0;
	}

	@Override
	public boolean hasCheckSum() {
		return false;
	}

}
