/*
 * Exception for an unsupported adapter or protocol, passing a fixed English message and message
 * key to EcuException.
 */
package pl.pw.edek.interf.ecu;

public class EcuUnsupportedProtocolException extends EcuException {

    private static final String KEY = "error.ecu.unsupported.protocol";
    private static final String MSG = "Unsupported adapter or protocol";

    public EcuUnsupportedProtocolException() {
        super(MSG, KEY);
    }
}
