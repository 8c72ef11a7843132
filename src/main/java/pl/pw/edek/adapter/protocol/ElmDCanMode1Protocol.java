/*
 * Drives an ELM-style adapter over D-CAN with extended addressing. It turns the program's
 * telegrams (a length byte, target, source, then data) into CAN frames, and turns received CAN
 * frames back into telegrams. send reads the telegram header and reprograms the adapter's CAN
 * header when the source changes. It then sends one single frame itself, or hands the telegram to
 * sendMultiFrameData, which runs the ISO-TP first frame, flow control and consecutive frame
 * exchange. Every frame goes out through sendCanTelegram as one hex line. runCanReceiver reads
 * frames, reassembles a single-frame or multi-frame payload, sends flow control unless hwFc says
 * the adapter does it, and queues the rebuilt telegram with a checksum appended.
 */
package pl.pw.edek.adapter.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import pl.pw.edek.HexString;
import pl.pw.edek.SumChecksumCalc;
import pl.pw.edek.adapter.exceptoins.AdapterException;
import pl.pw.edek.adapter.exceptoins.AdapterInitializationException;
import pl.pw.edek.adapter.exceptoins.BusInitException;
import pl.pw.edek.adapter.exceptoins.MalformedDataException;
import pl.pw.edek.adapter.exceptoins.NoDataException;
import pl.pw.edek.adapter.exceptoins.WrongSenderException;
import pl.pw.edek.adapter.protocol.parser.ObdDCanMessageParser;
import pl.pw.edek.adapter.utils.ElmCanDataStringMatcher;

public class ElmDCanMode1Protocol extends ElmProtocol {

    /**
     * Sent in this order during init; ATSH6F1 is why atCanHeader starts at 0x6F1, and ATCF600 with
     * ATCM700 let through only CAN IDs 0x600 to 0x6FF.
     */
    public static final String[] INIT_COMMANDS = new String[]{
            "ATD",       // set defaults
            "ATE0",      // echo off
            "ATS0",      // spaces off
            "ATL0",      // linefeeds off
            "ATAL",      // allow long messages
            "ATH1",      // headers on
            "ATSH6F1",   // tester address - default
            "ATCF600",   // CAN ID filter
            "ATCM700",   // CAN ID mask
            "ATPBC001",  // defines protocol
            "ATSPB",     // sets protocol number
            "ATAT0"      // adaptive timing off
    };

    /**
     * Last timeout written by setExtendedTimeout; -1 can never equal a computed timeout, so the
     * first call goes on to send one.
     */
    private int atExtendedTimeout = -1;
    /**
     * CAN header the adapter is taken to hold; send compares the wanted header against it so ATSH
     * is sent only on a change.
     */
    private int atCanHeader = 0x6F1;

    /**
     * Null means ATCTM5 has not been tried yet; true or false records the result of that attempt.
     */
    private Boolean ctm5Supported;

    /**
     * Block size the receiver counts down before it sends the next flow control; with 1 it answers
     * every consecutive frame that is not the last.
     */
    private final int ELM_CAN_BLOCK_SIZE = 1;
    /**
     * STmin written into each flow control frame sent by sendFC; 0 asks the ECU for no gap between
     * frames.
     */
    private final int ELM_CAN_SEP_TIME = 0;

    public ElmDCanMode1Protocol() {
        super(ProtocolType.DCAN, new ObdDCanMessageParser(new SumChecksumCalc()));
    }

    @Override
    public boolean init(AdapterProperties adapterProperties)  throws IOException, AdapterInitializationException {
        // ATSH6F1 in INIT_COMMANDS puts the adapter back on this header, so the cache is reset to
        // match; a stale value would make send skip a needed ATSH.
        atCanHeader = 0x6F1;
        return super.init(adapterProperties);
    }

    @Override
    protected String[] getInitCommands() {
        return INIT_COMMANDS;
    }

