/*
 * Tests check the values the program loads from the file named by praxis.config, the errors its
 * key checks report, the socket factory fallback and the deadlock watcher. The helper run starts a
 * main class in a child JVM with the same class path, its own temporary directory and a chosen
 * configuration, merging error output into standard output. It returns the exit status and that
 * output as strings. The check and deadlock tests use it because those cases end the process or
 * write files.
 */
package eu.pelviria.praxis.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.pelviria.praxis.client.ui.UI;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.server.RMISocketFactory;

import org.junit.Test;

/**
 * The configuration as the program loads it, its checks, and the deadlock watcher.
 */
public class ConfigurationTest {

	/** Run a main class in another JVM; returns its exit status, then its output. */
	static String[] run(File tmp, String config, Class<?> main) throws Exception {
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir="
				+ tmp, "-Dpraxis.config=" + config, main.getName()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps a child that fills the pipe from blocking
		// forever.
		String out = new String(p.getInputStream().readAllBytes());
		return new String[] { "" + p.waitFor(), out };
	}

	@Test
	public void loadedLayersAndChecks() throws Exception {
		assertEquals("localhost:10990", Configuration.get("client"));
		assertEquals("1", Configuration.get("revision"));
		assertEquals(1099, Configuration.getInt("server.rmi.registry.port"));
		assertFalse(Configuration.getBoolean("rmi.useHTTP"));
		assertEquals(Color.WHITE, Configuration.getColor("client.canvas.background"));
		assertEquals(".zip", Configuration.get("client.archive.extension"));
		assertEquals("concat", Configuration.getDeclaredDescriptions()[0][0].getName());
		assertTrue(Configuration.isDeclared("client.initialisation"));
		assertFalse(Configuration.isDefined("client.initialisation"));
		assertEquals("localhost", System.getProperty("java.rmi.server.hostname"));
		assertTrue(RMISocketFactory.getSocketFactory() instanceof RMIMasterSocketFactory);
	}

	@Test
	public void checkErrorsExitAndMain() throws Exception {
		File tmp = Files.createTempDirectory("praxis").toFile();
		File config = new File(tmp, "bad.properties");
		// Each key paired with a _X-CHECK_ entry holds a value that check must reject; e has only
		// an extension check, and s is paired with ignore.s, so no error is expected for it.
		Files.writeString(config.toPath(), "revision = x\nd = nowhere\nd_DIR-CHECK_ =\nb = maybe\nb_BOOLEAN-CHECK_ =\n"
				+ "i = 4.2\ni_INT-CHECK_ =\nc = nocolor\nc_COLOR-CHECK_ =\nr = (\nr_REGEXP-CHECK_ =\n"
				+ "p = no.such\np_DESCRIPTIONS-CHECK_ =\nn = no.such.Init\nn_INIT-CHECK_ =\n"
				+ "f = nowhere.png\nf_FILE-CHECK_ =\ne_FILE-EXTENSION-CHECK_ =\nignore.s =\ns_INT-CHECK_ =\n");
		String[] bad = run(tmp, config.getPath(), Configuration.class);
		// The child's output is the failure message, so a wrong status shows what it printed.
		assertEquals(bad[1], "255", bad[0]);
		for (String error : new String[] { "Key revision:", "Key d:", "Key b:", "Key i:", "Key c:",
				"Key r:", "Key p:", "Key n:", "Key f:", "extension e" }) {
			assertTrue(error, bad[1].contains(error));
		}
		assertFalse(bad[1].contains("Key s:"));
		String[] good = run(tmp, System.getProperty("praxis.config"), Configuration.class);
		assertEquals("eu/pelviria/praxis/client/ui/icons/praxis.png", good[1].trim());
	}

	@Test
	public void socketFactoryFallsBack() throws Exception {
		int[] calls = new int[1];
		RMISocketFactory fallback = new RMISocketFactory() {
			public Socket createSocket(String host, int port) throws IOException {
				calls[0]++;
				throw new IOException("fallback");
			}

			public ServerSocket createServerSocket(int port) {
				return null;
			}
		};
		// Port 0 picks a free port; connecting there succeeds directly, so the fallback is never
		// called.
		try (ServerSocket open = new ServerSocket(0)) {
			new RMIMasterSocketFactory(fallback).createSocket("localhost", open.getLocalPort()).close();
		}
		assertEquals(0, calls[0]);
		try {
			// Nothing listens on port 1, so the connection is refused, the fallback is called once
			// and its exception comes through.
			new RMIMasterSocketFactory(fallback).createSocket("localhost", 1);
		} catch (IOException e) {
			assertEquals("fallback", e.getMessage());
		}
		assertEquals(1, calls[0]);
	}

	@Test
	public void deadlockIsReported() throws Exception {
		File tmp = Files.createTempDirectory("praxis").toFile();
		String[] out = run(tmp, System.getProperty("praxis.config"), DeadlockProbe.class);
		assertEquals(out[1], "1", out[0]);
		// The watcher's report is found among the child's temporary files by its bsDL prefix.
		assertTrue(new String(Files.readAllBytes(tmp.listFiles((d, n) -> n.startsWith("bsDL"))[0].toPath()))
				.startsWith("DEADLOCK DETECTED"));
	}

	/** Two threads that lock each other, watched as the client does. */
	public static class DeadlockProbe extends UI {
		public static void main(String[] args) throws Exception {
			startDeadlockWatcher();
			Object a = new Object(), b = new Object();
			// Each thread takes one lock and then waits for the other's, so both block for good
			// and the watcher must act.
			new Thread(() -> lock(a, b)).start();
			lock(b, a);
		}

		static void lock(Object first, Object second) {
			synchronized (first) {
				try {
					// The pause lets the other thread take its first lock before this one asks for
					// the second.
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				synchronized (second) {
				}
			}
		}
	}
}
