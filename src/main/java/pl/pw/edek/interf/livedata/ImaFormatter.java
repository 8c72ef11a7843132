/*
 * Decodes exactly five bytes into a string of 5-bit characters; null or any other length throws,
 * and parsing text back is unsupported.
 */
package pl.pw.edek.interf.livedata;

public class ImaFormatter implements StringDataFormatter {

    private static int IMA_BYTES = 5;
    private static int IMA_CHR_LEN = 5;

    @Override
    public String format(byte[] data) {
        if (data == null || data.length != IMA_BYTES) {
            throw new IllegalArgumentException("Incorrect input length");
        }
        return _format(data);
    }

    String _format(byte[] data) {
        byte n = 0;
        int rem = 0;
        String vin = "";

        for (int i = 0; i < data.length; i++) {
            int d = data[i] & 0xff;
            // The last byte is decoded on its own: bits carried over from byte 3 are dropped, so
            // bytes 0 to 3 give six characters from their first 30 bits and byte 4 gives one from
            // its top five bits, seven characters in all.
            if (i == (IMA_BYTES - 1)) {
                n = 0;
                rem = 0;
            }

            int code = n << (IMA_CHR_LEN - rem) | d >>> (8 - IMA_CHR_LEN + rem);
            vin += toImaChar(code);

            rem = (8 - IMA_CHR_LEN + rem);

            n = (byte) ((255 >>> (8 - rem)) & d);

            if (rem >= IMA_CHR_LEN) {
                code = ((1 << IMA_CHR_LEN) - 1) & (d >>> (rem - IMA_CHR_LEN));
                vin += toImaChar(code);
                rem -= IMA_CHR_LEN;
                n = (byte) ((255 >>> (8 - rem)) & d);
            }
        }
        return vin;
    }

    private String toImaChar(int code) {
        // Codes 0–8 map to A–I, 9–14 to K–P, 15–23 to R–Z and 24–31 to the digits 1–8.
        return String.valueOf((char) ((code > 8 ? (code > 14 ? (code > 23 ? 25 : 'C') : 'B') : 'A') + code));
    }

    @Override
    public byte[] parse(String imaString) {
        throw new UnsupportedOperationException("Not supported yet");
    }
}
