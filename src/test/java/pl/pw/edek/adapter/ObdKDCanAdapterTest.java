package pl.pw.edek.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.EcuIncorrectResponseException;
import pl.pw.testing.CarOverNet;

/**
 * The K+DCAN adapter over a socket to the car stand-in, which echoes every request as a K-line
 * cable does and answers service 31 with "response pending" first.
 */
public class ObdKDCanAdapterTest {

    private static CarOverNet car;

    @BeforeClass
    public static void startCar() throws Exception {
        car = new CarOverNet("--ecu", "12", "--echo", "--pending", "31");
    }

    @AfterClass
    public static void stopCar() throws Exception {
        car.close();
    }

    @Test
    public void echoIsDroppedAndLongReplyIsRead() throws Exception {
        // functional, so a reply from any sender is taken; one exchange, so no repeat hides an echo
        byte[] resp = car.adapter.sendReceive(HexString.toBytes("C3 DF F1 22 F1 90"));

        // 62 F1 90 and 80 data bytes: a reply with its length in byte 3, checksum trimmed
        assertEquals((byte) 0x80, resp[0]);
        assertArrayEquals(HexString.toBytes("F1 12 53 62 F1 90"), Arrays.copyOfRange(resp, 1, 7));
        assertEquals(4 + 0x53, resp.length);
    }

    @Test
    public void negativeReplyThrowsWithItsStatus() throws Exception {
        try {
            car.adapter.sendReceive(HexString.toBytes("82 12 F1 27 01"), 4);
            fail("7F 27 11 must not pass as a reply");
        } catch (EcuIncorrectResponseException e) {
            assertEquals(ResponseStatus.ERROR_ECU_SERVICE_NOT_SUPPORTED, e.getResponseStatus());
        }
    }

    @Test
    public void pendingReplyIsFollowedByTheFinalOne() throws Exception {
        byte[] resp = car.adapter.sendReceive(HexString.toBytes("84 12 F1 31 01 02 03"), 4);

        assertEquals(0x71, resp[4]);
    }
}
