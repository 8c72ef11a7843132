/*
 * Handles the D-CAN link at 115200 baud: requests and responses pass through unchanged, and a
 * received buffer is cut into frames by reading each frame's header length and adding one trailing
 * checksum byte, as checked by a sum-checksum parser.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.pw.edek.SumChecksumCalc;
import pl.pw.edek.adapter.protocol.parser.ObdDCanMessageParser;

public class ObdDCanProtocol extends ObdProtocol {

    public static final PortConfig PORT_CONFIG = new PortConfig(115200, DataParity.NO_PARITY);

    public ObdDCanProtocol() {
        super(ProtocolType.DCAN, PORT_CONFIG, new ObdDCanMessageParser(new SumChecksumCalc()));
    }

    @Override
    public boolean init(AdapterProperties adapterProperties) throws IOException {
        return true;
    }

    /**
     * The header is 4 bytes when its low six bits are zero, with the length in byte 3, and 3 bytes
     * otherwise. Example: 83 F1 12 62 F1 90 CS gives 3 + 3 + 1 = 7 bytes. Up to three trailing
     * bytes are dropped without error, and an overlong length throws.
     */
    @Override
    public List<byte[]> splitMessages(byte[] data) {
        int index = 0;
        List<byte[]> result = new ArrayList<>();
        while (index + 3 < data.length) {
            int rs = (data[index] & 0x3F) == 0 ? 4 : 3;
            int msgLen = rs == 4 ? data[index + 3] & 0xFF : data[index] & 0x3F;
            if (index + rs + msgLen + 1 > data.length) {
                throw new RuntimeException(String.format("Malformed ECU response :%s", (Object) data));
            }
            byte[] msg = new byte[rs + msgLen + 1];
            System.arraycopy(data, index, msg, 0, msg.length);
            result.add(msg);
            index += msg.length;
        }
        return result;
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
