package pl.pw.edek.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol;

public class ObdKDCanAdapter extends CarAdapter {

    public ObdKDCanAdapter(InputStream is, OutputStream os, DiagnosticProtocol protocol, AdapterProperties properties) {
        super(is, os, protocol, properties);
    }

    @Override
    public AdapterType getAdapterType() {
        return AdapterType.OBD_KDCAN;
    }

    /**
     * No handshake: once called, initialization always succeeds.
     */
    @Override
    public boolean adapterInit(final AdapterProperties properties) throws IOException {
        commLogger.log("INIT " + getClass().getSimpleName());
        return true;
    }

    @Override
    public void closeProtocol() {
        commLogger.log("CLOSE " + getClass().getSimpleName());
    }

    @Override
    protected void send(final byte[] bytes) throws IOException {
        // Sleeps byteSeparationTime after each byte; at 5 ms, 10 bytes take at least 50 ms. This
        // path does not clear the receiver buffer the way super.send does.
        if (protocol.byteSeparationTime() > 0) {
            // bytes are written one by one with the protocol's separation time
            for (byte b : bytes) {
                os.write(b);
                os.flush();
                sleep(protocol.byteSeparationTime());
            }
        } else {
            super.send(bytes);
        }
    }

    private void sleep(int ms) {
        try {
            // An interrupt is swallowed and ends only the current pause.
            Thread.sleep(ms);
        } catch (final InterruptedException e) {
        }
    }
}
