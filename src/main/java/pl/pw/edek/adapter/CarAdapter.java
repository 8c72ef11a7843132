package pl.pw.edek.adapter;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;

import pl.pw.edek.Const;
import pl.pw.edek.HexString;
import pl.pw.edek.adapter.exceptoins.AdapterInitializationException;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol;
import pl.pw.edek.adapter.protocol.parser.ObdMessageParser;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.CrcException;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.EcuIncorrectResponseException;
import pl.pw.edek.interf.ecu.EcuNoResponseException;
import pl.pw.edek.interf.logger.CommConsoleLogger;
import pl.pw.edek.interf.logger.CommLogger;

/**
 * Owns a ResponseReceiver thread that the stream constructor starts and that queues raw input
 * chunks. Subclasses supply initialization and closing, and may replace how bytes are sent and
 * received.
 */
public abstract class CarAdapter implements Closeable {

    private static final byte[] EMPTY_BYTE_ARRAY = {};
    private static final int REQ_MAX_REPEAT_FOR_INCORRECT_SENDER = 3;
    private static final int REQ_MAX_REPEAT_FOR_PENDING_RESPONSE = 2;
    private static final int REQ_MAX_REPEAT_FOR_BUSY_ECU = 3;

    protected CommLogger commLogger = new CommConsoleLogger();

    /**
     * Holds messages parsed from one read beyond the first one returned. It is cleared before each
     * request so replies to an earlier request are not matched to the new one.
     */
    private final Queue<byte[]> replyQueue = new LinkedList<>() ;

    protected boolean initialized = false;

    protected boolean initializing = false;

    private boolean checkResponseSender = true;

    private int maxRepeatCount = Const.ADAPTER_REPEAT_COUNT_STANDARD;

    protected DiagnosticProtocol protocol;

    protected AdapterProperties properties;

    private int timeout = Const.ADAPTER_TIMEOUT_MEDIUM;

    /**
     * Field initializers run before the constructor body, so the receiver starts with the default
     * logger; setCommLogger passes any replacement on to it. The poll timeout defaults to 1500 ms.
     */
    private final ResponseReceiver receiverThread = new ResponseReceiver(null, 1500, commLogger);

    protected InputStream is;

    protected OutputStream os;

    private boolean connected;

    protected CarAdapter() {
    }

    public CarAdapter(InputStream is, OutputStream os) {
        this.is = is;
        this.os = os;
        // Connected only when both streams are non-null. The receiver thread starts either way and
        // keeps looping every few ms until an input stream is set.
        this.connected = is != null && os != null;
        receiverThread.setInputStream(is);
        receiverThread.start();
    }

    public CarAdapter(final InputStream is, final OutputStream os, final DiagnosticProtocol protocol,
                      final AdapterProperties properties) {
        this(is, os);
        this.protocol = protocol;
        // Back-reference from the protocol to this adapter; closeAdapter sets it back to null.
        protocol.setAdapter(this);
        this.properties = properties;
        // properties must not be null here. A non-positive adapter timeout keeps the medium
        // default.
        if (this.properties.getAdapterTimeout() > 0) {
            this.timeout = this.properties.getAdapterTimeout();
        }
        // receiver timeout from the properties, 1500 ms by default
        final int receiverTimeout = properties.getReceiverTimeout() > 0 ? properties.getReceiverTimeout() : 1500;
        // setTimeout also stores the value as the original, so the per-request resetTimeout
        // returns to it.
        receiverThread.setTimeout(receiverTimeout);
    }

    public AdapterProperties getAdapterProperties() {
        return properties;
    }

