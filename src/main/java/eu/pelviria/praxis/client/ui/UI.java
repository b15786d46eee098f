/*
 * Builds and shows the main client window, opens a server session, and watches the process for
 * thread deadlocks. launch starts the deadlock watcher and then constructs UI. The constructor
 * creates the FrameUI, sizes it from preferences, shows it, notifies the delegate and restores the
 * last session. connect and connectOrQuit either ask the user to log in through the frame or open
 * a session automatically. The static frame and delegate are shared by all of these methods, so
 * frame must be assigned before connect takes its interactive branch.
 */
package eu.pelviria.praxis.client.ui;

import eu.pelviria.praxis.client.Client;
import eu.pelviria.praxis.client.ui.dialog.MessageDialog;
import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.Environment;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.PraxisPreferences;
import eu.pelviria.praxis.common.ThreadMonitor;
import eu.pelviria.praxis.common.Utile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class UI {
	/**
	 * This class is used to perform operations that require a reference to the UI but should not be
	 * hardwired to the code (to make the UI client independant on external components for example).
	 */
	public static interface UIDelegate {

		/**
		 * Called by the UI constructor once the frame is visible and before the last session is
		 * restored.
		 */
		public void UI_started(FrameUI main);

		/**
		 * Attempt to create an empty text file.
		 * 
		 * @param f the file to create
		 * @return <code>true</code> if the file was created
		 * @throws IOException if a low-level I/O error occurs
		 */
		public boolean createEmptyFile(File f) throws IOException;
	}

	public static class UIDelegateAdapter implements UIDelegate {

		public void UI_started(FrameUI main) {
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * This implementation attempt to create the file, and returns if it was successful.
		 */
		public boolean createEmptyFile(File f) throws IOException {
			try {
				// createNewFile returns false for an existing file; the IOException thrown here
				// and any I/O error from createNewFile are both caught just below, so every
				// failure yields false rather than propagating.
				if (!f.createNewFile()) {
					throw new IOException("The file already exists!");
				}
			} catch (IOException e) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Never null, because setDelegate replaces null with a fresh adapter.
	 */
	private static UIDelegate delegate = new UIDelegateAdapter();

	public static UIDelegate getDelegate() {
		return delegate;
	}

	public static void setDelegate(UIDelegate delegate) {
		if (delegate == null) {
			UI.delegate = new UIDelegateAdapter();
		} else {
			UI.delegate = delegate;
		}

	}

	public static FrameUI frame;

	/**
	 * pack runs before setSize, so the size stored in preferences replaces the packed size. The
	 * last session is restored only after the delegate has seen the visible frame; failures while
	 * restoring are logged and never propagate.
	 */
	public UI() throws SessionNotOpenedException {
		frame = new FrameUI();
		frame.pack();
		frame.setSize(PraxisPreferences.getInt("display",
				"frameWidth"), PraxisPreferences.getInt(
				"display", "frameHeight"));
		frame.setLocation(
				PraxisPreferences.getInt("display", "posX"),
				PraxisPreferences.getInt("display",
						"posY"));

		frame.globalSplitPane.setDividerLocation(PraxisPreferences.getInt("display",
				"splitPane1"));
		frame.workspaceSplitPane.setDividerLocation(PraxisPreferences.getInt("display",
				"splitPane2"));

		frame.registerConnection();
		frame.setVisible(true);
		delegate.UI_started(frame);
		try {
			if (!frame.currentWorkspace().ctrl.restoreLastSession()) {
				Log.log.warning("Unable to restore the last session");
			}
		} catch (Exception e) {
			Log.log.log(Level.WARNING, "Unexpected exception while restoring the last session", e);
		}

	}

	/**
	 * Unchecked; connect throws it when the user cancels the login or the automatic session fails,
	 * and launch turns it into exit status 0.
	 */
	public static class SessionNotOpenedException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public SessionNotOpenedException() {
			super();
		}

		public SessionNotOpenedException(Throwable e) {
			super(e);
		}
	}

	/**
	 * Authentication is interactive only when the run is neither standalone nor using loose
	 * credentials, and then only if the client is not yet connected. Otherwise a session is opened
	 * automatically with the login "praxis" or the login from preferences. The proxy properties
	 * are set only once a session has been obtained.
	 */
	public static void connect() {

		String login = "praxis";
		String[] servers = Utile.serverForString(Configuration.get("client"));

		if (Environment.useLooseCredentials()) {
			login = PraxisPreferences.get("client", Environment
					.getLooseCredentialsConfigurationName());
		}

		Exception e = null;
		if (!Environment.standaloneExecution() && !Environment.useLooseCredentials()) {
			if (!Client.uiClient.isConnected()) {
				// server requires authentication, and must be able to
				// connect to a server
				if (!frame.openSession()) {
					// cancelled
					throw new SessionNotOpenedException();
				}
			}
		} else {
			e = autoOpenSession(servers, login);
			if (e != null) {
				throw new SessionNotOpenedException(e);
			}
		}

		if (PraxisPreferences.getBoolean("update", "proxy")) {
			System.setProperty("http.proxyHost", PraxisPreferences.get("update", "proxy_host"));
			System.setProperty("http.proxyPort", PraxisPreferences.get("update", "proxy_port"));
		}

	}
	
	/**
	 * On failure the error is logged and a dialog is queued on the event thread, which exits with
	 * -1 after showDial returns. The exception is rethrown at once, so the caller stops without
	 * waiting for the dialog.
	 */
	public static void connectOrQuit() {
		try {
			connect();
		} catch (UI.SessionNotOpenedException e) {
			Log.log.log(Level.WARNING, "Got an exception when connecting to server", e);
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {

					new MessageDialog(null, I18N.s("UI.dialog.connection_failure"),
							JOptionPane.ERROR_MESSAGE,
							I18N.s("UI.dialog.connection_failure_title")).showDial();
					System.exit(-1);
				}
			});
			throw e;
		}
	}

	/**
	 * The connection is always initialised, but the login is sent only when both login and
	 * password are non-empty; for example, an empty login leaves an initialised but
	 * unauthenticated connection.
	 */
	public static void connect(String[] servers, String login, String password)
			throws IllegalArgumentException, IOException {
		Client.uiClient.initConnection(servers);
		// Log in on the server
		if ((!login.equals("")) && (!password.equals(""))) {
			Client.uiClient.connectAndWaitAnswer(login, password, !Environment.simpleCommandLine());
		}
	}

	/**
	 * Uses the login as the password and returns any failure instead of throwing it; null means
	 * success.
	 */
	public static Exception autoOpenSession(String[] servers, String login) {
		try {
			connect(servers, login, login);
		} catch (Exception e) {
			return e;
		}

		return null;
	}

	/**
	 * Polls every 500 ms and ignores interrupts, so only a detected deadlock ends the loop. The
	 * report is written to a temporary file with prefix "bsDL"; if that file could not be created,
	 * the report is printed to stderr instead. The process then exits with status 1.
	 */
	protected static void startDeadlockWatcher() {
		// Create a deadlock detection thread
		new Thread() {
			@Override
			public void run() {
				StringBuffer messageDetection = new StringBuffer();
				ThreadMonitor tm = new ThreadMonitor();
				messageDetection.append("DEADLOCK DETECTED\n");
				while (!tm.findDeadlock(messageDetection)) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				messageDetection.append("Full dump follows\n");
				tm.threadDump(messageDetection);

				File trace = null;
				try {
					trace = File.createTempFile("bsDL", "trace");
					FileWriter fw = new FileWriter(trace);
					fw.write(messageDetection.toString());
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					System.err
							.println("A deadlock was detected: the application was stalled and it has been automatically stopped.");
					if (trace != null) {
						System.err
								.println("A full trace of the error stack can be found in file " + trace.getAbsolutePath());
					} else {
						System.err.println("Full dump follows:\n" + messageDetection.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				System.exit(1);

			}
		}.start();
	}

	public static void launch() {
		// Started before the window is built, so deadlocks during construction are also caught.
		startDeadlockWatcher();

		try {
			new UI();
		} catch (SessionNotOpenedException e) {
			Log.log.info("Session not opened, exiting");
			System.exit(0);
		}
	}

}
