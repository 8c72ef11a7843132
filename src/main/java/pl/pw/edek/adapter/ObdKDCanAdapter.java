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
            boolean interrupted = false;
            // bytes are written one by one with the protocol's separation time
            for (byte b : bytes) {
                os.write(b);
                os.flush();
                interrupted |= sleep(protocol.byteSeparationTime());
            }
            // Restored only after the whole frame, so every byte keeps its separation time.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        } else {
            super.send(bytes);
        }
    }

    private boolean sleep(int ms) {
        try {
            // An interrupt ends only the current pause; send restores it after the frame.
            Thread.sleep(ms);
            return false;
        } catch (final InterruptedException e) {
            return true;
        }
    }
}
