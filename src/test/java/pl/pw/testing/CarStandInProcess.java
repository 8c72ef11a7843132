package pl.pw.testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts stubs/car/CarStandIn.java (the car behind a WiFi K+DCAN adapter) as its own process on a free
 * port of 127.0.0.1, as the README does, and stops it on close. What it prints (with --verbose, each telegram)
 * is kept for {@link #output()}.
 */
public class CarStandInProcess implements AutoCloseable {

	private final Process process;
	private final int port;
	private final StringBuffer output = new StringBuffer();

	public CarStandInProcess(String... options) throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("stubs/car/CarStandIn.java");
		cmd.add("0");
		cmd.addAll(Arrays.asList(options));
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line = out.readLine();
		if (line == null || !line.startsWith("listening on 127.0.0.1:")) {
			process.destroyForcibly();
			throw new IOException("car stand-in did not start: " + line);
		}
		port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
		Thread reader = new Thread(() -> {
			try {
				for (String l; (l = out.readLine()) != null; ) {
					output.append(l).append('\n');
				}
			} catch (IOException e) {
				// the process ended
			}
		}, "car-stand-in-output");
		reader.setDaemon(true);
		reader.start();
	}

	public int getPort() {
		return port;
	}

	/** Everything the stand-in printed after its first line so far. */
	public String output() {
		return output.toString();
	}

	@Override
	public void close() {
		try {
			// waits for the process to end, so its port refuses connections from then on
			process.destroyForcibly().waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
