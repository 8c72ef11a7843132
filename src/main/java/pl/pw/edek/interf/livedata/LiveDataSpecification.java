/*
 * Base class for value extractors. It holds the ECU address, the raw number format and the default
 * position of the value in a reply. It gives subclasses getRawValue to decode reply bytes and
 * toRawValue to encode a number, both driven by the NumberType flags.
 */
package pl.pw.edek.interf.livedata;

import pl.pw.edek.HexString;

public abstract class LiveDataSpecification implements LiveDataValueExtractor {
    /**
     * Domyślna pozycja wartości w odpowiedzi.
     */
    public static int DATA_OFFSET_DEFAULT = 5;

    private int addr;
    private NumberType rawDataType;
    private int dataOffset;

    public LiveDataSpecification(int addr, NumberType rawDataType, int dataOffset) {
        this.addr = addr;
        this.rawDataType = rawDataType;
        this.dataOffset = dataOffset;
    }

    public int getAddr() {
        return addr;
    }

    public NumberType getRawDataType() {
        return rawDataType;
    }

    public int getDataOffset() {
        return dataOffset;
    }

    /**
     * For signed types, little-endian is checked before ones' complement. For example, SINT_16_LE
     * goes to sintLe and SINT_8_OC goes to sintOc. Unsigned types ignore the ones' complement
     * flag.
     */
    protected int getRawValue(byte[] bytes, int offset) {
        int ln = rawDataType.getNoOfBytes();
        if (rawDataType.isSigned()) {
            if (rawDataType.isLittleEndian()) {
                return HexString.sintLe(bytes, offset, ln);
            } else if (rawDataType.isOnesComplement()) {
                return HexString.sintOc(bytes, offset, ln);
            } else {
                return HexString.sint(bytes, offset, ln);
            }
        } else {
            if (rawDataType.isLittleEndian()) {
                return HexString.uintLe(bytes, offset, ln);
            } else {
                return HexString.uint(bytes, offset, ln);
            }
        }
    }

    protected byte[] toRawValue(int value) {
        byte[] arr = HexString.toByteArray(value);
        byte[] result = new byte[rawDataType.getNoOfBytes()];
        // A negative one-byte value is stored as its magnitude with the top bit set; for example,
        // -5 becomes 0x85.
        if (rawDataType.getNoOfBytes() == 1 && value < 0) {
            result[0] = (byte) ((value * -1) | 0x80);
        } else {
            // Otherwise, the last n bytes of arr are kept. For n = 2 that means arr[2] and arr[3].
            System.arraycopy(arr, 4 - rawDataType.getNoOfBytes(), result, 0, rawDataType.getNoOfBytes());
        }
        return result;
    }
}
