/*
 * Variant of the D-CAN protocol in which the adapter adds the extended address itself (ATCEA),
 * accepts replies only from the ECU's CAN ID (ATCRA), and answers incoming first frames with flow
 * control. send reprograms these settings only when the source or target changes. Payloads of up
 * to six bytes go out with CAN auto formatting on, so the adapter adds the PCI byte. Longer
 * payloads switch formatting off for sendMultiFrameData, which writes the ISO-TP PCI bytes itself.
 * Replies are checked against the current target's CAN ID, and hwFc returns true so the inherited
 * receiver never sends flow control of its own.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;
import java.util.Arrays;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.exceptoins.AdapterException;
import pl.pw.edek.adapter.exceptoins.AdapterInitializationException;
import pl.pw.edek.adapter.exceptoins.BusInitException;
import pl.pw.edek.adapter.exceptoins.MalformedDataException;
import pl.pw.edek.adapter.exceptoins.NoDataException;
import pl.pw.edek.adapter.exceptoins.WrongSenderException;
import pl.pw.edek.adapter.utils.ElmCanDataStringMatcher;

public class ElmDCanMode2Protocol extends ElmDCanMode1Protocol {

    /**
     * ATFCSD 12300002 makes the adapter's flow control carry address 0x12, then 0x30 with block
     * size 0 and STmin 2; ATCRA 612 and ATCEA 12 match the default targetAddress.
     */
    public static final String[] INIT_COMMANDS = new String[]{
            "ATD",           // SET DEFAULTS
            "ATE0",          // ECHO OFF
            "ATS0",          // SPACES OFF
            "ATL0",          // LINEFEEDS OFF
            "ATAL",          // ALLOW LONG MESSAGES
            "ATAT0",         // ADAPTIVE TIMING OFF
            "ATH1",          // HEADERS ON
            "ATPB C101",     // SET CAN PROTOCOL
            "ATCRA 612",     // CAN RECEIVE   ADDRESS
            "ATSH 6F1",      // SET CAN HEADER
            "ATFC SH6F1",    // FLOW CONTROL HEADER
            "ATFCSD 12300002",// FLOW CONTROL DATA
            "ATFC SM1",      // FLOW CONTROL MODE 1
            "ATCEA 12",      // ECU ADDRESS
            "ATCM 600",      // CAN MASK
            "ATCF 600",      // CAN FILTER
            "ATSP B",        // SET PROTOCOL B
            "ATBI",          // BYPASS INITIALIZATION
            "ATAT0"          // ADAPTIVE TIMING OFF
    };

    /**
     * These are this class's own copies, separate from the parent's private fields; send here
     * reads and updates only these, and each mirrors a setting from INIT_COMMANDS.
     */
    private int atCanHeader = 0x6F1;
    private int targetAddress = 0x12;
    private boolean atCafOn = true;

    @Override
    protected String[] getInitCommands() {
        return INIT_COMMANDS;
    }

    @Override
    public boolean init(AdapterProperties adapterProperties)  throws IOException, AdapterInitializationException {
        // Resets the caches to what INIT_COMMANDS leaves in the adapter, so send resends any
        // setting that differs.
        atCanHeader = 0x6F1;
        targetAddress = 0x12;
        atCafOn = true;
        return super.init(adapterProperties);
    }

    @Override
    public void send(byte[] data) throws IOException {
        Boolean checkError = true;
        // check the first frame header
        byte targetId = data[1];
        byte sourceId = data[2];
        int len = data[0] & 0x3f;
        int srcOffs = 3;
        if (len == 0) {
            len = data[3] & 0xff;
            srcOffs = 4;
        }
        System.out.printf("\n src: %s, trg: %s, len: %d", HexString.asString(sourceId), HexString.asString(targetId), len);
        if (data.length < srcOffs + len) {
            System.out.printf("\n Nothing to send");
            return;
        }

        // set init
        int header = 0x600 | (sourceId & 0xff);
        // The flow control header follows the request header, so the adapter's flow control goes
        // out under the same CAN ID as requests.
        if (atCanHeader != header) {
            sendATCommandAndCheckResponse(String.format("ATSH%03X", header),
                    ElmProtocol.AtAnswerExpectation.of("OK"),checkError);
            sendATCommandAndCheckResponse(String.format("ATFCSH%03X", header),
                    ElmProtocol.AtAnswerExpectation.of("OK"),checkError);
            atCanHeader = header;
        }

        // For target 0x40 this sends ATCEA 40, ATCRA 640 and ATFCSD 40300002; with a null
        // expectation, the answers are not matched against any text.
        if (targetAddress != targetId) {
            sendATCommandAndCheckResponse(String.format("ATCEA %02X", targetId),
                    null,checkError);
            sendATCommandAndCheckResponse(String.format("ATCRA 6%02X", targetId),
                    null,checkError);
            sendATCommandAndCheckResponse(String.format("ATFCSD %02X300002", targetId),
                    null,checkError);

            targetAddress = targetId;
        }

        // Holds only the payload, because with CAF on and ATCEA set the adapter adds the address
        // and PCI bytes itself.
        byte[] canTelegram = new byte[len];

        // send single frame or wait for multiframe
        if (len <= getMaxDataLenForCafOn()) {
            // send data
            if (!atCafOn) {
                // turn on CAF
            	sendATCommandAndCheckResponse("ATCAF1", null, checkError);
                // The CAF state flips only when it changes, so repeated sends of the same kind
                // issue no AT command.
                atCafOn = !atCafOn;
            }
            System.arraycopy(data, srcOffs, canTelegram, 0, len);
            System.out.printf("\n CAN SF: %s", HexString.asString(canTelegram));
            sendCanTelegram(canTelegram);
        } else {
            // send multiframe
            if (atCafOn) {
                // turn off CAF
            	sendATCommandAndCheckResponse("ATCAF0", null, checkError);
                atCafOn = !atCafOn;
            }
            // CAF stays off afterwards, so the next short send turns it back on first.
            sendMultiFrameData(data);
        }
    }

    /**
     * Send multiframe data to the target.
     *
     * @param data telegram with header, as passed to {@link #send(byte[])}
     * @throws IOException in case when a connection could not be set with the adapter
     */
    @Override
    protected void sendMultiFrameData(byte[] data) throws IOException {
        System.out.printf("\n CAN MF: %s", HexString.asString(data));
        // check the first frame header
        byte targetId = data[1];
        byte sourceId = data[2];
        int len = data[0] & 0x3f;
        int srcOffs = 3;
        if (len == 0) {
            len = data[3] & 0xff;
            srcOffs = 4;
        }
        System.out.printf("\nSending FF");
        // Seven bytes because the adapter adds the extended address byte; the frame starts with
        // PCI 0x10 and one length byte.
        byte[] ff = new byte[7];
        ff[0] = (byte) (0x10);
        ff[1] = (byte) len;
        System.arraycopy(data, srcOffs, ff, 2, 5);

        len -= 5;
        srcOffs += 5;

        if (!sendCanTelegram(ff)) {
            System.out.printf("\nCould not send FF");
            return;
        }
        boolean getFc = true;
        byte bs = 0;
        byte st = 0;

        byte sn = 1;
        do {
            if (getFc) {
                // receive FC
                System.out.printf("\nWait for FC");
                byte[] fc = null;
                boolean waitnextfc = false;
                do {
                    try {
                        fc = receiveCanTelegram();
                    } catch (BusInitException e) {
                        System.out.printf("\nBUS init error, no data");
                        return;
                    } catch (NoDataException x) {
                        System.out.printf("\nNo data");
                        return;
                    } catch (AdapterException x) {
                        System.out.printf("\nAdapterException " + x);
                        return;
                    }
                    if (fc == null) {
                        System.out.printf("\nNo FC received");
                        return;
                    }
                    if (fc.length >= 5) {
                        // the 6 of the CAN ID is already checked by validateCanResponse
                        if ((fc[0] & 0xff) == (targetAddress & 0xff)) {
                            if (fc[0] == targetId &&
                                    fc[1] == sourceId) {
                                if ((fc[2] & 0xf0) == 0x30) {
                                    byte fs = (byte) (fc[2] & 0x0f);
                                    if (fs == 0) {
                                        waitnextfc = false;
                                    } else if (fs == 1) {
                                        waitnextfc = true;
                                        System.out.printf("\nWait for next FC");
                                    } else {
                                        System.out.printf("\nInvalid FC: %01X", fs);
                                        return;
                                    }
                                    bs = fc[3];
                                    st = fc[4];
                                    System.out.printf("\nBS: %s ST: %s", bs, st);
                                }
                            }
                        }
                    }
                } while (waitnextfc);
            }
            if (bs > 0) {
                getFc = bs == 1; // only the last cf
                bs--;
            } else {
                getFc = false;
            }
            // send CF frame
            Arrays.fill(ff, (byte) 0x00);
            int step = 6;
            // Consecutive frame layout is PCI 0x2N with the sequence nibble, then up to 6 bytes
            // from index 1.
            ff[0] = (byte) (0x20 | (sn & 0x0f));
            if (len <= step) {
                step = len;
            }
            System.arraycopy(data, srcOffs, ff, 1, step);
            len -= step;
            srcOffs += step;
            sn++;
            if (!sendCanTelegram(ff)) {
                break;
            }
            if (len <= 0) {
                break;
            }

            // wait a bit for STmin
            if (!getFc) {
                long tm = 50; // at least 50 ms between frames
                if (st > tm) {
                    tm = st;
                }
                try {
                    Thread.sleep(tm);
                } catch (InterruptedException e) {
                    // nothing to do here
                }
            }
        } while (true);
    }

    @Override
    protected void validateCanResponse(String ecuResponse) throws MalformedDataException, WrongSenderException {
        if (!ElmCanDataStringMatcher.matches(ecuResponse)) {
            System.out.printf("\nMalformed data: %s", ecuResponse);
            throw new MalformedDataException();
        }
        // Lines of 2 characters or fewer skip the sender check. For targetAddress 0x12 a line must
        // start with 612; otherwise WrongSenderException is thrown, which runCanReceiver skips.
        if (ecuResponse.length() > 2) {
            // response has to come from the current target's CAN ID
            String expectedResponseBeginning = String.format("6%02X", (byte) targetAddress);
            if (!ecuResponse.startsWith(expectedResponseBeginning)) {
                System.out.printf("\nWrong sender: %s", ecuResponse);
                throw new WrongSenderException();
            }
        }
    }

    @Override
    protected boolean sendFC(byte srcId, int bs, int sep) throws IOException {
        // Never reached from runCanReceiver, because hwFc returns true here.
        throw new UnsupportedOperationException();
    }

    /**
     * Largest payload for one frame with CAF on: 8 bytes minus the extended address byte and the
     * PCI byte.
     */
    public int getMaxDataLenForCafOn() {
        return 6;
    }

    @Override
    protected boolean hwFc() {
        // True because the flow control settings in INIT_COMMANDS let the adapter answer first
        // frames itself.
        return true;
    }
}
