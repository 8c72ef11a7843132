/*
 * Carries the response status and raw bytes of an ECU reply judged incorrect, so callers such as
 * the LIN error-memory handler can report both. The message is localised through a fixed key.
 */
package pl.pw.edek.interf.ecu;

import pl.pw.edek.interf.ResponseStatus;

public class EcuIncorrectResponseException extends EcuException {

    private static final String KEY = "error.ecu.incorrect.response";
    private static final String MSG = "Incorrect ECU response";

    private ResponseStatus responseStatus;
    private byte[] response;

    public EcuIncorrectResponseException(ResponseStatus responseStatus, byte[] response) {
        super(MSG, KEY);
        this.responseStatus = responseStatus;
        this.response = response;
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public byte[] getResponse() {
        return response;
    }

}
