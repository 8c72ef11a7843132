/*
 * Drives an ELM-style adapter by handing both the writing and the reading of frames to the
 * protocol object, with writes routed through a RequestSender chosen by protocol type. The base
 * class still runs its retry and parsing loop; only send, receive, initialization and closing are
 * redirected to the protocol.
 */
package pl.pw.edek.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.pw.edek.adapter.exceptoins.AdapterInitializationException;
import pl.pw.edek.adapter.protocol.AdapterProperties;
import pl.pw.edek.adapter.protocol.DiagnosticProtocol;
import pl.pw.edek.adapter.protocol.ProtocolType;

public class ElmAdapter extends CarAdapter {

    /**
     * Started at the end of the constructor and finished in close after the base class has closed
     * the protocol and adapter.
     */
    private RequestSender requestSender;

    public ElmAdapter(final InputStream is, final OutputStream os, final DiagnosticProtocol protocol,
                      final AdapterProperties properties) {
        super(is, os, protocol, properties);
        properties.isKwpCustomWakeup();
        // KWP2000S requests go through a WakeUpRequestSender, while every other protocol type is
        // written straight through the protocol.
        if (protocol.getType() == ProtocolType.KWP2000S) {
            requestSender = new WakeUpRequestSender(protocol);
        } else {
            requestSender = new PassThroughRequestSender(protocol);
        }

        requestSender.start();
    }

    @Override
    public AdapterType getAdapterType() {
        return AdapterType.ELM327;
    }

    @Override
    public boolean adapterInit(final AdapterProperties properties) throws IOException, AdapterInitializationException {
        commLogger.log("INIT " + getClass().getSimpleName());
        // The adapter counts as initialized exactly when the protocol's init returns true; base
        // initialization turns any thrown exception into false.
        return protocol.init(properties);
    }

    @Override
    public void closeProtocol() throws IOException {
        commLogger.log("Closing " + getClass().getSimpleName());

        try {
            protocol.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void send(final byte[] bytes) throws IOException {
        requestSender.send(bytes);
    }

    @Override
    public byte[] receive(final byte[] request) throws IOException {
        // Reads from the protocol instead of the base receiver thread's queue, so the base
        // response parser consumes whatever the protocol returns.
        return protocol.receive();
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (requestSender != null) {
            requestSender.finish();
        }
    }
}
