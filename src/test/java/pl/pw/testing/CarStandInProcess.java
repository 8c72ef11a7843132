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
 * port of 127.0.0.1, as the README does, and stops it on close.
 */
public class CarStandInProcess implements AutoCloseable {

	private final Process process;
	private final int port;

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
	}

	public int getPort() {
		return port;
	}

	@Override
	public void close() throws InterruptedException {
		// waits for the process to end, so its port refuses connections from then on
		process.destroyForcibly().waitFor();
	}
}
