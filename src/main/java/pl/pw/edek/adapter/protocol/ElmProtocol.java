/*
 * Drives an ELM-style serial adapter with text AT commands and reads its line-based replies, as
 * the base for the concrete CAN protocols built on it. Every command goes out through
 * sendATCommand, which first waits for the adapter's '>' prompt via leaveDataMode. readATAnswer
 * splits incoming bytes at carriage returns into a queue of lines and hands out one line per call.
 * The adapterReady flag is shared state: each write clears it, and only a '>' in the input or a
 * STOPPED answer sets it again. Subclasses supply the init commands, CAN validation and
 * extraction, and runCanReceiver, which fills the response queue that receive drains one entry at
 * a time.
 */
package pl.pw.edek.adapter.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import pl.pw.edek.Const;
import pl.pw.edek.adapter.exceptoins.AdapterException;
import pl.pw.edek.adapter.exceptoins.AdapterInitializationException;
import pl.pw.edek.adapter.exceptoins.BusInitException;
import pl.pw.edek.adapter.exceptoins.MalformedDataException;
import pl.pw.edek.adapter.exceptoins.NoDataException;
import pl.pw.edek.adapter.exceptoins.WrongSenderException;
import pl.pw.edek.adapter.protocol.parser.ObdMessageParser;

/**
 * ELM based protocol
 */
public abstract class ElmProtocol extends DiagnosticProtocol {

    /**
     * The serial link runs at 38400 baud with no parity, whichever subclass is used.
     */
    public static final PortConfig PORT_CONFIG = new PortConfig(38400, DataParity.NO_PARITY);

    private static final byte[] EMPTY_BYTE_ARRAY = {};

    protected static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * These commands are sent in this order by close(); a failed one is logged and the rest are
     * still sent.
     */
    private static final String[] ELM_CLOSE_CMDS = new String[]{"ATD", "ATWS"};

    public static final int ELM_TIMEOUT_MULTIPLIER_20X = 20;
    public static final int ELM_TIMEOUT_MULTIPLIER_4X = 4;

    protected static final String AT_ADAPTIVE_TIMEOUT_OFF = "ATAT0";
    protected static final String AT_ADAPTIVE_TIMEOUT_ON = "ATAT1";
    /**
     * Filled by subclasses through putToResponseQueue and drained one entry per receive() call.
     */
    private final BlockingQueue<byte[]> responseQueue = new LinkedBlockingQueue<>();
    /**
     * Lines of the current AT answer, split at '\r' by readATAnswer; cleared before each new
     * command so stale lines are not read as its answer.
     */
    private final BlockingQueue<byte[]> atResponses = new LinkedBlockingQueue<>();
    /**
     * True once the '>' prompt has been seen after the last write; sendATCommand waits on it
     * through leaveDataMode.
     */
    private boolean adapterReady = true;
    /**
     * Last ATST value the adapter accepted; -1 means none yet, so the first setTimeout call always
     * sends a command.
     */
    private int atTimeout = -1;

    public ElmProtocol(ProtocolType type, ObdMessageParser parser) {
        super(type, PORT_CONFIG, parser);
    }

    @Override
    public void close() throws IOException {
        for (String atCmd : getCloseCommands()) {
            if (!sendATCommandAndCheckResponse(atCmd, null, true)) {
                System.out.printf("\nClose command failed: %s", atCmd);
            }
        }
    }

    /**
     * Init sends ATI twice, runs every subclass init command, and checks the ECU link only if all
     * of them passed; a failed init command is logged and the loop goes on, so the rest are still
     * sent.
     */
    @Override
    public boolean init(AdapterProperties adapterProperties) throws IOException, AdapterInitializationException {
        boolean initOk = false;
        // The first ATI accepts any answer, including none, so the second ATI is judged on a fresh
        // reply; only the second must return a non-empty line.
        sendATCommandAndCheckResponse("ATI", AtAnswerExpectation.any(), false);
        initOk = sendATCommandAndCheckResponse("ATI", AtAnswerExpectation.notEmpty(), false);
        if (!initOk) {
            throw new AdapterInitializationException("Adapter did not respond to ATI command");
        }
        String[] elmCommands = getInitCommands();
        initOk = true;
        for (String elmCmd : elmCommands) {
            var ok = sendATCommandAndCheckResponse(elmCmd, null, true);
            if (!ok) {
                System.out.printf("\nInit command failed: %s", elmCmd);
                initOk = false;
            }
        }
        if (initOk) {
            initOk = checkEcuConnection();
        }
        System.out.printf("\nAdapter INIT: %s", initOk ? "OK" : "FAILED");
        return initOk;
    }

