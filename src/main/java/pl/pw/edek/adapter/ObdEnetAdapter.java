/*
 * Reuses the OBD K+D-CAN adapter behaviour unchanged, including its byte-spaced sending, and only
 * reports its type as ENET.
 */
package pl.pw.edek.adapter;

import java.io.InputStream;
import java.io.OutputStream;

import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol;

public class ObdEnetAdapter extends ObdKDCanAdapter {

    public ObdEnetAdapter(InputStream is, OutputStream os, DiagnosticProtocol protocol, AdapterProperties properties) {
        super(is, os, protocol, properties);
    }

    @Override
    public AdapterType getAdapterType() {
        return AdapterType.ENET;
    }
}
