/*
 * Sending strategy with optional start and finish hooks, empty by default.
 */
package pl.pw.edek.adapter;

import java.io.IOException;

public interface RequestSender {
    default void start() {

    }

    void send(byte[] request) throws IOException;

    default void finish() {

    }
}
