/*
 * Writes a plain-text car data report to a file through PlainTextWriter, framing the lines with a
 * header and a trailer. Opening is lazy: the first writeLine or an explicit open creates the
 * timestamped file, records its path and writes the header lines. close appends the version
 * trailer and then closes the file.
 */
package pl.pw.btool.data;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.pw.btool.config.CarConnectionProfile;

public class CarDataFileWriter implements CarDataWriter {

	private boolean initialized;
	private final Builder builder;
	private PlainTextWriter writer;
	private String filePath;

	public CarDataFileWriter(Builder builder) {
		super();
		this.builder = builder;
		this.writer = new PlainTextWriter(builder.dir, builder.filename);
	}

	@Override
	public void writeLine(String... params) throws LoggerException {
		// open returns at once after the first call, so the header is written exactly once, before
		// the first data line.
		open();
		writer.writeLine(params);
	}

	@Override
	public void close() {
		// If open never ran, PlainTextWriter has no stream and silently drops this trailer.
		writeTrailer();
		writer.close();
	}

	private void writeHeader() {
		// A missing car profile leaves an empty car part, giving a line such as " / ECU".
		String carInfo = builder.carProfile == null ? "" : builder.carProfile.getCarInfo();
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

		writer.writeLine(date);
		writer.writeLine(String.format("%s / %s", carInfo, builder.ecuName));
		writer.writeLine(HORIZONTAL_LINE);
	}

	private void writeTrailer() {
		writer.writeLine("----- ", builder.appVersion, " -----");
	}

	/**
	 * Stays null until open has created the file.
	 */
	public String getFilePath() {
		return filePath;
	}

	@Override
	public void open() throws LoggerException {
		if (initialized) {
			return;
		}

		// The path is stored before the header so getFilePath works as soon as the file exists.
		filePath = writer.open();
		initialized = true;
		writeHeader();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private String filename;
		private String dir;
		private CarConnectionProfile carProfile;
		private String ecuName;
		/**
		 * Defaults to an empty string so the trailer prints "-----  -----" rather than containing
		 * null.
		 */
		private String appVersion = "";

		public Builder setDir(String dir) {
			this.dir = dir;
			return this;
		}

		public Builder setFilename(String filename) {
			this.filename = filename;
			return this;
		}

		public Builder setCarProfile(CarConnectionProfile carProfile) {
			this.carProfile = carProfile;
			return this;
		}

		public CarDataFileWriter build() {
			return new CarDataFileWriter(this);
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
