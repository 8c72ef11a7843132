/*
 * Presents a USB serial device as an InputStream whose reads call syncRead with a timeout clamped
 * between 300 and 900.
 */
package pl.pw.btool.interf;

import com.felhr.usbserial.UsbSerialDevice;

import java.io.IOException;
import java.io.InputStream;

public class UsbInputStreamAdapter extends InputStream {

    private static int MIN_TIMEOUT = 300;
    private static int MAX_TIMEOUT = 900;

    private UsbSerialDevice device;

    private final int timeout;

    public UsbInputStreamAdapter(UsbSerialDevice device) {
        if ( device == null ) {
            throw new IllegalArgumentException("Serial device is null");
        }
        this.device = device;
        // The one-argument constructor uses the lower bound, 300.
        this.timeout = MIN_TIMEOUT;
    }

    public UsbInputStreamAdapter(UsbSerialDevice device, int timeout) {
        if ( device == null ) {
            throw new IllegalArgumentException("Serial device is null");
        }
        this.device = device;
        // Example: 100 becomes 300, 5000 becomes 900 and 500 is kept.
        this.timeout = timeout < MIN_TIMEOUT ? MIN_TIMEOUT : Math.min(timeout, MAX_TIMEOUT);
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException("read() not supported");
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (off > 0) {
            throw new IllegalArgumentException("offset not supported");
        }
        // When len is smaller than b, the read goes through a buffer of len bytes.
        if (len < b.length) {
            byte[] tmp = new byte[len];
            int n = device.syncRead(tmp, timeout);
            if (n > 0) {
                System.arraycopy(tmp, 0, b, 0, n);
            }
            return n;
        }
        return device.syncRead(b, timeout);
    }

    @Override
    public int available() {
        // Always 1, so callers that check available go on to read, which waits up to the timeout.
        return 1;
    }
}
