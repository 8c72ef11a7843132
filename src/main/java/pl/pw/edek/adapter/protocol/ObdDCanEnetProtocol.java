/*
 * Adapts KWP-style OBD frames to a framing with a 4-byte length header, as used over an ENET link,
 * and back again. formatRequest rewrites each outgoing frame into length, a 0x0001 field, the
 * tester and target addresses, and then the payload; parseResponse turns the reply into a KWP
 * frame addressed to tester F1. No checksum is added or removed, and echo detection compares
 * address bytes before falling back to a byte-by-byte match.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;
import java.util.List;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.protocol.parser.ObdEnetMessageParser;

public class ObdDCanEnetProtocol extends ObdProtocol {
    public static final PortConfig PORT_CONFIG = new PortConfig(0, DataParity.NO_PARITY);
    /**
     * Inserted as the tester address in frames produced by parseResponse.
     */
    private static final byte TESTER_ADDR_F1 = (byte) 0xF1;
    /**
     * Written as the sender address in every request produced by formatRequest.
     */
    private static final byte TESTER_ADDR_F4 = (byte) 0xF4;

    public ObdDCanEnetProtocol() {
        super(ProtocolType.DCAN, PORT_CONFIG, new ObdEnetMessageParser());
    }

    @Override
    public boolean init(AdapterProperties adapterProperties) throws IOException {
        return true;
    }

    /**
     * Example: 83 12 F1 22 F1 90 has length 3 in its header, which gives 00 00 00 05 00 01 F4 12
     * 22 F1 90; the length field counts the payload plus the two address bytes, and the request's
     * own source byte and any trailing checksum are not copied.
     */
    @Override
    public byte[] formatRequest(byte[] request) {
        if (request == null || request.length < 3) {
            throw new IllegalArgumentException("Empty request");
        }
        // A header whose low six bits are zero means the payload length sits in byte 3 and the
        // payload starts one byte later.
        int rs = (request[0] & 0x3F) == 0 ? 1 : 0;
        int payloadLen;
        if (rs == 1) {
            if (request.length < 8) {
                throw new RuntimeException(String.format("Malformed request :%s", (Object) request));
            }
            payloadLen = request[3] & 0xFF;
        } else {
            payloadLen = request[0] & 0b111111;
        }
        byte target = request[1];
        byte[] result = new byte[8 + payloadLen];
        result[0] = 0;
        result[1] = 0;
        result[2] = 0;
        // Only the lowest length byte is written; bytes 0 to 2 stay zero.
        result[3] = (byte) (payloadLen + 2);
        result[4] = 0;
        result[5] = 1;
        result[6] = TESTER_ADDR_F4;
        result[7] = target;
        System.arraycopy(request, 3 + rs, result, 8, payloadLen);
        return result;
    }

    /**
     * Example: 00 00 00 05 00 01 12 F4 62 F1 90 gives length 5, minus the 2 address bytes leaves
     * 3, so the result is 83 F1 12 62 F1 90. Byte 6 becomes the sender, while byte 7 is dropped.
     * Null or empty input is returned unchanged.
     */
    @Override
    public byte[] parseResponse(byte[] responseBytes) {
        if (responseBytes == null || responseBytes.length == 0) {
            return responseBytes;
        }
        if (responseBytes.length < 4) {
            throw new RuntimeException(String.format("Malformed ECU response :%s", (Object) responseBytes));
        }
        int messageLen = HexString.uint(responseBytes, 0, 4);
        // The frame must hold the 6 header bytes plus the announced length, and the length must
        // cover at least the two address bytes.
        if (messageLen < 2 || responseBytes.length < messageLen + 6) {
            throw new RuntimeException(String.format("Malformed ECU response :%s", (Object) responseBytes));
        }
        messageLen -= 2;
        byte[] resp;
        // Payloads over 63 bytes do not fit the 6-bit header length, so an extra length byte is
        // written after the addresses.
        if (messageLen > 63) {
            resp = new byte[messageLen + 4];
            resp[3] = (byte) messageLen;
            resp[0] = (byte) 0x80;
            resp[1] = TESTER_ADDR_F1;
            resp[2] = responseBytes[6];
            System.arraycopy(responseBytes, 8, resp, 4, messageLen);
        } else {
            resp = new byte[messageLen + 3];
            resp[0] = (byte) (0x80 | messageLen);
            resp[1] = TESTER_ADDR_F1;
            resp[2] = responseBytes[6];
            System.arraycopy(responseBytes, 8, resp, 3, messageLen);
        }
        return resp;
    }

    /**
     * Counts as an echo when the same array is passed, or when both frames are longer than 7 bytes
     * and share bytes 6 and 7; otherwise the lengths must match and every byte other than byte 5
     * must be equal.
     */
    @Override
    public boolean isThisEchoMessage(byte[] request, byte[] response) {
        if (request == response) {
            return true;
        }
        if (request == null || response == null) {
            return false;
        }
        if (request.length > 7 && response.length > 7) {
            if (response[6] == request[6] && response[7] == request[7]) {
                return true;
            }
        }
        for (int i = 0; i < request.length || i < response.length; ++i) {
            if (i >= request.length || i >= response.length || (i != 5 && request[i] != response[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<byte[]> splitMessages(byte[] data) {
        return super.splitMessages(data);
    }

    /**
     * This framing carries no checksum, so trimCrc and addCrc return their input unchanged.
     */
    @Override
    public byte[] trimCrc(byte[] input) {
        return input;
    }

    @Override
    public byte[] addCrc(byte[] input) {
        return input;
    }
}
