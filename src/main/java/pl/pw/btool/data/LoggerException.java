/*
 * Checked exception of the logging writers, built from one message string.
 */
package pl.pw.btool.data;

public class LoggerException extends Exception {

	public LoggerException(String path) {
		super(path);
	}

}
