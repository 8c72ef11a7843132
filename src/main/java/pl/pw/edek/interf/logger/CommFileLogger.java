/*
 * Writes communication frames and text messages to a log file named with a timestamp, passing each
 * formatted line through the given scrumbler before it is written. The constructor builds an
 * anonymous java.util.logging logger cut off from parent handlers, attaches a FileHandler with the
 * inner formatter, and logs a header line. The log methods only hand strings to that logger. If
 * FileHandler creation fails, the error is printed, no handler is attached, and later records are
 * written nowhere.
 */
package pl.pw.edek.interf.logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import pl.pw.edek.HexString;
import pl.pw.edek.security.DataScrumbler;

/**
 * Klasa służąca do logowania komunikacji do pliku.
 *
 */
public class CommFileLogger implements CommLogger {
	/** Logger. */
	private Logger logger = Logger.getAnonymousLogger();
	/** Obiekt zajmujący się enkryptowaniem danych. */
	private DataScrumbler scrumbler;
	/** FileHandler obsługujący. */
	private FileHandler fh;

	public CommFileLogger(String directory, DataScrumbler scrumbler) {
		this.scrumbler = scrumbler;
		// Without this, records would also reach the root logger's handlers and be written there
		// unencrypted.
		this.logger.setUseParentHandlers(false);
		try {
			String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			this.fh = new FileHandler(String.format("%s/btool_comm_%s.log", directory, timestamp));
			this.logger.addHandler(fh);
			// The formatter is set before the header is logged on the next lines, so the header is
			// also stamped and encrypted.
			this.fh.setFormatter(new SimpleFormatter());
			this.logger.setLevel(Level.INFO);
			this.logger.info("Btool communication log " + timestamp);
		} catch (Exception e) {
			System.out.println("Failed to setup communication logger");
			e.printStackTrace();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void log(byte[] request, byte[] response) {
		logger.info(String.format(
			"%s >> %s",
			HexString.asString(request),
			HexString.asString(response)
		));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void log(String text) {
		logger.info(text);
	}

	/**
	 * Prywatna klasa realizująca format logowania.
	 *
	 */
	private class SimpleFormatter extends Formatter {
		/** Format logów. */
		private final String format = "[%s] %s";
		/** Format daty. */
		private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

		@Override
		public synchronized String format(LogRecord record) {
			// The stamp comes from the time of formatting, not from the record's own timestamp.
			String message = formatMessage(record);
			String stamped = String.format(format, df.format(new Date()), message);
			// The whole stamped line is encrypted and the newline is added afterwards, so each
			// encrypted record sits on its own line.
			return String.format("%s\n", scrumbler.encrypt(stamped));
		}
	}
}
