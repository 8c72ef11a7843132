/*
 * Abstracts a byte link that sends a frame and returns received bytes.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;

public interface SendReceiveBytes {

	void send(byte[] b) throws IOException;

	byte[] receive() throws IOException;

}
