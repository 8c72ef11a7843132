/*
 * Forwards each request directly to the wrapped send target, keeping the interface's empty start
 * and finish hooks.
 */
package pl.pw.edek.adapter;

import java.io.IOException;

import pl.pw.edek.adapter.protocol.SendReceiveBytes;

public class PassThroughRequestSender implements RequestSender {
    private final SendReceiveBytes delegate;

    public PassThroughRequestSender(SendReceiveBytes delegate) {
        this.delegate = delegate;
    }

    @Override
    public void send(byte[] request) throws IOException {
        delegate.send(request);
    }
}