    /**
     * Ustawia input stream/output stream i aktualizuje stan połączenia adaptera.
     * @param is the is
     * @param os the os
     */
    public void setStreams(final InputStream is, final OutputStream os) {
        setInputStream(is);
        setOutputStream(os);
        connected = is != null && os != null;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Czy ten adapter jest zainicjowany i gotowy do pracy.
     * Z faktu istnienia obiektu nie wynika, że nadaje się do komunikacji z ECU.
     * Domyślnie adapter nie jest zainicjowany - należy uruchomić inicjalizację.
     * Więcej: {@link #initialization()}.
     * @return the boolean
     */
    public boolean isInitialized() {
        return initialized;
    }

    public boolean isInitializing() {
        return initializing;
    }

    /**
     * {@inheritDoc}
     * @see Closeable#close()
     */
    @Override
    public void close() throws IOException {
        try {
            closeProtocol();
        } finally {
            closeAdapter();
        }
    }

    /**
     * Sends the provided request and returns ECU response.
     * If the response does not meet minimum length requirement or is not positive response throws adequate exception.
     *
     * @param bytes     the processed request(without CRC)
     * @param minLength minimum response length
     * @return the byte [ ]
     * @throws IOException                    the io exception
     * @throws EcuException exception if ECU returned with error or no response
     */
    public synchronized byte[] sendReceive(final byte[] bytes, final int minLength) throws IOException,
            EcuException {
        // Initialization runs lazily on the first request. A failed initialization surfaces as
        // IllegalStateException, not EcuException.
        if (!isInitialized() &&
                !initialization()) {
            throw new IllegalStateException("Adapter initialization failed");
        }

        byte[] resp = null;

        // timeout is reset for every request
        receiverThread.resetTimeout();
        // Local copy, so switching to the busy-ECU limit affects only this call. For example, with
        // a configured count of 1, a busy reply raises the bound to 3; if the attempt count has
        // already reached 3, the loop ends.
        int maxRepeatCount = this.maxRepeatCount;
        for (int requestCount = 0; requestCount < maxRepeatCount; ++requestCount) {
            resp = sendReceive(bytes);
            if (!isRespEmpty(resp)) {
                if (protocol.isResponsePending(bytes, resp)) {
                    // response pending - wait at least 2000 ms for the final response
                    receiverThread.increaseTimeout(2000);
                    // Up to 2 extra reads, each allowed the raised timeout. The last read becomes
                    // resp even if it is empty.
                    for (int i = 0; i < REQ_MAX_REPEAT_FOR_PENDING_RESPONSE; i++) {
                        resp = receiveAndProcessResponse(bytes);
                        commLogger.log(EMPTY_BYTE_ARRAY, resp);
                        if (resp != null && resp.length > 0) {
                            break;
                        }
                    }
                }
                final ResponseStatus responseStatus = protocol.getResponseStatus(bytes, resp);
                if (ResponseStatus.RESPONSE_OK == responseStatus) {
                    break;
                } else if (ResponseStatus.ERROR_ECU_BUSY_REPEAT_REQUEST == responseStatus) {
                    // Sleeps while holding this adapter's monitor, so other synchronized
                    // sendReceive callers wait too.
                    waitMs(getWaitTimeForBusyEcu());
                    maxRepeatCount = REQ_MAX_REPEAT_FOR_BUSY_ECU;
                }
            }
        }

        // Checks run in this order: empty (EcuNoResponseException), then status, then length. A
        // short negative reply therefore reports its status rather than its length.
        checkRespEmpty(resp);
        checkRespStatusOk(bytes, resp);
        checkRespLength(resp, minLength);
        return resp;
    }

    private long getWaitTimeForBusyEcu() {
        return protocol.getWaitTimeForBusyEcu();
    }

    /**
     * Sends and receives response.
     * @param bytes the bytes
     * @return the byte [ ]
     * @throws IOException the io exception
     */
    public byte[] sendReceive(final byte[] bytes) throws IOException, EcuException {
        // Not synchronized and does no initialization check or retry. The request is formatted
        // first and the CRC is added last.
        byte[] resp = EMPTY_BYTE_ARRAY;
        replyQueue.clear();
        final byte[] correctlyFormattedRequest = protocol.formatRequest(bytes);

        final byte[] requestWithCrc = protocol.addCrc(correctlyFormattedRequest);
        send(requestWithCrc);
        // Reads up to 3 messages, looking for one from the expected sender; replies from other
        // senders are dropped. An empty reply is returned at once.
        for (int i = 0; i < REQ_MAX_REPEAT_FOR_INCORRECT_SENDER; i++) {
            resp = receiveAndProcessResponse(requestWithCrc);
            if (resp.length == 0 || !checkResponseSender ||
                    protocol.checkSenderAddress(bytes, resp)) {
                return resp;
            }
        }
        // If all three replies come from the wrong sender, the result is empty, which the callers
        // treat as no response.
        return EMPTY_BYTE_ARRAY;
    }

    protected void send(final byte[] bytes) throws IOException {
        // Clears chunks received before this write so they are not parsed as the reply.
        receiverThread.clearBuffer();
        os.write(bytes);
        os.flush();
    }

    /**
     * Receive and process response.
     *
     * @param request the request bytes
     * @return the response
     * @throws IOException  the io exception
     * @throws CrcException the crc exception
     */
    public byte[] receiveAndProcessResponse(final byte[] request) throws IOException, CrcException {
        // messages parsed earlier are returned first
        if (! replyQueue.isEmpty()) {
            return replyQueue.poll();
        }
        final ObdMessageParser messageParser = protocol.getMessageParser();
        // Drops any partial message bytes left over from the previous call.
        messageParser.reset();

        // read chunks until at least one complete non-echo message is queued or nothing more arrives
        byte[] message;
        do {
            message = receive(request);
            // A null chunk means the poll timed out; the loop condition then stops reading.
            for (int i = 0; message != null && i < message.length; i++) {
                messageParser.addByte(message[i]);
                if (messageParser.isMessageComplete()) {
                    final byte[] rawMessage = messageParser.getRawMessage();
                    commLogger.log(request, rawMessage);
                    messageParser.reset();

                    boolean isEcho = protocol.isThisEchoMessage(request, rawMessage);

                    if (! isEcho) {
                        // Every complete non-echo message in a chunk is queued, with its CRC
                        // trimmed. Extra messages are returned by later calls in the order they
                        // arrived.
                        replyQueue.add(protocol.parseResponse(protocol.trimCrc(rawMessage)));
                    }
                }
            }
        } while (replyQueue.isEmpty() && message != null && message.length > 0);

        if (! replyQueue.isEmpty()) {
            return replyQueue.poll();
        }

        return EMPTY_BYTE_ARRAY;
    }

    protected byte[] receive(final byte[] request) throws IOException {
        return receiveResponse();
    }

    public byte[] receiveResponse() throws IOException {
        return receiverThread.poll();
    }

    public void clearResponseBuffer() {
        receiverThread.clearBuffer();
    }

    /**
     * Sets inputStream.
     * @param is the is
     */
    public void setInputStream(final InputStream is) {
        this.is = is;
        receiverThread.setInputStream(is);
    }

    /**
     * Sets outputStream.
     * @param os the os
     */
    public void setOutputStream(final OutputStream os) {
        this.os = os;
    }

    public void setCommLogger(final CommLogger commLogger) {
        this.commLogger = commLogger;
        receiverThread.setCommLogger(commLogger);
    }

    public CommLogger getCommLogger() {
        return commLogger;
    }

    /**
     * Zatrzymuje wątek receivera i odłącza adapter od protokołu i strumieni.
     */
    public void closeAdapter() {
        if (receiverThread != null) {
            // finish() only sets a flag; the thread stops after its current read returns.
            receiverThread.finish();
        }
        connected = false;
        // Clearing this makes the next synchronized sendReceive run initialization again.
        initialized = false;
        if (protocol != null) {
            protocol.setAdapter(null);
        }
        is = null;
        os = null;
    }

    protected abstract void closeProtocol() throws IOException;

    /**
     * Gets input stream.
     * @return the input stream
     */
    public InputStream getIs() {
        return is;
    }

    /**
     * Gets output stream.
     * @return the output stream
     */
    public OutputStream getOs() {
        return os;
    }

    protected boolean isRespEmpty(final byte[] resp) throws EcuNoResponseException {
        return (resp == null || resp.length == 0);
    }

    protected void checkRespEmpty(final byte[] resp) throws EcuNoResponseException {
        if (isRespEmpty(resp)) {
            throw new EcuNoResponseException();
        }
    }

    /**
     * A null resp passes this check; in sendReceive it always runs after checkRespEmpty.
     */
    protected void checkRespLength(final byte[] resp, final int minLenth) throws EcuNoResponseException {
        if (resp != null && resp.length < minLenth) {
            throw new EcuNoResponseException();
        }
    }

    protected void checkRespStatusOk(final byte[] request, final byte[] resp) throws
            EcuIncorrectResponseException {
        final ResponseStatus responseStatus = protocol.getResponseStatus(request, resp);
        if (ResponseStatus.RESPONSE_OK != responseStatus) {
            throw new EcuIncorrectResponseException(responseStatus, resp);
        }
    }

    public void setInitialized() {
        initialized = true;
        initializing = false;
    }

    /**
     * Calls {@link #adapterInit(AdapterProperties)} and really initializes the adapter. Any thrown exceptions are just ignored.
     * @return true if adapter gets initialized
     * @throws IOException the io exception
     */
    public boolean initialization() throws IOException {
        if (isInitialized()) {
            // Once initialized, returns true without calling adapterInit again.
            return isInitialized();
        }
        initialized = false;
        initializing = true;
        try {
            // Any exception from adapterInit, IOException included, becomes false, and
            // initializing is cleared on every path.
            this.initialized = adapterInit(properties);
        } catch (final Exception e) {
            initialized = false;
        } finally {
            initializing = false;
        }
        return isInitialized();
    }

    protected abstract boolean adapterInit(AdapterProperties properties) throws IOException, AdapterInitializationException;

    /**
     * Tries each request in order and returns true on the first reply longer than one byte; an
     * exception moves on to the next request. It uses the unsynchronized sendReceive, so there is
     * no initialization or status check.
     */
    public boolean ident() {
        final byte[][] identRequests = {HexString.toBytes("82 12 F1 1A 80"),
                HexString.toBytes("83 12 F1 22 F1 50"),
                HexString.toBytes("81 12 F1 A2"), HexString.toBytes("12 04 00")
        };

        for (byte[] identRequest : identRequests) {
            final byte[] bytes;
            try {
                bytes = sendReceive(identRequest);
            } catch (final Exception e) {
                continue;
            }
            if (bytes.length > 1) {
                return true;
            }
        }
        return false;
    }

    public DiagnosticProtocol getProtocol() {
        return protocol;
    }

    public abstract AdapterType getAdapterType();

    protected void waitMs(final long ms) {
        try {
            // An interrupt ends the sleep early and is swallowed; the interrupt flag is not
            // restored.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxRepeatCount(int maxRepeatCount) {
        this.maxRepeatCount = maxRepeatCount;
    }
}
