/*
 * Signals that an ECU did not answer, with a message localised through a fixed key.
 */
package pl.pw.edek.interf.ecu;

public class EcuNoResponseException extends EcuException {

    private static final String KEY = "error.ecu.no.response";
    private static final String MSG = "No response from ECU";

    public EcuNoResponseException() {
        super(MSG, KEY);
    }
}
