package pl.pw.edek.utils;

/**
 * Inclusive range of signed byte values, e.g. of(-128, -127) covers 0x80 and 0x81. Used as a
 * HashMap key, so two ranges with the same ends are equal.
 */
public class ByteRange {

    private final int from;
    private final int to;

    private ByteRange(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public static ByteRange of(int value) {
        return new ByteRange(value, value);
    }

    public static ByteRange of(int from, int to) {
        return new ByteRange(from, to);
    }

    public boolean isInRange(byte value) {
        return value >= from && value <= to;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ByteRange)) {
            return false;
        }
        ByteRange other = (ByteRange) o;
        return from == other.from && to == other.to;
    }

    @Override
    public int hashCode() {
        return 31 * from + to;
    }
}
