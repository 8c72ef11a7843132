/*
 * Background thread that keeps the diagnostic link alive when no requests are sent. send() and
 * run() share a one-permit semaphore and a last-request timestamp. Each real request takes the
 * permit, refreshes the timestamp and forwards the bytes. The run loop checks about every 2 ms;
 * once 3500 ms pass with no request, it briefly tries for the permit and sends a fixed wakeup
 * frame, then reads the reply. The caller must start the thread, and finish() ends the loop.
 */
package pl.pw.edek.adapter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.protocol.SendReceiveBytes;

public class WakeUpRequestSender extends Thread implements RequestSender{
    private static final long WAKEUP_INTERVAL_MS = 3500;
    private static final byte[] WAKEUP_MSG = HexString.toBytes("82 12 F1 1A 80");

    private final SendReceiveBytes senderReceiver;
    private volatile Semaphore semaphore = new Semaphore(1);
    private volatile long lastReqTimestamp = System.currentTimeMillis();
    private volatile boolean finish;

    public WakeUpRequestSender(SendReceiveBytes senderReceiver) {
        this.senderReceiver = senderReceiver;
    }

    public void send(byte[] data) throws IOException {
        boolean acquired = false;
        try {
            semaphore.acquire();
            acquired = true;
            // The timestamp is set only after the permit is held, so the wakeup countdown restarts
            // from each real request and not from a request still waiting.
            lastReqTimestamp = System.currentTimeMillis();
            senderReceiver.send(data);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting to send request");
        } finally {
            if (acquired) {
                semaphore.release();
            }
        }
    }

    @Override
    public void run() {
        System.out.println("Staring wakeup thread...");
        while(true) {
            if (System.currentTimeMillis() - lastReqTimestamp >= WAKEUP_INTERVAL_MS) {
                // The timestamp is reset before the 10 ms tryAcquire. If a busy send() holds the
                // permit, the next wakeup attempt waits a full interval instead of retrying every
                // 2 ms.
                lastReqTimestamp = System.currentTimeMillis();
                boolean acquired = false;
                try {
                    acquired = semaphore.tryAcquire(10, TimeUnit.MILLISECONDS);
                    if (acquired) {
                        sendWakeup();
                    }
                } catch (Exception e) {
                    System.out.println("Exception while acquiring semaphore");
                } finally {
                    if (acquired) {
                        semaphore.release();
                    }
                }
            }
            // The flag is checked after any wakeup exchange, so a started wakeup always completes
            // before the thread exits.
            if (finish) {
                break;
            }
            try {
                Thread.sleep(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendWakeup() {
        try {
            senderReceiver.send(WAKEUP_MSG);
            // The reply is read while the permit is still held, so a concurrent send() blocks
            // until the whole wakeup exchange is over.
            senderReceiver.receive();
        } catch (Exception e) {
            System.out.println("Error while sending wakeup message");
        }
    }

    public void finish() {
        this.finish = true;
    }
}
