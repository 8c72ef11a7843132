/*
 * Checks the DCAN telegram rules in ObdDCanProtocol without an adapter. A one-byte sum checksum is
 * appended by addCrc, then verified and stripped by trimCrc. A reply's status is judged from the
 * request's service id. Only the low byte of the sum is kept, and the reply's service id follows
 * the header, one byte later when the length travels in a separate byte.
 */
package pl.pw.edek.adapter.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.CrcException;

public class ObdDCanProtocolTest {

    private final ObdDCanProtocol protocol = new ObdDCanProtocol();

    @Test
    public void sumChecksumIsAppendedAndChecked() throws Exception {
        // 0x83+0x12+0xF1+0x22+0xF1+0x90 = 0x329 -> 29
        byte[] telegram = protocol.addCrc(HexString.toBytes("83 12 F1 22 F1 90"));
        assertArrayEquals(HexString.toBytes("83 12 F1 22 F1 90 29"), telegram);
        assertArrayEquals(HexString.toBytes("83 12 F1 22 F1 90"), protocol.trimCrc(telegram));

        // Raising the checksum from 29 to 2A leaves the data unchanged, so only the checksum test
        // can reject it.
        telegram[6]++;
        try {
            protocol.trimCrc(telegram);
            fail("a wrong checksum must be refused");
        } catch (CrcException expected) {
        }
    }

    @Test
    public void responseStatusFollowsServiceId() throws Exception {
        byte[] request = HexString.toBytes("83 12 F1 22 F1 90");
        // 62 is the request's service 22 plus 0x40, the positive-reply rule; 6E does not match 22,
        // so it is refused.
        assertEquals(ResponseStatus.RESPONSE_OK, protocol.getResponseStatus(request, HexString.toBytes("83 F1 12 62 F1 90")));
        assertEquals(ResponseStatus.ERROR_UNKNOWN_RESPONSE_ID,
                protocol.getResponseStatus(request, HexString.toBytes("83 F1 12 6E F1 90")));
        // an extended-length reply carries its service id one byte later
        byte[] longReply = Arrays.copyOf(HexString.toBytes("80 F1 12 40 62 F1 90"), 4 + 64);
        assertEquals(ResponseStatus.RESPONSE_OK, protocol.getResponseStatus(request, longReply));

        // 7F 22 78 is a negative reply to service 22 with code 78, response pending; with code 31
        // it is an ordinary negative reply.
        assertTrue(protocol.isResponsePending(request, HexString.toBytes("83 F1 12 7F 22 78")));
        assertFalse(protocol.isResponsePending(request, HexString.toBytes("83 F1 12 7F 22 31")));
    }
}
