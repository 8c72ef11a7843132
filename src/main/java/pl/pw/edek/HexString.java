/*
 * Converts between hex text, byte arrays, ASCII text and integers decoded from bytes. Parsing goes
 * from text through toTwoCharArray and toByte, and formatting goes through asString, which
 * ChecksumCalc also uses for its error text. The integer readers take big-endian or little-endian
 * runs of one to four bytes and dispatch on length to the fixed-length overloads.
 */
package pl.pw.edek;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HexString {

    /**
     * Concatenates the bytes of each hex string in order, so toBytes("01 02", "03") gives 01 02
     * 03; empty strings add nothing.
     */
    public static byte[] toBytes(String... datas) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(8);
        for (String data : datas) {
            byte[] splitedBytes = toBytes(data);
            if (splitedBytes.length > 0) {
                // ByteArrayOutputStream does not throw here; the catch only satisfies the checked
                // IOException declared by OutputStream.write(byte[]).
                try {
                    os.write(splitedBytes);
                } catch (IOException e) {
                    throw new RuntimeException("This cannot happen");
                }
            }
        }
        return os.toByteArray();
    }

    /**
     * Null stays null and an empty string gives an empty array; otherwise each pair of hex digits
     * becomes one byte, e.g. "0a,ff" gives {0x0A, (byte) 0xFF}.
     */
    public static byte[] toBytes(String data) {
        if (data == null)
            return null;
        if (data.isEmpty())
            return new byte[0];
        String[] split = toTwoCharArray(data);
        byte[] result = new byte[split.length];
        for (int i = 0; i < split.length; i++) {
            result[i] = toByte(split[i]);
        }
        return result;
    }

    public static String[] toTwoCharArray(String s) {
        // Whitespace and commas only separate digits and are dropped before pairing, so "01 0A"
        // and "01,0A" both become "010A".
        String hex = s.replaceAll("[\\s,]", "");
        // An odd digit count cannot be split into pairs and is rejected with the original input in
        // the message.
        if ((hex.length() % 2) != 0)
            throw new IllegalArgumentException("Malformed hex string " + s);
        int len = hex.length();
        String[] result = new String[len / 2];
        for (int offset = 0; offset < len - 1; offset += 2) {
            result[offset / 2] = hex.substring(offset, offset + 2);
        }
        return result;
    }

    public static byte toByte(String twoCharString) {
        if (twoCharString.length() != 2)
            throw new IllegalArgumentException(twoCharString);
        // parseInt gives 0..255 for two hex digits and the cast wraps values above 127, so "FF"
        // becomes -1.
        return (byte) Integer.parseInt(twoCharString, 16);
    }

    public static String asString(byte b) {
        return asString(new byte[] { b });
    }

    public static String asString(byte[] data) {
        return asString(data, false);
    }

    /**
     * Each byte prints as two hex digits, and without compact every byte after the first gets a
     * leading space, so {0x0a, 0xff} gives "0A FF", or "0AFF" when compact.
     */
    public static String asString(byte[] data, boolean compact) {
        if (data == null)
            return null;
        StringBuilder buffer = new StringBuilder(data.length);
        for (int index = 0; index < data.length; index++) {
            buffer.append(String.format((compact || index == 0) ? "%02x" : " %02x", data[index]));
        }
        // The format yields lowercase digits, so the result is uppercased at the end.
        return buffer.toString().toUpperCase();
    }

    /**
     * Bytes per line for toNiceString and asBinaryString.
     */
    private static final int numberOfColumns = 20;

    /**
     * Like asString, but a line break follows every 20th byte, so a 20-byte array also ends with a
     * newline.
     */
    public static String toNiceString(byte[] data) {
        if (data == null)
            return null;
        StringBuilder buffer = new StringBuilder(data.length);
        for (int index = 0; index < data.length; index++) {
            buffer.append(String.format(index % numberOfColumns == 0 ? "%02x" : " %02x", data[index]));
            if (index % numberOfColumns == numberOfColumns - 1)
                buffer.append("\n");
        }
        return buffer.toString().toUpperCase();
    }

    public static String asBinaryString(byte... data) {
        StringBuilder buffer = new StringBuilder(data.length);
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff makes the byte unsigned, and the left padding to eight places is
            // turned into zeros, so -1 gives 11111111 and 5 gives 00000101.
            buffer.append(String.format("%8s", Integer.toBinaryString(data[i] & 0xff)).replace(' ', '0'));
            if (i % numberOfColumns == numberOfColumns - 1)
                buffer.append("\n");
        }
        return buffer.toString().toUpperCase();
    }

    /**
     * Keeps only the low eight bits of each int, so 256 becomes 0 and 255 becomes -1.
     */
    public static byte[] toByteArray(int[] array) {
        byte[] bytes = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            bytes[i] = (byte) array[i];
        }
        return bytes;
    }

    /**
     * Goes through the byte's hex text to get its unsigned value, so 0x41 gives 'A' and 0xE9 gives
     * the char with code 233.
     */
    public static char toAsci(byte data) {
        return (char) Integer.parseInt(asString(data), 16);
    }

    public static String toAscii(byte[] data) {
        StringBuilder buffer = new StringBuilder();
        for (byte b : data)
            buffer.append(toAsci(b));
        return buffer.toString();
    }

    /**
     * Only chars from 0x10 to 0xFF work: lower codes give one hex digit and higher codes more than
     * two, and toByte rejects both with IllegalArgumentException.
     */
    public static byte fromAscii(char c) {
        return toByte(Integer.toHexString(c));
    }

    public static byte[] fromAscii(String s) {
        byte[] result = new byte[s.length()];
        for (int i = 0; i < s.length(); i++)
            result[i] = fromAscii(s.charAt(i));
        return result;
    }

    // sign-magnitude: the top bit is the sign, the lower 7 bits the magnitude
    public static int sint(byte b) {
        // Sign extension to int sets bit 8 for negative bytes, so 0x85 gives -5 while 0x05 gives
        // 5.
        return ((b & 0x100) == 0) ? b : (-(b & 0x7f));
    }

    public static int sint(byte b1, byte b2) {
        // Big-endian two's complement: the short cast sign-extends the high byte, so FF FE gives
        // -2 and 01 00 gives 256.
        return ((short) ((b1 & 0xff) << 8)) | (b2 & 0xff);
    }

    public static int sint(byte b1, byte b2, byte b3, byte b4) {
        return ((b1 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8) | (b4 & 0xff);
    }

    public static int sintOc(byte b) {
        // Two's complement reading: 0x85 gives 5 - 128 = -123, the byte's own value, unlike the
        // sign-magnitude sint.
        return ((b & 0x100) == 0) ? b : ((b & 0x7f) - 128);
    }

    public static int uint(byte b) {
        return b & 0xff;
    }

    public static int uint(byte b1, byte b2) {
        // Big-endian unsigned, e.g. 12 34 gives 0x1234 = 4660.
        return ((b1 & 0xff) << 8) | (b2 & 0xff);
    }

    public static int uint(byte b1, byte b2, byte b3) {
        return ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
    }

    public static int uint(byte b1, byte b2, byte b3, byte b4) {
        // The top bit of b1 is masked off, so the result stays non-negative: FF FF FF FF gives
        // 0x7FFFFFFF.
        return ((b1 & 0x7f) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8) | (b4 & 0xff);
    }

    /**
     * Reads len bytes big-endian from offset; lengths outside 1 to 4 throw
     * UnsupportedOperationException.
     */
    public static int uint(byte[] data, int offset, int len) {
        switch (len) {
        case 1:
            return uint(data[offset]);
        case 2:
            return uint(data[offset], data[offset + 1]);
        case 3:
            return uint(data[offset], data[offset + 1], data[offset + 2]);
        case 4:
            return uint(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
        default:
            throw new UnsupportedOperationException("Unsupported data length: " + len);
        }
    }

    /**
     * Same dispatch for signed values but with no 3-byte case; a single byte uses the
     * sign-magnitude reading.
     */
    public static int sint(byte[] data, int offset, int len) {
        switch (len) {
        case 1:
            return sint(data[offset]);
        case 2:
            return sint(data[offset], data[offset + 1]);
        case 4:
            return sint(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
        default:
            throw new UnsupportedOperationException("Unsupported data length: " + len);
        }
    }

    public static int sintOc(byte[] data, int offset, int len) {
        if (len == 1)
            return sintOc(data[offset]);
        throw new UnsupportedOperationException("Unsupported data length: " + len);
    }

    // LittleEndian methods

    public static int uintLe(byte[] data, int offset, int len) {
        // Reverses the byte order before delegating, so bytes 34 12 read with len 2 give 0x1234.
        switch (len) {
        case 1:
            return uint(data[offset]);
        case 2:
            return uint(data[offset + 1], data[offset]);
        case 3:
            return uint(data[offset + 2], data[offset + 1], data[offset]);
        case 4:
            return uint(data[offset + 3], data[offset + 2], data[offset + 1], data[offset]);
        default:
            throw new UnsupportedOperationException("Unsupported data length: " + len);
        }
    }

    public static int sintLe(byte[] data, int offset, int len) {
        switch (len) {
        case 1:
            return sint(data[offset]);
        case 2:
            return sint(data[offset + 1], data[offset]);
        case 4:
            return sint(data[offset + 3], data[offset + 2], data[offset + 1], data[offset]);
        default:
            throw new UnsupportedOperationException("Unsupported data length: " + len);
        }
    }

    public static final byte[] toByteArray(int value) {
        // Big-endian split, so 0x01020304 gives 01 02 03 04 and -1 gives four FF bytes.
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

}
