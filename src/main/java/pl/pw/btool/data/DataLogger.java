/*
 * Logs live ECU data to a timestamped delimited text file on a background thread. The builder
 * holds directory, file name, separators, decimal places, interval, the selected parameters and a
 * result map; start creates the file with a UTF-8 byte order mark, writes a quoted header row and
 * launches LoggingThread. That thread waits for the interval, snapshots the map values for the
 * selected parameters in list order and hands them to LiveDataWriter, which prefixes each row with
 * the time of day and flushes it. enable and disable pause rows without ending the thread; close
 * stops the thread before closing the file.
 */
package pl.pw.btool.data;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.livedata.LiveDataResponse;

public class DataLogger implements Closeable {

	private static final String EOL = "\r\n";
	private static final String NUMBER_PATTERN = "0.00#######";
	private static final String ENTRY_TIMESTAMP_PATTERN = "HH:mm:ss.SSS";
	private static final String FILE_TIMESTAMP_PATTERN = "_yyyy-MM-dd_HHmmss";
	private static final String QUOTATION_PATTERN = "\"%s\"";
	private static final String EMPTY_VAL = "";

	private LoggingThread thread;
	private Builder builder;
	private LiveDataWriter writer;

	/**
	 * Only the first character of columnSeparator is used; an empty or null setting falls back to
	 * ','.
	 */
	private final char delimiter;
	private final DecimalFormat valueFomratter;
	private final DateFormat entryTimestampFormatter = new SimpleDateFormat(ENTRY_TIMESTAMP_PATTERN);

	public DataLogger(Builder builder) {
		this.builder = builder;
		// For example ";;" gives ';'.
		this.delimiter = StringUtils.isNotEmpty(builder.columnSeparator) ? builder.columnSeparator.charAt(0) : ',';

		if (StringUtils.isNotEmpty(builder.decimalSeparator)) {
			// Keeps the default locale's symbols and replaces only the decimal separator.
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
			symbols.setDecimalSeparator(builder.decimalSeparator.charAt(0));
			this.valueFomratter = new DecimalFormat(NUMBER_PATTERN, symbols);
		} else {
			this.valueFomratter = new DecimalFormat(NUMBER_PATTERN);
		}

		// Builder.decimalPlaces defaults to 0, which is in range, so 3.14159 is written as "3"
		// unless set; with 2 it becomes "3.14". Values outside 0..9 keep the pattern's two to nine
		// fraction digits.
		if (builder.decimalPlaces >= 0 && builder.decimalPlaces < 10) {
			valueFomratter.setMaximumFractionDigits(builder.decimalPlaces);
			valueFomratter.setMinimumFractionDigits(builder.decimalPlaces);
		}

		// Turns off thousands grouping so values are written without grouping separators.
		valueFomratter.setGroupingUsed(false);
	}

	/**
	 * The list goes only into the builder, so a running thread keeps its old list until the next
	 * start. A disabled thread counts as not running, so the change is allowed then.
	 */
	public void setParams(List<? extends EcuDataParameter> params) {
		if (thread != null && thread.isRunning()) {
			throw new IllegalStateException("Logger is already running");
		}
		builder.selectedLiveData = params;
	}

	public void setData(Map<? extends EcuDataParameter, LiveDataResponse> data) {
		if (this.thread != null && this.thread.isRunning()) {
			throw new IllegalStateException("Logger is already running");
		}
		this.builder.liveDataData = data;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * directory, filename, params and data must be set before this; a repeated start stops the
	 * previous thread and file first. Returns the path of the file in use.
	 */
	public String start() throws LoggerException {
		File dir = new File(builder.directory);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new FileCreationFailedException(builder.directory);
		}

		File file = new File(dir, insertTimestamp(builder.filename));
		// The byte order mark is written only when the file is new; later opens append, so a
		// reused name never gets a second mark.
		if (!file.exists()) {
			try {
				file.createNewFile();
				FileOutputStream os = new FileOutputStream(file);
				OutputStreamWriter strem = new OutputStreamWriter(os, "UTF-8");
				BufferedWriter bw = new BufferedWriter(strem);
				// byte order mark at the start of a new file
				bw.write(0xFEFF);
				bw.close();
			} catch (IOException e) {
				throw new FileCreationFailedException(file.getPath());
			}
		}

		// Stops any earlier thread and writer before the writer field is replaced.
		close();

		try {
			FileOutputStream os = new FileOutputStream(file, true);
			OutputStreamWriter strem = new OutputStreamWriter(os, "UTF-8");
			writer = new LiveDataWriter(new PrintWriter(new BufferedWriter(strem)));
		} catch (FileNotFoundException e) {
			throw new FileCreationFailedException(file.getPath());
		} catch (IOException e) {
			throw new FileCreationFailedException(file.getPath());
		}

		// The header is written before the thread starts, so it is always the first row.
		writer.header(getDataLoggingHeader(builder.selectedLiveData));
		thread = new LoggingThread(writer);
		// The thread keeps the same map object, not a copy, and reads it each cycle, so later
		// changes to the map show up in later rows.
		thread.setLiveDataData(builder.liveDataData);
		thread.setSelectedLiveData(builder.selectedLiveData);
		thread.setInterval(builder.interval);
		thread.start();

		return file.getPath();
	}

