/*
 * Computes the checksum as the XOR of all bytes; null and an empty array both give zero.
 */
package pl.pw.edek;

public class XorChecksumCalc implements ChecksumCalc {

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
        // For example, 0x0F ^ 0x3C gives 0x33.
        return (byte) (b1 ^ b2);
    }

}
