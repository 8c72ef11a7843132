/*
 * Converts between the generic OBD frame with its length in the header and the 0xB8 form used on
 * the KWP line, where the length sits in byte 3. formatRequest builds the 0xB8 form for sending,
 * parseResponse restores the generic header on replies, and splitMessages cuts a received buffer
 * into 0xB8 frames. The same framing serves the DS2 KWP variant through the protected constructor.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.pw.edek.XorChecksumCalc;
import pl.pw.edek.adapter.protocol.parser.ObdKwpMessageParser;
import pl.pw.edek.adapter.protocol.parser.ObdMessageParser;

public class ObdKwpProtocol extends ObdProtocol {

    public static final PortConfig PORT_CONFIG = new PortConfig(9600, DataParity.EVEN_PARITY);

    public ObdKwpProtocol() {
        this(ProtocolType.KWP2000S, PORT_CONFIG, new ObdKwpMessageParser(new XorChecksumCalc()));
    }

    protected ObdKwpProtocol(ProtocolType type, PortConfig portConfig, ObdMessageParser messageParser) {
        super(type, portConfig, messageParser);
    }

    /**
     * Each frame is 4 header bytes, the payload length read from byte 3, and one checksum byte.
     * Example: B8 12 F1 03 22 F1 90 CS gives 3 + 5 = 8 bytes. Up to three trailing bytes are
     * dropped without error, and an overlong length throws.
     */
    @Override
    public List<byte[]> splitMessages(byte[] data) {
        int index = 0;
        List<byte[]> result = new ArrayList<>();
        while (index + 3 < data.length) {
            int msgLen = (data[index + 3] & 0xFF) + 5;
            if (index + msgLen > data.length) {
                throw new RuntimeException(String.format("Malformed ECU response :%s", (Object) data));
            }
            byte[] msg = new byte[msgLen];
            System.arraycopy(data, index, msg, 0, msg.length);
            result.add(msg);
            index += msg.length;
        }
        return result;
    }

    @Override
    public boolean init(AdapterProperties adapterProperties) throws IOException {
        return true;
    }

    /**
     * Example: 83 12 F1 22 F1 90 becomes B8 12 F1 03 22 F1 90. Bytes 1 and 2 are kept, the payload
     * is copied without any trailing checksum, and a frame already starting with B8 is returned as
     * given.
     */
    @Override
    public byte[] formatRequest(byte[] request) {
        int payloadLen;
        if (request == null || request.length < 3) {
            throw new IllegalArgumentException("Empty request");
        } else if (request[0] == (byte) 0xB8) {
            return request;
        } else {
            // A zero length in the header's low six bits means the length is in byte 3 and the
            // payload starts one byte later.
            int rs = (request[0] & 0x3F) == 0 ? 1 : 0;
            if (rs == 1) {
                if (request.length < 4) {
                    throw new RuntimeException(String.format("Malformed request :%s", (Object) request));
                }
                payloadLen = request[3] & 0xFF;
            } else {
                payloadLen = request[0] & 0b111111;
            }
            byte[] result = new byte[4 + payloadLen];
            result[0] = (byte) 0xB8;
            result[1] = request[1];
            result[2] = request[2];
            result[3] = (byte) payloadLen;
            System.arraycopy(request, 3 + rs, result, 4, payloadLen);
            return result;
        }
    }

    /**
     * Example: B8 F1 12 03 62 F1 90 CS becomes 83 F1 12 62 F1 90 CS; the length byte is dropped
     * and everything after it, including the checksum, is kept.
     */
    @Override
    public byte[] parseResponse(byte[] responseBytes) {
        if (responseBytes == null || responseBytes.length == 0) {
            return responseBytes;
        } else if (responseBytes.length < 4) {
            throw new RuntimeException(String.format("Malformed ECU response :%s", (Object) responseBytes));
        } else {
            int payloadLen = responseBytes[3] & 0xFF;
            // Over 63 bytes the 6-bit header cannot hold the length, so the frame is copied whole
            // with header 0x80 and the length stays in byte 3.
            if (payloadLen > 63) {
                byte[] resp = new byte[responseBytes.length];
                System.arraycopy(responseBytes, 0, resp, 0, responseBytes.length);
                resp[0] = (byte) 0x80;
                return resp;
            } else {
                byte[] resp = new byte[responseBytes.length - 1];
                resp[0] = (byte) (0x80 | payloadLen);
                resp[1] = responseBytes[1];
                resp[2] = responseBytes[2];
                System.arraycopy(responseBytes, 4, resp, 3, responseBytes.length - 4);
                return resp;
            }
        }
    }
}
