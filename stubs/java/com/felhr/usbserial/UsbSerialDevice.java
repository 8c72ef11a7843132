/*
 * Stand-in for the felhr UsbSerial library (com.felhr.usbserial), which no registry here serves.
 * Only the members the app calls. It holds no driver code, so a port never opens: syncOpen
 * returns false, reads and writes transfer nothing.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public abstract class UsbSerialDevice {

    private static final int FTDI_VENDOR_ID = 0x0403;

    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * A driver for an FTDI device; null for any other device (no driver).
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device != null && device.getVendorId() == FTDI_VENDOR_ID) {
            return new FTDISerialDevice(device, connection, -1);
        }
        return null;
    }

    public abstract boolean syncOpen();

    public abstract void syncClose();

    public abstract int syncRead(byte[] buffer, int timeout);

    public abstract int syncWrite(byte[] buffer, int timeout);

    public abstract void setBaudRate(int baudRate);

    public abstract void setDataBits(int dataBits);

    public abstract void setStopBits(int stopBits);

    public abstract void setParity(int parity);

    public abstract void setFlowControl(int flowControl);
}
