/*
 * Presents a USB serial device as an OutputStream; each write is a syncWrite with a timeout
 * clamped between 300 and 900, as in UsbInputStreamAdapter.
 */
package pl.pw.btool.interf;

import com.felhr.usbserial.UsbSerialDevice;

import java.io.IOException;
import java.io.OutputStream;

public class UsbOutputStreamAdapter extends OutputStream {

    private static int MIN_TIMEOUT = 300;
    private static int MAX_TIMEOUT = 900;

    private UsbSerialDevice device;
    private final int timeout;

    public UsbOutputStreamAdapter(UsbSerialDevice device) {
        if ( device == null ) {
            throw new IllegalArgumentException("Serial device is null");
        }
        this.device = device;
        this.timeout = MIN_TIMEOUT;
    }

    public UsbOutputStreamAdapter(UsbSerialDevice device, int timeout) {
        if ( device == null ) {
            throw new IllegalArgumentException("Serial device is null");
        }
        this.device = device;
        this.timeout = timeout < MIN_TIMEOUT ? MIN_TIMEOUT : Math.min(timeout, MAX_TIMEOUT);
    }

    @Override
    public void write(int b) throws IOException {
        // A single byte goes out as its own one-byte transfer. write(byte[], int, int) is
        // inherited from OutputStream and comes here once per byte.
        device.syncWrite(new byte[]{(byte)b}, timeout);
    }

    @Override
    public void write(byte[] b) throws IOException {
        device.syncWrite(b, timeout);
    }

}
