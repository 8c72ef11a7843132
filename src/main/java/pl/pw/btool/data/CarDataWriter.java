/*
 * Contract for the report writers: open writes the header, writeLine adds one line, close
 * finishes.
 */
package pl.pw.btool.data;

import java.io.Closeable;

public interface CarDataWriter extends Closeable {

	public static final String HORIZONTAL_LINE = "------------------------------------------------------------";

	void open() throws LoggerException;

	void writeLine(String... params) throws LoggerException;
}