    @Override
    protected byte[] extractCanTelegram(String ecuResponse) throws MalformedDataException {
        // Drops the first hex digit of the 3-digit CAN ID and keeps its low byte, then each data
        // pair; for "612F1037F2278" this yields 12 F1 03 7F 22 78, so byte 0 is the sender and
        // byte 1 the addressed tester.
        ByteArrayOutputStream canData = new ByteArrayOutputStream(ecuResponse.length() / 2);
        // low byte of the 3 digit CAN ID
        canData.write(HexString.toByte(ecuResponse.substring(1, 3)));
        for (int i = 3; i < ecuResponse.length(); i = i + 2) {
            canData.write(HexString.toByte(ecuResponse.substring(i, i + 2)));
        }
        return canData.toByteArray();
    }

    @Override
    protected void validateCanResponse(String ecuResponse) throws MalformedDataException, WrongSenderException {
        // A valid line is a 3-digit CAN ID followed by whole data bytes, so its length must be
        // odd; an even length means a digit is missing or extra.
        if (ecuResponse.length() % 2 == 0) {
            System.out.printf("\nWrong data length (1): %s", ecuResponse);
            throw new MalformedDataException();
        }
        if (!ElmCanDataStringMatcher.matches(ecuResponse)) {
            System.out.printf("\nMalformed data: %s", ecuResponse);
            throw new MalformedDataException();
        }
    }


    @Override
    public void send(byte[] data) throws IOException {
        // check the first frame header
        byte targetId = data[1];
        byte sourceId = data[2];
        // The low 6 bits of byte 0 give the payload length, with data starting at offset 3; a 0
        // there means the length is in byte 3 and data starts at 4. For {0x83, 0x12, 0xF1, ...}
        // len is 3, target 0x12 and source 0xF1.
        int len = data[0] & 0x3f;
        int srcOffs = 3;
        if (len == 0) {
            len = data[3] & 0xff;
            srcOffs = 4;
        }
        boolean singleLen = false;
        System.out.printf("\n src: %s, trg: %s, len: %d", HexString.asString(sourceId), HexString.asString(targetId), len);
        // Returns without sending when the array is shorter than header plus stated length.
        if (data.length < srcOffs + len) {
            System.out.printf("\n Nothing to send");
            return;
        } else if (len <= 6) {
            singleLen = true;
        }

        // set init
        int header = 0x600 | (sourceId & 0xff);
        // Source 0xF1 gives header 0x6F1; ATSH goes out only when the source differs from the
        // cached one, and the cache follows the command.
        if (atCanHeader != header) {
        	sendATCommandAndCheckResponse(String.format("ATSH%03X", header),
                    ElmProtocol.AtAnswerExpectation.of("OK"), true);
            atCanHeader = header;
        }

        // send single frame or wait for multiframe
        if (singleLen) {
            // Frame layout is target address, PCI (type 0 with the length), then data; unused
            // trailing bytes stay 0 as padding.
            byte[] canTelegram = new byte[8];
            canTelegram[0] = targetId;
            canTelegram[1] = (byte) (len & 0xff);
            System.arraycopy(data, srcOffs, canTelegram, 2, len);
            System.out.printf("\n CAN SF: %s", HexString.asString(canTelegram));
            sendCanTelegram(canTelegram);
        } else {
            // sendMultiFrameData parses the header again from the full array.
            sendMultiFrameData(data);
        }
    }

    /**
     * Send given data in a single ISO TP telegram to dedicated target address.
     *
     * @param data telegram with header, as passed to {@link #send(byte[])}
     * @throws IOException in case when a connection could not be set with the adapter
     */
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
        // First frame layout is target address, PCI 0x10, one length byte, then the first 5 data
        // bytes; the length fits one byte because it came from a 6-bit field or from byte 3.
        byte[] ff = new byte[8];
        ff[0] = targetId;
        ff[1] = (byte) (0x10);
        ff[2] = (byte) len;
        System.arraycopy(data, srcOffs, ff, 3, 5);

        // From here len and srcOffs track what is still to send; a 20-byte payload leaves 15,
        // which go out as consecutive frames of 6, 6 and 3.
        len -= 5;
        srcOffs += 5;

