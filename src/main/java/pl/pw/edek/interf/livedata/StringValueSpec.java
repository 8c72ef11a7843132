/*
 * Extracts a text value from a reply. It copies a five-byte field (the UINT_5B width) starting at
 * the offset, passes it to a StringDataFormatter, and returns raw 0 and value 0 together with the
 * text. Encoding back to bytes is unsupported.
 */
package pl.pw.edek.interf.livedata;

public class StringValueSpec extends LiveDataSpecification {
    protected StringDataFormatter formatter;

    public StringValueSpec(int addr, int dataOffset, StringDataFormatter formatter) {
        super(addr, NumberType.UINT_5B, dataOffset);
        this.formatter = formatter;
    }

    @Override
    public LiveDataValue parse(byte[] bytes, int offset) {
        int noOfBytes = getRawDataType().getNoOfBytes();
        // With the default offset of 5, the reply must hold at least 10 bytes; otherwise parsing
        // throws IllegalArgumentException.
        if (bytes.length < offset + noOfBytes) {
            throw new IllegalArgumentException("Incorrect data length");
        }

        byte[] valBytes = new byte[noOfBytes];
        System.arraycopy(bytes, offset, valBytes, 0, noOfBytes);
        return new LiveDataValue(0, 0d, formatter.format(valBytes));
    }

    @Override
    public LiveDataValue parse(byte[] bytes) {
        return parse(bytes, getDataOffset());
    }

    @Override
    public byte[] format(double v) {
        throw new UnsupportedOperationException("not supported yet");
    }
}
