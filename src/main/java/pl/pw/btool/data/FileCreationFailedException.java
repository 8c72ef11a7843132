/*
 * Logger error raised when a directory or file cannot be created, carrying the path.
 */
package pl.pw.btool.data;

public class FileCreationFailedException extends LoggerException {

	public FileCreationFailedException(String path) {
		super(path);
	}

}
