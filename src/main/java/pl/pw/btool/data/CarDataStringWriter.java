/*
 * Builds the same car data report as the file writer, but in memory with CRLF line ends, read back
 * through getText. The first writeLine or open adds the date, car info with ECU name, and a rule
 * line. close appends the version trailer, with no line break after it.
 */
package pl.pw.btool.data;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.pw.btool.config.CarConnectionProfile;

public class CarDataStringWriter implements CarDataWriter {

	private boolean initialized;
	private final Builder builder;
	private StringBuilder sb;

	public CarDataStringWriter(Builder builder) {
		super();
		this.builder = builder;
		this.sb = new StringBuilder();
	}

	@Override
	public void writeLine(String... params) throws LoggerException {
		// Runs first so the header precedes the first data line; later calls return at once.
		open();
		for (String param : params) {
			sb.append(param);
		}
		sb.append("\r\n");
	}

	public String getText() {
		return sb.toString();
	}

	@Override
	public void close() {
		writeTrailer();
	}

	private void writeHeader() {
		// A missing profile yields an empty car part before the " / " separator.
		String carInfo = builder.carProfile == null ? "" : builder.carProfile.getCarInfo();
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

		sb.append(date);
		sb.append("\r\n");
		sb.append(String.format("%s / %s", carInfo, builder.ecuName));
		sb.append("\r\n");
		sb.append(HORIZONTAL_LINE);
		sb.append("\r\n");
	}

	/**
	 * The trailer has no CRLF, so it is the last text in getText.
	 */
	private void writeTrailer() {
		sb.append("----- ");
		sb.append(builder.appVersion);
		sb.append(" -----");
	}

	@Override
	public void open() throws LoggerException {
		if (initialized) {
			return;
		}

		initialized = true;
		writeHeader();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private CarConnectionProfile carProfile;
		private String ecuName;
		/**
		 * No default here, so an unset version is appended as "null".
		 */
		private String appVersion;

		public Builder setCarProfile(CarConnectionProfile carProfile) {
			this.carProfile = carProfile;
			return this;
		}

		public CarDataStringWriter build() {
			return new CarDataStringWriter(this);
		}

		public Builder setEcuName(String ecuName) {
			this.ecuName = ecuName;
			return this;
		}

		public Builder setAppVersion(String appVersion) {
			this.appVersion = appVersion;
			return this;
		}
	}
}
