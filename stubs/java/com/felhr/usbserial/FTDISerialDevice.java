/*
 * Stand-in for the felhr UsbSerial library's FTDI driver (com.felhr.usbserial), which no registry
 * here serves. Only the members the app calls. It opens nothing: syncOpen returns false, reads
 * and writes transfer nothing (-1), settings are ignored.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class FTDISerialDevice extends UsbSerialDevice {

    public FTDISerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
        super(device, connection);
    }

    @Override
    public boolean syncOpen() {
        return false;
    }

    @Override
    public void syncClose() {
    }

    @Override
    public int syncRead(byte[] buffer, int timeout) {
        return -1;
    }

    @Override
    public int syncWrite(byte[] buffer, int timeout) {
        return -1;
    }

    @Override
    public void setBaudRate(int baudRate) {
    }

    @Override
    public void setDataBits(int dataBits) {
    }

    @Override
    public void setStopBits(int stopBits) {
    }

    @Override
    public void setParity(int parity) {
    }

    @Override
    public void setFlowControl(int flowControl) {
    }
}
