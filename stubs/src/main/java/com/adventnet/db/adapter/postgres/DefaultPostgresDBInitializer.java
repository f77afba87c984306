/*
 * Stand-in for the AdventNet/Mickey persistence framework's DefaultPostgresDBInitializer (vendor-private, not
 * available here): it tells whether a server answers and which version the bundled binaries are.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBInitializer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultPostgresDBInitializer implements DBInitializer {

	private final File dbHome;

	public DefaultPostgresDBInitializer(File dbHome) {
		this.dbHome = dbHome;
	}

	/** Whether a server accepts connections on the host and port. */
	public boolean checkServerStatus(String host, int port, String userName) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 2000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String getVersion() throws Exception {
		Process process = new ProcessBuilder(new File(dbHome, "bin/postgres").getPath(), "--version").redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		Matcher matcher = Pattern.compile("\\d+(\\.\\d+)+").matcher(output);
		return matcher.find() ? matcher.group() : null;
	}
}
