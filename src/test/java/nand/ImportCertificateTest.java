/*
 * Tests the ImportCertificate command-line tool end to end, with keys and a TLS server that are
 * made once for the whole class. The setup uses keytool to build a two-certificate chain, copies
 * it into a second PKCS12 file, and serves it from a loopback TLS server on a background thread.
 * Each test makes an empty destination keystore and runs the tool in a child JVM. It then checks
 * the exit code and output text, and reloads the destination to compare the stored certificates
 * with those kept from setup.
 */
package nand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs main as a user does, in a child JVM, since it calls System.exit on errors.
class ImportCertificateTest {

	/**
	 * Store and key password for the keytool keystore, the TLS key manager and every destination
	 * keystore.
	 */
	static final char[] PASSWORD = "changeit".toCharArray();

	/**
	 * Because the field is static, JUnit creates this directory once before the BeforeAll method
	 * and all tests share it.
	 */
	@TempDir
	static Path dir;
	static Path serverKeystore, sourceKeystore;
	static Certificate serverCert, caCert;
	static int port;

	/**
	 * Every call generates an RSA key pair in serverKeystore, and the caller's arguments add the
	 * alias and any extensions. A nonzero keytool exit fails setup.
	 */
	static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-keystore", serverKeystore.toString(), "-storepass", "changeit"));
		command.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@BeforeAll
	static void keysAndServer() throws Exception {
		serverKeystore = dir.resolve("server.p12");
		// The bc:c extension marks this certificate as a CA, so it can sign the next one.
		keytool("-alias", "ca", "-dname", "CN=ca", "-ext", "bc:c");
		// Signing with the ca alias gives the server entry the chain server, then ca.
		keytool("-alias", "server", "-dname", "CN=localhost", "-signer", "ca");
		KeyStore keystore = load(serverKeystore, PASSWORD);
		keystore.deleteEntry("ca");
		serverCert = keystore.getCertificate("server");
		caCert = keystore.getCertificateChain("server")[1];

		sourceKeystore = dir.resolve("source.p12");
		try (FileOutputStream out = new FileOutputStream(sourceKeystore.toFile())) {
			// The empty store password lets importsFromKeystoreFile read this file without passing
			// -srcpwd.
			keystore.store(out, new char[0]);
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keystore, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		// With a null trust manager and random source, the context uses the platform defaults.
		// Only the key side is configured.
		context.init(kmf.getKeyManagers(), null, null);
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
				.createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = server.getLocalPort();
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					socket.startHandshake();
				} catch (IOException e) {
					// a failed handshake leaves the server serving the next client
				}
			}
		});
		// As a daemon, the thread does not keep the test JVM alive after the tests finish.
		thread.setDaemon(true);
		thread.start();
	}

	static KeyStore load(Path file, char[] password) throws Exception {
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			keystore.load(in, password);
		}
		return keystore;
	}

	static Path emptyDestination(String name) throws Exception {
		Path file = dir.resolve(name);
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		// Loading from null with a null password creates an empty keystore.
		keystore.load(null, null);
		try (FileOutputStream out = new FileOutputStream(file.toFile())) {
			keystore.store(out, PASSWORD);
		}
		return file;
	}

	// Runs main with the arguments and checks its exit code and that its output holds the text.
	static String expect(int exitCode, String text, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/classes", "nand.ImportCertificate"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading all output before waitFor stops the child from blocking on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(exitCode, process.waitFor(), output);
		assertTrue(output.contains(text), output);
		return output;
	}

	@Test
	void importsFromServer() throws Exception {
		Path dest = emptyDestination("server-dest.p12");
		// The server sends both certificates, so the second one gets the alias with -1 appended.
		String output = expect(0, "Certs retrieved: 2", "-src", "localhost:" + port, "-ks", dest.toString(), "-pwd", "changeit", "-a", "local");
		assertTrue(output.contains("Certificate is active for current date"), output);
		KeyStore stored = load(dest, PASSWORD);
		assertEquals(serverCert, stored.getCertificate("local"));
		assertEquals(caCert, stored.getCertificate("local-1"));
	}

	@Test
	void importsFromServerWithPortOption() throws Exception {
		Path dest = emptyDestination("port-dest.p12");
		expect(0, "Successfully imported", "-src", "localhost", "-p", String.valueOf(port), "-ks", dest.toString(), "-pwd", "changeit", "-a", "local");
		assertEquals(serverCert, load(dest, PASSWORD).getCertificate("local"));
	}

	@Test
	void importsFromKeystoreFile() throws Exception {
		Path dest = emptyDestination("file-dest.p12");
		expect(0, "Successfully imported", "-src", sourceKeystore.toString(), "-ks", dest.toString(), "-pwd", "changeit", "-a", "server");
		assertEquals(serverCert, load(dest, PASSWORD).getCertificate("server"));
		expect(0, "Successfully imported", "-src", serverKeystore.toString(), "-srcpwd", "changeit", "-ks", dest.toString(), "-pwd", "changeit", "-a", "server");
		assertEquals(caCert, load(dest, PASSWORD).getCertificate("server-1"));
	}

	@Test
	void rejectsBadArguments() throws Exception {
		String src = sourceKeystore.toString(), ks = emptyDestination("checks-dest.p12").toString();
		assertTrue(expect(1, "Missing value for argument: -a", "-src", src, "-ks", ks, "-pwd", "changeit").contains("Usage:"));
		assertTrue(expect(1, "Port not specified or is invalid port specified for localhost",
				"-src", "localhost", "-p", "abc", "-ks", ks, "-pwd", "changeit", "-a", "local").contains("Usage:"));
		// The wrong password is for the destination keystore, so it fails to load.
		expect(1, "Unable to load keystore file", "-src", src, "-ks", ks, "-pwd", "wrong", "-a", "server");
		expect(1, "No public certificates to import", "-src", src, "-ks", ks, "-pwd", "changeit", "-a", "nosuch");
		// The destination file does not exist, so opening it fails.
		expect(1, "FileNotFoundException", "-src", src, "-ks", dir.resolve("none.p12").toString(), "-pwd", "changeit", "-a", "server");
	}
}
