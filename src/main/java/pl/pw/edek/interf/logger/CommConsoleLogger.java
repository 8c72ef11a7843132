package pl.pw.edek.interf.logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import pl.pw.edek.HexString;

/**
 * Klasa służąca do logowania komunikacji na konsolę.
 *
 */
public class CommConsoleLogger implements CommLogger {

	/** Szablon logowania komunikatów z adnotacją czasu. */
	private static final String PARREN_TIME_MSG = "[%s] %s";
	/** Szablon logowania komunikacji z adnotacją czasu. */
	private static final String PARREN_TIME_REQ_RES = "[%s] %s >> %s";

	/** Format logowanej daty. */
	private final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss SSS");

	/** Logger */
	private Logger log;

	public CommConsoleLogger(Logger log) {
		this.log = log;
	}

	public CommConsoleLogger() {
		this(Logger.getLogger(CommConsoleLogger.class));
	}

	@Override
	public void log(byte[] request, byte[] response) {
		String message = String.format(
				PARREN_TIME_REQ_RES,
				df.format(new Date()),
				HexString.asString(request),
				HexString.asString(response)
		);
		log.info(message);
	}

	@Override
	public void log(String text) {
		String message = String.format(
				PARREN_TIME_MSG,
				df.format(new Date()),
				text
		);
		log.info(message);
	}

}
