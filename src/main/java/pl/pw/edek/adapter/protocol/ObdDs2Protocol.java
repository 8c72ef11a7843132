/*
 * Implements plain DS2 over 9600 baud with even parity and an XOR checksum. Requests and responses
 * pass through unchanged; it accepts any sender, never reports a response as pending, and maps the
 * status byte at index 2 to a response status.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;

import pl.pw.edek.XorChecksumCalc;
import pl.pw.edek.adapter.protocol.parser.ObdDs2MessageParser;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.EcuIncorrectResponseException;

public class ObdDs2Protocol extends ObdProtocol {

    public static final PortConfig PORT_CONFIG = new PortConfig(9600, DataParity.EVEN_PARITY);
    private static final byte DS2_RESP_STATUS_OK = (byte) 0xA0;
    private static final byte DS2_RESP_STATUS_REPEAT_REQ = (byte) 0xA1;
    private static final byte DS2_RESP_STATUS_INCORRECT_PARAM = (byte) 0xB0;
    private static final byte DS2_RESP_STATUS_REJECTED = (byte) 0xA2;
    private static final long WAIT_TIME_FOR_BUSY_ECU = 500;

    public ObdDs2Protocol() {
        super(ProtocolType.DS2, PORT_CONFIG, new ObdDs2MessageParser(new XorChecksumCalc()));
    }

    @Override
    public boolean checkSenderAddress(byte[] request, byte[] response) {
        return true;
    }

    @Override
    public boolean isResponsePending(byte[] request, byte[] response) {
        return false;
    }

    @Override
    public long getWaitTimeForBusyEcu() {
        return WAIT_TIME_FOR_BUSY_ECU;
    }

    @Override
    public int byteSeparationTime() {
        return 5;
    }

    /**
     * A0 maps to OK, A1 to busy with a repeat request, and A2 to a general reject; any other byte,
     * including the 0 used for short replies, maps to an unknown response id.
     */
    @Override
    public ResponseStatus getResponseStatus(byte[] request, byte[] response) throws EcuIncorrectResponseException {
        switch (getResId(response)) {
            case DS2_RESP_STATUS_OK:
                return ResponseStatus.RESPONSE_OK;
            case DS2_RESP_STATUS_REPEAT_REQ:
                return ResponseStatus.ERROR_ECU_BUSY_REPEAT_REQUEST;
            case DS2_RESP_STATUS_REJECTED:
                return ResponseStatus.ERROR_ECU_GENERAL_REJECT;
            default:
                return ResponseStatus.ERROR_UNKNOWN_RESPONSE_ID;
        }
    }

    /**
     * Null replies and replies of three bytes or fewer... replies of two bytes or fewer give 0,
     * which falls to the unknown-id status.
     */
    private byte getResId(byte[] response) {
        if (response != null && response.length > 2) {
            return response[2];
        } else {
            return 0;
        }
    }

    @Override
    public boolean init(AdapterProperties adapterProperties) throws IOException {
        return true;
    }

    @Override
    public byte[] formatRequest(byte[] request) {
        return request;
    }

    @Override
    public byte[] parseResponse(byte[] responseBytes) {
        return responseBytes;
    }
}