        if (!sendCanTelegram(ff)) {
            System.out.printf("\nCould not send FF");
            return;
        }
        // getFc says a flow control must be read before the next consecutive frame; it starts true
        // because one must follow the first frame.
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
                // Repeats while the ECU answers with flow status 1 (wait); status 0 (continue)
                // ends the loop, and any other status aborts the transfer.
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
                    // A frame that is too short, or not from targetId to sourceId with PCI 0x3X,
                    // leaves waitnextfc false, so the wait ends with bs and st unchanged.
                    if (fc.length >= 5) {
                        if (fc[0] == targetId) {
                            if (fc[1] == sourceId) {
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
                                    // Block size and STmin come from the latest flow control; bs 0
                                    // sends all remaining frames without another flow control.
                                    bs = fc[3];
                                    st = fc[4];
                                    System.out.printf("\nBS: %s ST: %s", bs, st);
                                }
                            }
                        }
                    }
                } while (waitnextfc);
            }
            // Counts down the block. With bs 2, the first frame sets getFc false and bs 1; the
            // second sets getFc true and bs 0, so a flow control is read before the third.
            if (bs > 0) {
                getFc = bs == 1; // only the last cf
                bs--;
            } else {
                getFc = false;
            }
            // send CF frame
            System.out.printf("\nWait for next CF");
            int step = 6;
            Arrays.fill(ff, (byte) 0x00);
            ff[0] = targetId;
            // Only the low nibble of sn goes into the PCI, so after 15 the frame number wraps to 0
            // while sn keeps counting.
            ff[1] = (byte) (0x20 | (sn & 0x0f));
            // The last frame carries only the remaining bytes; the rest of ff stays zero from the
            // fill above.
            if (len <= step) {
                step = len;
            }
            System.arraycopy(data, srcOffs, ff, 2, step);
            len -= step;
            srcOffs += step;
            sn++;
            if (!sendCanTelegram(ff)) {
                break;
            }
            // Stops once every byte is out, so no sleep follows the last frame.
            if (len <= 0) {
                break;
            }

            // wait a bit for STmin
            if (!getFc) {
                // The sleep runs only between frames of one block, not before a flow control read;
                // st counts as milliseconds when it is above 50.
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

    /**
     * Sets the timeout and leaves data mode first, then clears buffered input so later reads see
     * only the reply, and writes the hex bytes ending with a carriage return. Returns true once
     * written; it neither waits for nor checks a reply.
     */
    protected boolean sendCanTelegram(byte[] canTelegram) throws IOException {
        if (!setTimeout()) {
            System.out.printf("\nFailed to set adapter timeout");
            return false;
        }
        if (!leaveDataMode()) {
            System.out.printf("\nFailed to close data mode");
            return false;
        }
        String canTelegramStr = HexString.asString(canTelegram, true);
        System.out.printf("\n Sending CAN telegram: %s", canTelegramStr);
        clearResponseBuffer();
        writeToStream(canTelegramStr + "\r");
        return true;
    }

    @Override
    protected boolean setTimeout() throws IOException {
        return super.setTimeout();
    }

    private boolean setExtendedTimeout() throws IOException {
        // Converts the timeout to 20 ms steps, capped at 0xFF: 1000 gives 50, which is sent as
        // ATST32.
        int timeout = Math.min(getElmTimeout() / 20, 0xff);

        if (atExtendedTimeout == timeout) {
            return true;
        }

        if (ctm5Supported != null && !ctm5Supported) {
            return false;
        }

        if (ctm5Supported == null && sendATCommandAndCheckResponse("ATCTM5",
                ElmProtocol.AtAnswerExpectation.of("OK"))) {
            ctm5Supported = true;
        } else {
            // mark as unsupported, later calls fail at once
            ctm5Supported = false;
            return false;
        }

        String atCommand;
        // A timeout under 20 rounds down to 0 and switches adaptive timing on instead of setting a
        // fixed value.
        if (timeout == 0) {
            atCommand = "ATAT1";
        } else {
            atCommand = String.format("ATST%02X", (byte) timeout);
        }

        if (!sendATCommandAndCheckResponse(atCommand,
                ElmProtocol.AtAnswerExpectation.of("OK"))) {
            return false;
        }

        atExtendedTimeout = timeout;
        return true;
    }

    /**
     * Reassembles one incoming message. fullDataBytes holds the payload and its expected size,
     * sumLen the bytes filled so far, and sn the next expected sequence number; the loop bound
     * grows once a first frame sets the size.
     */
    @Override
    protected void runCanReceiver() throws IOException, InterruptedException {

        byte[] fullDataBytes = new byte[0];
        int sumLen = 0;
        byte srcId = 0;
        byte dstId = 0;
        int sn = 0;
        int bs = 0;

        long now = System.currentTimeMillis();

        // Each wrong-sender telegram is skipped but still uses up one of the 20 reads.
        // A long message gets one more read per 6 bytes, so it is not cut off at 20 frames.
        for (int i = 0; i < 20 + fullDataBytes.length / 6; ++i) {
            byte[] receivedDataBytes = null;
            try {
                receivedDataBytes = receiveCanTelegram();
            } catch (BusInitException e) {
                System.out.printf("\nBUS init error, no data");
                break;
            } catch (NoDataException x) {
                System.out.printf("\nNo data");
                break;
            } catch (WrongSenderException x) {
                System.out.printf("\nWrong sender ");
                continue;
            } catch (AdapterException x) {
                System.out.printf("\nAdapterException " + x);
                break;
            }
            if (receivedDataBytes == null || receivedDataBytes.length < 3) {
                System.out.printf("\nNo data received (2)");
                break;
            }
            now = System.currentTimeMillis();
            // type of frame
            int ft = (receivedDataBytes[2] >> 4) & 0x0f;
            // sumLen 0 means no first frame has been taken yet, so this frame starts a message and
            // fixes the sender and target that later frames must match.
            if (sumLen == 0) {
                srcId = receivedDataBytes[0];
                dstId = receivedDataBytes[1];
                if (ft == 0) {
                    // Single frame
                    int sfLen = receivedDataBytes[2] & 0x0f;
                    // A stated length larger than the bytes received is rejected, and the next
                    // frame is read.
                    if (sfLen > receivedDataBytes.length - 3) {
                        System.out.printf("\nWrong data length (2): %s", HexString.asString(receivedDataBytes));
                        // invalid answer
                        continue;
                    }
                    fullDataBytes = new byte[sfLen];
                    for (int o = 0; o < sfLen; o++) {
                        fullDataBytes[o] = receivedDataBytes[3 + o];
                    }
                    // finish
                    break;
                } else if (ft == 1) {
                    // First Frame
                    System.out.printf("\nReceived 1st CAN frame");
                    // A first frame needs sender, target, two PCI bytes and 5 data bytes.
                    if (receivedDataBytes.length < 9) {
                        System.out.printf("\nInvalid CAN frame length %s", receivedDataBytes.length);
                        continue;
                    }
                    // 12-bit length from the PCI low nibble and the next byte: 0x10 0x14 gives 20
                    // bytes.
                    fullDataBytes = new byte[((receivedDataBytes[2] & 0x0f) << 8) + (receivedDataBytes[3] & 0xff)];
                    for (int o = 0; o < 5; o++) {
                        fullDataBytes[o] = receivedDataBytes[4 + o];
                    }
                    // Both branches start at 5 bytes and sequence 1; only the software branch
                    // sends flow control and counts blocks.
                    if (hwFc()) {
                        // CAN controller handles this
                        sumLen = 5;
                        sn = 1;
                    } else {
                        if (!sendFC(srcId, 1, ELM_CAN_SEP_TIME)) {
                            System.out.printf("\nSending FC failed");
                            return;
                        }
                        sumLen = 5;
                        sn = 1;
                        bs = ELM_CAN_BLOCK_SIZE;
                    }
                } else {
                    System.out.printf("\nUnsupported CAN frame type: %s", ft);
                    continue;
                }
            } else if (ft == 2 && fullDataBytes != null && srcId == receivedDataBytes[0] &&
                    dstId == receivedDataBytes[1] && (receivedDataBytes[2] & 0x0f) == (sn & 0x0f)) {
                // consecutive frame
                System.out.printf("\nReceived CF");
                // Copies up to 6 bytes, fewer in the last frame: a 20-byte payload with 17 bytes
                // already received takes 3.
                int o = fullDataBytes.length - sumLen;
                if (o > 6) {
                    o = 6;
                }
                if (o > receivedDataBytes.length - 3) {
                    // invalid length
                    System.out.printf("\nInvalid CAN frame length %s", o);
                    continue;
                } else {
                    for (int q = 0; q < o; q++) {
                        fullDataBytes[sumLen + q] = receivedDataBytes[3 + q];
                    }
                    sumLen += o;
                    sn++;
                    // No flow control goes out once the payload is complete; with block size 1
                    // every other consecutive frame is answered.
                    if (!hwFc() && bs > 0 && sumLen < fullDataBytes.length) {
                        bs--;
                        if (bs == 0) {
                            if (!sendFC(srcId, 1, ELM_CAN_SEP_TIME)) {
                                System.out.printf("\nSending FC failed");
                                return;
                            }
                            bs = ELM_CAN_BLOCK_SIZE;
                        }
                    }
                }
            } else {
                // A consecutive frame from another sender or target, or with the wrong sequence
                // nibble, lands here and is skipped, but it still uses up a read.
                System.out.printf("\nUnexpected frame");
            }
            // Ends as soon as the filled count reaches the size announced by the first frame.
            if (fullDataBytes != null && sumLen >= fullDataBytes.length) {
                // all data received
                break;
            }
        }

        // A multi-frame message that was not received completely is not queued.
        if (sumLen > 0 && sumLen < fullDataBytes.length) {
            System.out.printf("\nIncomplete data received: %d of %d bytes", sumLen, fullDataBytes.length);
            return;
        }

        // Also catches a single frame with length 0.
        if (fullDataBytes.length == 0) {
            // nothing
            System.out.printf("\nNo data received (2)");
            return;
        }

        System.out.printf("\nReceived %s bytes%n", fullDataBytes.length);

        byte[] telegram;

        // Payloads over 63 bytes do not fit the 6-bit length, so byte 0 is 0x80 and byte 3 carries
        // the length, the same form send accepts.
        if (fullDataBytes.length > 0x3F) {
            // 4 byte header
            telegram = new byte[fullDataBytes.length + 4];
            telegram[0] = (byte) 0x80; // read header with network addressing
            // Target before sender, matching the order send reads, so a reply from 0x12 to 0xF1
            // becomes 0x80|len, 0xF1, 0x12, data.
            telegram[1] = dstId;
            telegram[2] = srcId;
            telegram[3] = (byte) fullDataBytes.length;
            System.arraycopy(fullDataBytes, 0, telegram, 4, fullDataBytes.length);
        } else {
            // 3 byte header
            telegram = new byte[fullDataBytes.length + 3];
            telegram[0] = (byte) (0x80 | fullDataBytes.length); // read header with network addressing
            telegram[1] = dstId;
            telegram[2] = srcId;
            System.arraycopy(fullDataBytes, 0, telegram, 3, fullDataBytes.length);
        }
        // append checksum
        byte[] result = new byte[telegram.length + 1];
        System.arraycopy(telegram, 0, result, 0, telegram.length);
        result[telegram.length] = crc(telegram);
        putToResponseQueue(result);
    }

    /**
     * Builds a flow control frame to the ECU: its address, PCI 0x30 (continue to send), block size
     * 1 and STmin from ELM_CAN_SEP_TIME, zero-padded to 8 bytes.
     */
    protected boolean sendFC(byte srcId, int bs, int sep) throws IOException {
        System.out.printf("\nSending FC");
        byte[] fc = new byte[8];
        fc[0] = srcId;
        fc[1] = (byte) 0x30;
        fc[2] = (byte) 1;
        fc[3] = (byte) ELM_CAN_SEP_TIME;
        return sendCanTelegram(fc);
    }

    /**
     * False here, so runCanReceiver sends flow control itself; subclasses whose adapter handles it
     * return true.
     */
    protected boolean hwFc() {
        return false;
    }

}
