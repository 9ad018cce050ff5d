/*
 * Creates keys with the running JDK's keytool in a class-wide temp directory and starts CaaServer
 * over HTTPS with the server's PKCS12 key. The tests then run the jar against it with each trust
 * choice: --trustallcerts, a --keystore file, or the JDK's default trust store. They check which
 * of these let the handshake succeed and how wrong trust options are rejected.
 */
package com.rensanor.ldapsync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Jobs that send over HTTPS to the CAA stand-in, with a self-signed key made by keytool
class HttpsTest {
	static Process server;
	static String url;
	static Path keys;

	@TempDir
	Path tmp;

	/**
	 * Runs in the keys directory so the relative store and certificate names land there, which
	 * needs keys set first, as start does. Standard input is closed at once so keytool cannot wait
	 * for typed input, and all output is read before waitFor so a full pipe cannot stall it.
	 */
	static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).directory(keys.toFile()).redirectErrorStream(true).start();
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		keys = dir;
		// A self-signed key for CN=localhost with a localhost SAN, valid two days, so a client
		// connecting to localhost passes the default host name check once it trusts the
		// certificate.
		keytool("-genkeypair", "-alias", "caa", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
			"-validity", "2", "-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", "secret123");
		// The exported certificate is imported into trust.jks, which then holds only this server's
		// certificate.
		keytool("-exportcert", "-alias", "caa", "-keystore", "server.p12", "-storepass", "secret123", "-file", "caa.cer");
		keytool("-importcert", "-noprompt", "-alias", "caa", "-file", "caa.cer", "-keystore", "trust.jks", "-storetype", "JKS",
			"-storepass", "changeit");
		// other.jks holds an unrelated key, so a client trusting it alone refuses the server.
		keytool("-genkeypair", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other", "-validity", "2",
			"-keystore", "other.jks", "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit");
		int port = Jobs.freePort();
		// Passing the store and its password makes CaaServer serve HTTPS. It unlocks the store and
		// the key with one password, which works because keytool gives a PKCS12 key the store
		// password.
		server = Jobs.server(port, keys.resolve("server.p12").toString(), "secret123");
		url = "https://localhost:" + port + "/";
	}

	@AfterAll
	static void stop() {
		server.destroy();
	}

	@Test
	void trustAllCertsPasses() throws Exception {
		Jobs.Result r = Jobs.ldif(tmp, "GLOBAL-UNIQUE-ID: u-all\ncn: x\n", "--method", "1", "--url", url, "--trustallcerts");
		assertEquals(0, r.code(), r.out());
		LdapAgentTest.has(r.out(), "1 entries passed");
	}

	@Test
	void keystoreDecidesTheTrust() throws Exception {
		// Only the path of trust.jks is passed, not its store password, so the jar has to open it
		// without one.
		Jobs.Result r = Jobs.ldif(tmp, "GLOBAL-UNIQUE-ID: u-ks\ncn: x\n", "--method", "1", "--url", url,
			"--keystore", keys.resolve("trust.jks").toString());
		assertEquals(0, r.code(), r.out());
		LdapAgentTest.has(r.out(), "1 entries passed");
		// A store without the server's certificate, or the JDK's own trust, refuses the handshake
		r = Jobs.ldif(tmp, "GLOBAL-UNIQUE-ID: u-other\n", "--method", "1", "--url", url, "--keystore", keys.resolve("other.jks").toString());
		assertEquals(2, r.code(), r.out());
		LdapAgentTest.has(r.out(), "SSLHandshakeException");
		// Without a trust option the JDK's default trust store applies, and it lacks this freshly
		// made self-signed certificate.
		r = Jobs.ldif(tmp, "GLOBAL-UNIQUE-ID: u-jdk\n", "--method", "1", "--url", url);
		assertEquals(2, r.code(), r.out());
		LdapAgentTest.has(r.out(), "SSLHandshakeException");
	}

	@Test
	void keystoreMistakes() throws Exception {
		// missing.jks is resolved against the jar process's working directory, where no such file
		// exists; the run must stop with exit 2 and name the file.
		Jobs.Result r = Jobs.ldif(tmp, "GLOBAL-UNIQUE-ID: u-none\n", "--method", "1", "--url", url, "--keystore", "missing.jks");
		assertEquals(2, r.code(), r.out());
		LdapAgentTest.has(r.out(), "Keystore file 'missing.jks' does not exist or is not readable.");
		// Both trust options together are rejected with exit 2 and the usage text, whose method
		// list includes the GetUserInfo line.
		r = Jobs.ldif(tmp, "GLOBAL-UNIQUE-ID: u-none\n", "--method", "1", "--url", url, "--keystore", "missing.jks", "--trustallcerts");
		assertEquals(2, r.code(), r.out());
		LdapAgentTest.has(r.out(), "Cannot specify both --keystore and --trustallcerts.", "Method:GetUserInfo number=13");
	}
}
