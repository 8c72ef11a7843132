/*
 * Abstract base for diagnostic protocols, holding the protocol type, port settings, the attached
 * adapter and a message parser whose checksum calculator does all CRC work. Subclasses supply
 * init, response parsing, request formatting and close. This class adds helpers that read the
 * service id, status byte and addresses from frames whose first format byte encodes a length, and
 * uses them to classify responses. Its own send and receive throw, so traffic must go through the
 * adapter.
 */
package pl.pw.edek.adapter.protocol;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import pl.pw.edek.ChecksumCalc;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.exceptoins.AdapterInitializationException;
import pl.pw.edek.adapter.protocol.parser.ObdMessageParser;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.CrcException;
import pl.pw.edek.interf.ecu.EcuIncorrectResponseException;

public abstract class DiagnosticProtocol implements Closeable, SendReceiveBytes {
    private static final long WAIT_TIME_FOR_BUSY_ECU = 250;

    public enum DataParity {
        NO_PARITY,
        DD_PARITY,
        EVEN_PARITY,
        MARK_PARITY,
        SPACE_PARITY
    }

    @Getter
    private ProtocolType type;

    @Getter
    private PortConfig portConfig;
    @Getter
    @Setter
    private CarAdapter adapter;

    private ObdMessageParser parser;
    private ChecksumCalc checksumCalc;

    public DiagnosticProtocol(ProtocolType protocol, PortConfig portConfig, ObdMessageParser parser) {
        this.type = protocol;
        this.portConfig = portConfig;
        this.parser = parser;
        // The checksum calculator is taken from the parser once here, so the parser must not be
        // null.
        this.checksumCalc = parser.getCrcCalc();
    }

    @Override
    public void send(byte[] req) throws IOException {
        throw new UnsupportedOperationException("Use adapter.send");
    }

    @Override
    public byte[] receive() throws IOException {
        throw new UnsupportedOperationException("Use adapter.receive");
    }

    public abstract boolean init(AdapterProperties adapterProperties) throws IOException, AdapterInitializationException;

    public abstract byte[] parseResponse(byte[] resp);

    /**
     * Appends one checksum byte computed over the whole request: a 4-byte request becomes 5 bytes
     * with the checksum at index 4.
     */
    public byte[] addCrc(byte[] req) {
        byte[] bytesCrc = new byte[req.length + 1];
        System.arraycopy(req, 0, bytesCrc, 0, req.length);
        bytesCrc[req.length] = crc(req);
        return bytesCrc;
    }

    /**
     * By default the whole buffer is treated as a single message; subclasses can override this to
     * split concatenated frames.
     */
    public List<byte[]> splitMessages(byte[] bytes) {
        return Arrays.asList(bytes);
    }

    public byte[] trimCrc(byte[] req) throws CrcException {
        return checksumCalc.trimCrc(req);
    }

    public byte crc(byte[] req) {
        return checksumCalc.crc(req);
    }

    public ResponseStatus getResponseStatus(byte[] req, byte[] resp) throws EcuIncorrectResponseException {
        byte reqId = getReqId(req);
        byte respId = getResId(resp);
        // positive response id is request id + 0x40, 0x7F marks a negative response
        if (respId == reqId + 64) {
            return ResponseStatus.RESPONSE_OK;
        } else if (respId == 127) {
           // For a negative response the status code after the echoed id is mapped through
           // ResponseStatus.forCode.
           return ResponseStatus.forCode(getRespStatus(resp));
        } else {
            return ResponseStatus.ERROR_UNKNOWN_RESPONSE_ID;
        }
    }

    /**
     * True only for a negative response (0x7F) whose status equals the response-pending code,
     * meaning the ECU will answer later.
     */
    public boolean isResponsePending(byte[] req, byte[] resp) {
        byte respId = getResId(resp);
        return respId == 127 && getRespStatus(resp) == ResponseStatus.ERROR_ECU_REQUEST_CORRECTLY_RECEIVED__RESPONSE_PENDING.getCode();
    }

    // a zero length in the format byte means an extra length byte follows the header
    private byte getReqId(byte[] req) {
        // Example: format byte 0x80 has length 0, so the id is read at index 4; format byte 0x83
        // puts it at index 3.
        if ((req[0] & 0x3f) == 0) {
            return req[4];
        } else {
            return req[3];
        }
    }

    /**
     * A null or empty response yields 0 instead of throwing.
     */
    private byte getResId(byte[] resp) {
        if (resp != null && resp.length > 0) {
            if ((resp[0] & 0x3f) == 0) {
                return resp[4];
            } else {
                return resp[3];
            }
        } else {
            return 0;
        }
    }

    private byte getRespStatus(byte[] resp) {
        // More than five bytes are required even for the short header, where index 5 is read;
        // shorter or null input yields status 0.
        if (resp != null && resp.length > 5) {
            if ((resp[0] & 0x3f) == 0) {
                return resp[6];
            } else {
                return resp[5];
            }
        } else {
            return 0;
        }
    }

    public ObdMessageParser getMessageParser() {
        return parser;
    }

    public boolean checkSenderAddress(byte[] req, byte[] resp) {
        // The sender must equal the request's target address, unless the request is functional, in
        // which case any sender is accepted.
        return getRequestReceiverAddress(req) == getResponseSenderAddress(resp) || isFunctionalRequest(req);
    }

    protected byte getRequestReceiverAddress(byte[] req) {
        return req.length > 1 ? req[1] : 0;
    }

    protected boolean isFunctionalRequest(byte[] request) {
        // Both top bits of the format byte mark a functional request: 0xC2 qualifies, 0x82 does
        // not.
        return request.length > 0 && (request[0] & 0b11000000) == 0b11000000;
    }

    protected byte getResponseSenderAddress(byte[] resp) {
        return resp.length > 2 ? resp[2] : 0;
    }

    /**
     * A received frame counts as an echo only when it is byte-for-byte identical to the sent one.
     */
    public boolean isThisEchoMessage(byte[] sent, byte[] received) {
        return Arrays.equals(sent, received);
    }

    /**
     * Defaults to 0 for subclasses to override.
     */
    public int byteSeparationTime() {
        return 0;
    }

    public abstract void close() throws IOException;

    public abstract byte[] formatRequest(byte[] req);

    public static class PortConfig {
        @Getter
        private final int baudrate;

        @Getter
        private final DataParity parity;

        public PortConfig(int baudrate, DataParity parity) {
            this.baudrate = baudrate;
            this.parity = parity;
        }
    }

    /**
     * Returns the fixed 250 for every subclass that does not override it.
     */
    public long getWaitTimeForBusyEcu() {
        return WAIT_TIME_FOR_BUSY_ECU;
    }
}
