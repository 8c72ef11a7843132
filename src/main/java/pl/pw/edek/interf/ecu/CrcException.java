/*
 * Raised when a checksum does not match; it formats the expected, actual and raw values into the
 * message and passes a fixed resource key.
 */
package pl.pw.edek.interf.ecu;

public class CrcException extends EcuException {

    private static final String KEY = "error.crc.incorrect";
    private static final String MSG = "Incorrect CRC. Expected %s but was %s. RAW:%s";

    public CrcException(String exp, String act, String raw) {
        super(String.format(MSG, exp, act, raw), KEY);
    }
}
