/*
 * Base for the protocols that talk to the bus directly; close does nothing, as there is no adapter
 * state to undo.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;

import pl.pw.edek.adapter.protocol.parser.ObdMessageParser;

public abstract class ObdProtocol extends DiagnosticProtocol {
    public ObdProtocol(ProtocolType type, PortConfig portConfig, ObdMessageParser messageParser) {
        super(type, portConfig, messageParser);
    }

    @Override
    public void close() throws IOException {
    }
}