    protected String[] getCloseCommands() {
        return ELM_CLOSE_CMDS;
    }

    /**
     * Makes at most two attempts: when the first check fails and retry is set, it waits 50 ms and
     * returns the second attempt's result.
     */
    protected boolean sendATCommandAndCheckResponse(String atCmd, AtAnswerExpectation expectation, Boolean retry) throws IOException {
        boolean result = sendATCommandAndCheckResponse(atCmd, expectation);
        if (!result && retry) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // unimportant
            }
            return sendATCommandAndCheckResponse(atCmd, expectation);
        }
        return result;
    }

    protected boolean sendATCommandAndCheckResponse(String atCmd, AtAnswerExpectation expectation) throws IOException {
        String responseStr = sendReceiveATCommand(atCmd);
        if (expectation != null) {
            return expectation.meetsExpectations(responseStr);
        } else {
            // With no expectation, a reply counts as success only if a line arrived and it holds
            // no '?'.
            return responseStr != null && !responseStr.contains("?");
        }
    }

    protected String sendReceiveATCommand(String atCmd) throws IOException {
        sendATCommand(atCmd);
        return readATAnswer();
    }

    protected void sendATCommand(String atCmd) throws IOException {
        leaveDataMode();
        // Lines left over from an earlier answer are dropped here, after leaveDataMode has drained
        // what it needed.
        atResponses.clear();
        logCom(">> " + atCmd);
        byte[] atCmdBytes = (atCmd + "\r").getBytes(UTF_8);
        // Cleared before writing; only a '>' seen later by readATAnswer marks the adapter ready
        // again.
        adapterReady = false;
        os().write(atCmdBytes);
        os().flush();
    }

    /**
     * Reads raw chunks only when no queued line remains; otherwise it returns the next queued line
     * without touching the port. Example: chunk "OK\r\r>" queues "OK", skips the empty second
     * line, sees '>' and sets adapterReady, then returns "OK". Returns null when no line is
     * available.
     */
    protected String readATAnswer() throws IOException {
        int emptyMessageCount = 0;
        if (atResponses.isEmpty()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            boolean completeRead = false;
            while (true) {
                byte[] data = readAdapterResponse();
                if (data == null) {
                    if (++emptyMessageCount > 2) {
                        System.out.println("No AT answer");
                        break;
                    }
                }
                for (int i = 0; data != null && i < data.length; ++i) {
                    byte b = data[i];
                    // Empty lines produced by consecutive '\r' are not queued.
                    if (b == '\r') {
                        if (buffer.size() > 0) {
                            atResponses.add(buffer.toByteArray());
                            buffer.reset();
                        }
                        completeRead = true;
                    } else if (b == '>') {
                        completeRead = adapterReady = true;
                    } else {
                        buffer.write(b);
                        completeRead = false;
                    }
                }
                // Stops at the first empty read, or when a chunk ends on a line break or prompt; a
                // chunk ending mid-line keeps the loop reading.
                if (data == null || completeRead) {
                    break;
                }
            }
        }
        byte[] resp = atResponses.poll();
        String s = resp == null ? null : new String(resp, UTF_8);
        logCom("<< " + s);
        return s;
    }

    protected byte[] readAdapterResponse() throws IOException {
        return getAdapter().receiveResponse();
    }

    protected void clearResponseBuffer() {
        getAdapter().clearResponseBuffer();
    }

    protected void writeToStream(String data) throws IOException {
        logCom(">> " + data);
        adapterReady = false;
        byte[] bytes = data.getBytes(UTF_8);
        os().write(bytes);
        os().flush();
    }

    private void logCom(String msg) {
        if (getAdapter() != null) {
            getAdapter().getCommLogger().log(msg);
        }
    }

    /**
     * Tries up to five reads for the prompt; if it still has not come, three spaces are written
     * and the adapter's answer is expected to contain STOPPED before it counts as ready again.
     */
    protected boolean leaveDataMode() throws IOException {
        if (adapterReady) {
            return true;
        }
        // drain pending answers until the prompt arrives
        for (int i = 0; i < 5; ++i) {
            readATAnswer();
            if (adapterReady) {
                return true;
            }
        }
        System.out.printf("\nSending space");
        os().write(new byte[]{' ', ' ', ' '});
        os().flush();
        // read ELM loop stopped response
        String data = readATAnswer();
        if (data != null && data.contains("STOPPED")) {
            adapterReady = true;
            System.out.printf("\nAdapter ready (1): %s", data);
        } else {
            System.out.printf("\nAdapter not ready: %s", data);
        }
        return true;
    }

    /**
     * Skips a "BUS INIT" status line: up to three further lines are read looking for "OK", after
     * which the next line is taken as the telegram, while "ERROR" raises BusInitException. "NO
     * DATA" or "CAN ERROR" raise NoDataException, and an absent or empty line yields null.
     */
    protected byte[] receiveCanTelegram() throws IOException, AdapterException {
        String m = readATAnswer();
        if (m != null && m.contains("BUS INIT")) {
            for (int i = 0; i < 3; ++i) {
                if (m != null && m.contains("OK")) {
                    m = readATAnswer();
                    break;
                } else if (m != null && m.contains("ERROR")) {
                    throw new BusInitException();
                } else {
                    m = readATAnswer();
                }
            }
        }
        if (m != null && (m.contains("NO DATA") || m.contains("CAN ERROR"))) {
            throw new NoDataException();
        } else if (m == null || m.isEmpty()) {
            System.out.printf("\nNo data received (1)");
            return null;
        }
        // Validation runs before extraction, so extractCanTelegram only sees lines that passed the
        // subclass checks.
        validateCanResponse(m);
        return extractCanTelegram(m);
    }

    protected abstract void validateCanResponse(String hex) throws MalformedDataException, WrongSenderException;

    protected abstract byte[] extractCanTelegram(String hex) throws MalformedDataException;

    /**
     * Returns an empty array, not null, when the subclass receiver queued nothing.
     */
    private byte[] getResponse() {
        if (responseQueue.size() > 0) {
            return responseQueue.poll();
        }
        return EMPTY_BYTE_ARRAY;
    }

    /**
     * Runs the subclass receiver first so that anything it reads is queued before one entry is
     * taken; an interruption is rethrown unchecked.
     */
    @Override
    public byte[] receive() throws IOException {
        try {
            runCanReceiver();
            return getResponse();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected abstract void runCanReceiver() throws IOException, InterruptedException;

    protected void putToResponseQueue(byte[] bytes) throws InterruptedException {
        responseQueue.put(bytes);
    }

    protected OutputStream os() {
        return getAdapter().getOs();
    }

    /**
     * Falls back to Const.ADAPTER_TIMEOUT_MEDIUM when no adapter is attached.
     */
    protected int getElmTimeout() {
        if (getAdapter() != null) {
            return getAdapter().getTimeout();
        }
        return Const.ADAPTER_TIMEOUT_MEDIUM;
    }

    /**
     * ATST takes the timeout divided by 4 in hex, capped at 255. Example: 400 gives 100 and sends
     * "ATST64"; 2000 gives 500, capped to "ATSTFF"; below 4 the value is 0, and adaptive timing is
     * switched on with ATAT1 instead.
     */
    protected boolean setTimeout() throws IOException {
        int newTimeout = Math.min(getElmTimeout() / 4, 255);
        // Sends nothing when the value equals the last accepted one; on a failed answer atTimeout
        // stays unchanged, so the next call tries again.
        if (atTimeout != newTimeout) {
            boolean res = sendATCommandAndCheckResponse(newTimeout == 0 ? AT_ADAPTIVE_TIMEOUT_ON : String.format("ATST%02X", (byte) newTimeout), AtAnswerExpectation.of("OK"));
            if (res) {
                atTimeout = newTimeout;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Default accepts the link without any check; subclasses may override it to probe the ECU at
     * the end of init.
     */
    protected boolean checkEcuConnection() {
        return true;
    }

    protected abstract String[] getInitCommands();


    @Override
    public byte[] parseResponse(byte[] responseBytes) {
        return responseBytes;
    }

    @Override
    public byte[] formatRequest(byte[] request) {
        return request;
    }

    /**
     * Three modes of checking an AT reply: any() accepts anything, including null; notEmpty()
     * needs a non-empty line; of(s) needs a line containing s.
     */
    protected static class AtAnswerExpectation {
        private final boolean checkAnswer;
        private final String expectedAnswer;

        public static AtAnswerExpectation notEmpty() {
            return new AtAnswerExpectation(null, true);
        }

        public static AtAnswerExpectation any() {
            return new AtAnswerExpectation(null, false);
        }

        public static AtAnswerExpectation of(String expectedAnswerStr) {
            return new AtAnswerExpectation(expectedAnswerStr, true);
        }

        public AtAnswerExpectation(String expectedAnswer, boolean checkAnswer) {
            this.checkAnswer = checkAnswer;
            this.expectedAnswer = expectedAnswer;
        }

        public boolean meetsExpectations(String answer) {
            if (checkAnswer) {
                if (expectedAnswer == null) {
                    return answer != null && !answer.isEmpty();
                } else {
                    return answer != null && answer.contains(expectedAnswer);
                }
            }
            return true;
        }
    }
}
