package pl.pw.edek.adapter.protocol;

import java.io.IOException;

import pl.pw.edek.HexString;

/**
 * Same send flow as ElmDCanMode2Protocol, but multi-frame sending and response validation come
 * from ElmDCanMode1Protocol. Multi-frame frames therefore start with the target address byte, and
 * responses must have odd length.
 */
public class ElmDCanMode3Protocol extends ElmDCanMode1Protocol {

    public static final String[] INIT_COMMANDS = new String[]{
            "ATD",           // SET DEFAULTS
            "ATE0",          // ECHO OFF
            "ATS0",          // SPACES OFF
            "ATL0",          // LINEFEEDS OFF
            "ATAL",          // ALLOW LONG MESSAGES
            "ATAT0",         // ADAPTIVE TIMING OFF
            "ATH1",          // HEADERS ON
            "ATPB E101",     // SET CAN PROTOCOL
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

    private int atCanHeader = 0x6F1;
    /**
     * No initial value and no init override, so this starts at 0. The first send to any nonzero
     * target issues ATCEA, ATCRA and ATFCSD.
     */
    private int targetAddress;
    private boolean atCafOn = true;

    @Override
    protected String[] getInitCommands() {
        return INIT_COMMANDS;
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
        if (atCanHeader != header) {
            sendATCommandAndCheckResponse(String.format("ATSH%03X", header),
                    ElmProtocol.AtAnswerExpectation.of("OK"),checkError);
            sendATCommandAndCheckResponse(String.format("ATFCSH%03X", header),
                    ElmProtocol.AtAnswerExpectation.of("OK"),checkError);
            atCanHeader = header;
        }

        if (targetAddress != targetId) {
            sendATCommandAndCheckResponse(String.format("ATCEA %02X", targetId),
                    null,checkError);
            sendATCommandAndCheckResponse(String.format("ATCRA 6%02X", targetId),
                    null,checkError);
            // Flow control data here uses block size 0x0F, unlike 00 in INIT_COMMANDS, e.g. target
            // 0x12 gives ATFCSD 12300F02.
            sendATCommandAndCheckResponse(String.format("ATFCSD %02X300F02", targetId),
                    null,checkError);

            targetAddress = targetId;
        }

        // Six bytes or fewer go as a single frame with auto formatting on. Longer payloads switch
        // it off before the inherited multi-frame send.
        byte[] canTelegram = new byte[len];

        // send single frame or wait for multiframe
        if (len <= 6) {
            // send data
            if (!atCafOn) {
                // turn on CAF
                sendATCommandAndCheckResponse("ATCAF1", null, checkError);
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
            sendMultiFrameData(data);
        }
    }

    @Override
    protected boolean sendFC(byte srcId, int bs, int sep) throws IOException {
        // runCanReceiver calls this only when hwFc() is false, which it never is here.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean hwFc() {
        return true;
    }

}
