/*
 * Writes CRLF-terminated text lines to a timestamped file. open creates the directory and file,
 * replaces any earlier stream and returns the path. writeLine joins its arguments, printing null
 * as "null", and flushes each line; lines written before open or after close are dropped.
 */
package pl.pw.btool.data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlainTextWriter {

	private static final String EOL = "\r\n";

	private PrintWriter writer;
	private String filename;
	private String directory;

	public PlainTextWriter(String dir, String filename) {
		this.directory = dir;
		this.filename = filename;
	}

	public String open() throws LoggerException {
		File dir = new File(directory);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new FileCreationFailedException(directory);
		}

		File file = new File(dir, insertTimestamp(filename));
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new FileCreationFailedException(file.getPath());
			}
		}

		close();

		try {
			// PrintWriter(File) truncates, so an existing file with the same stamped name starts
			// empty.
			writer = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			throw new FileCreationFailedException(file.getPath());
		}

		return file.getPath();
	}

	public void close() {
		if (writer != null) {
			try {
				writer.close();
				writer = null;
			} catch (Exception e) {
			}
		}
	}

	public void writeLine(String... params) {
		if (writer == null) {
			return;
		}

		for (String param : params) {
			writer.write(param == null ? "null" : param);
		}
		writer.write(EOL);
		writer.flush();
	}

	private String insertTimestamp(String filename) {
		String stamp = new SimpleDateFormat("_yyyy-MM-dd_HHmmss.").format(new Date());
		// The stamp ends with a dot and replaces every dot: "trip.txt" becomes
		// "trip_<yyyy-MM-dd_HHmmss>.txt"; a name without a dot gets no stamp.
		return filename.replace(".", stamp);
	}

}
