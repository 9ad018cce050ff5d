/*
 * Runs the program as a separate JVM, java -jar target/ldapsync.jar, from the test process's
 * working directory, so the relative paths target/ and stubs/ only resolve when tests run from the
 * project root. ldif and dir first write the input file into the test's directory and add the
 * options each mode needs. run passes its text on standard input. server starts
 * stubs/CaaServer.java with the JDK's single-file source launcher and waits until its port accepts
 * a connection. Every run merges standard error into the output kept in Result.
 */
package com.rensanor.ldapsync;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

// Runs the program from its jar as a user would, and the CAA stand-in of stubs/
class Jobs {
	/**
	 * The java of the JVM running the tests, so the jar and CaaServer run on the same JDK.
	 */
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

	record Result(int code, String out) {}

	// java -jar target/ldapsync.jar args, with input on standard input
	static Result run(String input, List<String> args) throws Exception {
		List<String> command = new ArrayList<>(List.of(JAVA, "-jar", "target/ldapsync.jar"));
		command.addAll(args);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The stream is closed right after writing; with empty input the child sees end of input
		// at once, so a password prompt gets nothing.
		try (OutputStream in = p.getOutputStream()) {
			in.write(input.getBytes());
		}
		// Output is read to its end before waitFor, so the child cannot block on a full pipe while
		// the test waits for it to exit.
		String out = new String(p.getInputStream().readAllBytes());
		return new Result(p.waitFor(), out);
	}

	static Result run(String... args) throws Exception {
		return run("", List.of(args));
	}

	// --file run of this LDIF text, with the credentials that --file needs
	static Result ldif(Path dir, String ldif, String... args) throws Exception {
		// Always the same name, so each call replaces the previous in.ldif of that directory.
		Path file = Files.writeString(dir.resolve("in.ldif"), ldif);
		// --passwd is given, so no prompt is expected; LdapAgentTest leaves it out to test the
		// prompt.
		List<String> all = new ArrayList<>(List.of("--file", file.toString(), "--id", "admin", "--name", "admin",
			"--passwd", "secret", "--host", "mh", "--node", "nd", "--sync", "s"));
		all.addAll(List.of(args));
		return run("", all);
	}

	// --dir run of a prepared SOAP file <function>.xml holding these parameters
	static Result dir(Path dir, String function, String parameters, String... args) throws Exception {
		Files.writeString(dir.resolve(function + ".xml"),
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
			+ "<caa:CAARequestMessage xmlns:caa=\"http://www.rensanor.com/caa\"><ServiceType>rensanor.res</ServiceType>"
			+ "<Credentials id=\"admin\"><Identity name=\"admin\" passwd=\"secret\"/></Credentials>"
			+ "<FunctionName>" + function + "</FunctionName>" + parameters
			+ "</caa:CAARequestMessage></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		// The whole directory is passed, so every file written there before, earlier SOAP files
		// and in.ldif alike, is in it too.
		List<String> all = new ArrayList<>(List.of("--dir", dir.toString()));
		all.addAll(List.of(args));
		return run("", all);
	}

	/**
	 * Port 0 lets the system pick a free port; the socket closes on return, so the port is free
	 * but not reserved when the caller binds it.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	// java stubs/CaaServer.java PORT [KEYSTORE PASSWORD], once it listens
	static Process server(int port, String... keyStore) throws Exception {
		List<String> command = new ArrayList<>(List.of(JAVA, "stubs/CaaServer.java", String.valueOf(port)));
		command.addAll(List.of(keyStore));
		Process p = new ProcessBuilder(command).redirectErrorStream(true)
			.redirectOutput(new File("target/caa-" + port + ".log")).start();
		// Up to 300 tries 100 ms apart, about 30 seconds, and only while the process is alive; the
		// first connection that succeeds returns the process, and the probe sends no request.
		for (int i = 0; i < 300 && p.isAlive(); i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return p;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		// A process that exited or never listened is destroyed, and the error points to the log
		// file that holds its merged output.
		p.destroy();
		throw new IllegalStateException("the CAA stand-in did not start, see target/caa-" + port + ".log");
	}
}
