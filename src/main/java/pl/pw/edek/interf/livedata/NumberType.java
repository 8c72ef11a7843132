/*
 * Lists the raw number formats found in ECU replies: byte width, signedness, byte order and, for
 * one entry, ones' complement. The constructors chain, so any flag not passed stays false, which
 * gives big-endian and not ones' complement by default.
 */
package pl.pw.edek.interf.livedata;

public enum NumberType {
    UINT_8(1, false),
    UINT_16(2, false),
    UINT_32(4, false),
    /**
     * Five bytes wide, which is wider than an int. StringValueSpec uses this width to cut a text
     * field out of the reply.
     */
    UINT_5B(5, false),
    SINT_8(1, true),
    SINT_16(2, true),
    SINT_32(4, true),
    UINT_8_LE(1, false, true),
    UINT_16_LE(2, false, true),
    UINT_32_LE(4, false, true),
    SINT_8_LE(1, true, true),
    SINT_16_LE(2, true, true),
    SINT_32_LE(4, true, true),
    /**
     * The only entry with onesComplement set. It stays big-endian, so getRawValue reaches the
     * sintOc branch for it.
     */
    SINT_8_OC(1, true, false, true);

    private int noOfBytes;
    private boolean signed;
    private boolean littleEndian;
    private boolean onesComplement;

    NumberType(int noOfBytes, boolean signed) {
        this.noOfBytes = noOfBytes;
        this.signed = signed;
    }

    NumberType(int noOfBytes, boolean signed, boolean littleEndian, boolean onesComplement) {
        this(noOfBytes, signed, littleEndian);
        this.onesComplement = onesComplement;
    }

    NumberType(int noOfBytes, boolean signed, boolean littleEndian) {
        this(noOfBytes, signed);
        this.littleEndian = littleEndian;
    }

    public int getNoOfBytes() {
        return noOfBytes;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean isLittleEndian() {
        return littleEndian;
    }

    public boolean isOnesComplement() {
        return onesComplement;
    }
}
