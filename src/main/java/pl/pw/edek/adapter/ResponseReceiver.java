/*
 * Background thread that reads raw chunks from an input stream into a blocking queue, which
 * callers drain with a timed poll. The stream can be swapped while the thread runs. A read failure
 * stops the thread and is rethrown by the next poll. The poll timeout can be raised for one
 * request and then reset to the configured value.
 */
package pl.pw.edek.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.logger.CommLogger;

public class ResponseReceiver extends Thread {
    /**
     * The is.
     */
    private InputStream is;

    /**
     * The constant BUFFER_SIZE.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * The constant DELAY_MS.
     */
    private static final long DELAY_MS = 2;
    /**
     * The Timeout ms.
     */
    private long timeout;

    /**
     * Value that resetTimeout restores. setTimeout updates both this and the working timeout,
     * while increaseTimeout changes only the working one.
     */
    private long originalTimeout;
    /**
     * The Received messages.
     */
    private final BlockingQueue<byte[]> receivedMessages = new LinkedBlockingQueue<>();
    /**
     * The Exception.
     */
    private volatile Exception exception;
    /**
     * The Finish.
     */
    private volatile boolean finish;
    /**
     * The comm logger.
     */
    private CommLogger commLogger;

    /**
     * Instantiates a new Response receiver.
     */
    public ResponseReceiver(InputStream is, long timeoutMillis, CommLogger commLogger) {
        this.is = is;
        this.timeout = timeoutMillis;
        originalTimeout = timeoutMillis;
        this.commLogger = commLogger;
    }

    public void setInputStream(final InputStream is) {
        this.is = is;
        this.exception = null;
    }

    @Override
    public void run() {
        exception = null;
        System.out.println("Staring receiver thread...");
        byte[] buffer = new byte[BUFFER_SIZE];
        do {
            try {
                // Reads the field once so that a concurrent setInputStream cannot switch streams
                // in the middle of a read. While the field is null, the loop only sleeps.
                final InputStream is = this.is;
                if (is != null) {
                    final int bytesRead;
                    if ((bytesRead = is.read(buffer, 0, BUFFER_SIZE)) > 0) {
                        if (bytesRead > BUFFER_SIZE) {
                            continue;
                        }
                        // Each read is queued as its own copy because the buffer is reused on the
                        // next read. One chunk may hold part of a frame or several frames, which
                        // the caller's message parser reassembles.
                        final byte[] readBytes = new byte[bytesRead];
                        System.arraycopy(buffer, 0, readBytes, 0, bytesRead);
                        receivedMessages.add(readBytes);
                        commLogger.log("< " + HexString.asString(readBytes) + " [" + asciToStr(readBytes) + "]");
                    }
                }
                // A read that returns zero or -1 queues nothing, and this 2 ms pause keeps the
                // loop from spinning on such reads.
                Thread.sleep(DELAY_MS);
            } catch (final IOException | InterruptedException e) {
                exception = e;
                System.out
                        .println("Error while receiving: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                // Ends the thread for good. setInputStream clears the stored error but does not
                // restart reading, so later polls just time out.
                return;
            }
        } while (!finish);
    }

    private String asciToStr(final byte[] bytes) {
        return new String(bytes).replace("\r", "\\r");
    }

    public void finish() {
        this.finish = true;
    }

    /**
     * Returns the next chunk, or null if none arrives within the current timeout. A stored
     * IOException is rethrown and any other stored error is wrapped in RuntimeException. For
     * example, with a timeout of 1500 and an empty queue, the caller waits 1.5 s and gets null.
     */
    public byte[] poll() throws IOException {
        if (exception != null) {
            if (exception instanceof IOException) {
                throw (IOException) exception;
            } else {
                throw new RuntimeException(exception);
            }
        }
        final long now = System.nanoTime();
        try {
            return receivedMessages.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops chunks not yet polled, such as stale bytes left over before a new request is written.
     */
    public void clearBuffer() {
        receivedMessages.clear();
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
        originalTimeout = timeout;
    }

    public void resetTimeout() {
        this.timeout = originalTimeout;

    }

    public void increaseTimeout(int newTimeout) {
        // Only ever raises the timeout until resetTimeout is called. With 1500 ms current,
        // increaseTimeout(2000) sets 2000, while increaseTimeout(1000) leaves 1500.
        if (newTimeout > this.timeout) this.timeout = newTimeout;
    }

    public void setCommLogger(CommLogger commLogger) {
        this.commLogger = commLogger;
    }
}