	private List<String> getDataLoggingHeader(List<? extends EcuDataParameter> params) {
		List<String> list = new ArrayList<String>(params.size());
		for (EcuDataParameter param : params) {
			// Each column label is "name [unit]", later quoted in LiveDataWriter.header.
			list.add(String.format("%s [%s]", param.getName(), param.getUnit()));
		}
		return list;
	}

	@Override
	public void close() {
		if (thread != null) {
			try {
				thread.close();
				// Waits at most about one second (10 x 100 ms) for the loop to end, then closes
				// the writer either way.
				for (int i = 0; i < 10 && !thread.isFinished(); i++) {
					trySleep(100);
				}
			} catch (Exception e) {
			}
		}

		if (writer != null) {
			try {
				writer.close();
				// Cleared so a second close skips it.
				writer = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only stored in the builder; the running thread picks it up at the next start.
	 */
	public void setInterval(int interval) {
		builder.interval(interval);
	}

	public void setDirectory(String directory) {
		builder.directory(directory);
	}

	public String getDirectory() {
		return builder.directory;
	}

	public int getInterval() {
		return builder.interval;
	}

	public void enable() {
		if (thread != null) {
			thread.enable();
		}
	}

	public void disable() {
		if (thread != null) {
			thread.disable();
		}
	}

	public boolean isFinished() {
		return thread != null && thread.isFinished();
	}

	public boolean isRunning() {
		return thread != null && thread.isRunning();
	}

	/**
	 * Writes a row from the caller's thread; start must have run, since writer is assigned there.
	 */
	public void log(Collection<LiveDataResponse> results) {
		writer.write(results);
	}

	private String insertTimestamp(String filename) {
		String stamp = new SimpleDateFormat(FILE_TIMESTAMP_PATTERN).format(new Date());
		// Every dot gets the stamp before it, so "log.csv" becomes "log_<yyyy-MM-dd_HHmmss>.csv";
		// a name without a dot gets no stamp.
		return filename.replace(".", stamp + ".");
	}

	private static void trySleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static class Builder {
		private String directory;
		private String filename;
		private String columnSeparator;
		private String decimalSeparator;
		private int decimalPlaces;
		/**
		 * Passed to LoggingThread in start, replacing that class's own default.
		 */
		private int interval = 100;
		private List<? extends EcuDataParameter> selectedLiveData;
		private Map<? extends EcuDataParameter, LiveDataResponse> liveDataData;

		public Builder directory(String directory) {
			this.directory = directory;
			return this;
		}

		public Builder filename(String filename) {
			this.filename = filename;
			return this;
		}

		public Builder columnSeparator(String columnSeparator) {
			this.columnSeparator = columnSeparator;
			return this;
		}

		public Builder decimalSeparator(String decimalSeparator) {
			this.decimalSeparator = decimalSeparator;
			return this;
		}

		public Builder decimalPlaces(int decimalPlaces) {
			this.decimalPlaces = decimalPlaces;
			return this;
		}

		public Builder interval(int interval) {
			this.interval = interval;
			return this;
		}

		public Builder params(List<? extends EcuDataParameter> liveDataParams) {
			this.selectedLiveData = liveDataParams;
			return this;
		}

		public Builder data(Map<? extends EcuDataParameter, LiveDataResponse> liveDataData) {
			this.liveDataData = liveDataData;
			return this;
		}

		public DataLogger build() {
			return new DataLogger(this);
		}
	}

	private class LoggingThread extends Thread implements Closeable {
		private int interval = 200;
		private List<? extends EcuDataParameter> selectedLiveData;
		private volatile Map<? extends EcuDataParameter, LiveDataResponse> liveDataDataResults;
		private LiveDataWriter writer;
		private volatile boolean closing;
		private volatile boolean finished;
		/**
		 * Set true by start; when false the loop keeps running but writes no rows.
		 */
		private volatile boolean enabled;

		public LoggingThread(LiveDataWriter writer) {
			this.writer = writer;
		}

		public void enable() {
			this.enabled = true;
		}

		public void disable() {
			this.enabled = false;
		}

		/**
		 * Returns false for a disabled thread that is still looping.
		 */
		public boolean isRunning() {
			return enabled & !finished;
		}

		@Override
		public void close() {
			closing = true;
		}

		public boolean isFinished() {
			return finished;
		}

		public void setInterval(int interval) {
			this.interval = interval;
		}

		public void setSelectedLiveData(List<? extends EcuDataParameter> selectedLiveData) {
			this.selectedLiveData = selectedLiveData;
		}

		public void setLiveDataData(Map<? extends EcuDataParameter, LiveDataResponse> liveDataDataResults) {
			this.liveDataDataResults = liveDataDataResults;
		}

		@Override
		public void start() {
			// The flags are reset before super.start so run never sees values left from an earlier
			// close.
			enabled = true;
			closing = false;
			finished = false;
			super.start();
		}

		@Override
		public void run() {
			// Exceptions from a cycle are swallowed so one failed row does not end logging;
			// closing is checked on both sides of the cycle.
			while (true) {
				if (closing) {
					break;
				}
				try {
					logData();
				} catch (Exception e) {
				}
				if (closing) {
					break;
				}
			}
			finished = true;
		}

		private void logData() {
			// wait for the interval in 100 ms steps so closing is noticed early
			for (int i = 0; i < interval; i += 100) {
				if (closing) {
					return;
				}
				trySleep(100);
			}

			if (!enabled) {
				// While disabled, each cycle adds 500 ms and writes nothing.
				trySleep(500);
				return;
			}

			List<LiveDataResponse> results = new ArrayList<LiveDataResponse>(selectedLiveData.size());
			for (EcuDataParameter param : selectedLiveData) {
				if (liveDataDataResults.containsKey(param)) {
					results.add(liveDataDataResults.get(param));
				} else {
					// A parameter without a result gets null, written as an empty cell, so columns
					// stay aligned with the header.
					results.add(null);
				}
			}

			// Skips the row if close arrived during the wait or the snapshot.
			if (!closing) {
				writer.write(results);
			}
		}
	}

	private class LiveDataWriter implements Closeable {
		private PrintWriter writer;

		public LiveDataWriter(PrintWriter writer) {
			this.writer = writer;
		}

		public void write(Collection<LiveDataResponse> values) {
			String[] data = new String[values.size() + 1];
			int index = 0;
			for (LiveDataResponse param : values) {
				data[index++] = param == null ? null : formatValue(param.getValue());
			}

			write(data);
		}

		public void header(Collection<String> cols) {
			header(cols.toArray(new String[cols.size()]));
		}

		/**
		 * Labels are quoted with diacritics replaced; the leading "Time" label is written unquoted
		 * in place of a timestamp.
		 */
		private void header(String... cols) {
			String[] quotedCols = new String[cols.length];
			for (int i = 0; i < cols.length; i++) {
				quotedCols[i] = String.format(QUOTATION_PATTERN,
						pl.pw.edek.StringUtils.replaceDiacratics(cols[i]));
			}
			write("Time", quotedCols);
		}

		void write(String... cols) {
			write(getEntryTimestamp(), cols);
		}

		private void write(String timestamp, String... cols) {
			// Null after close, so late rows from either thread are dropped.
			if (writer == null) {
				return;
			}

			writer.write(timestamp);

			for (String col : cols) {
				writer.write(delimiter);
				writer.write(col == null ? EMPTY_VAL : col);
			}
			writer.write(EOL);
			// Flushed after every row so the file is up to date even if the app stops.
			writer.flush();
		}

		@Override
		public void close() {
			writer.close();
		}

		public String getEntryTimestamp() {
			Date now = Calendar.getInstance().getTime();
			// Locked because log() and the logging thread may format at the same time, and
			// SimpleDateFormat is not thread-safe.
			synchronized (entryTimestampFormatter) {
				return entryTimestampFormatter.format(now);
			}
		}

		public String formatValue(Double value) {
			// Locked for the same reason as the timestamp formatter; both threads share this
			// DecimalFormat.
			synchronized (valueFomratter) {
				return valueFomratter.format(value);
			}
		}
	}
}
