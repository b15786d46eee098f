package eu.pelviria.praxis.common;

import eu.pelviria.praxis.client.ui.UI;

/**
 * The program's start: loads the configuration, sets the language, runs the initialisation
 * delegate, shows the main window and opens the session.
 */
public final class Launcher {

	/**
	 * Code run once the configuration is loaded, before the window is built. The configuration
	 * key checked with INIT names its class.
	 */
	public static interface InitialisationDelegate {
		/**
		 * Called once by {@link Launcher#main(String[])}.
		 */
		public void initialise();
	}

	private static InitialisationDelegate delegate;

	/**
	 * @param d the delegate run at start, or null for none
	 */
	public static void setDelegate(InitialisationDelegate d) {
		delegate = d;
	}

	/**
	 * Start the client.
	 * 
	 * @param args unused
	 */
	public static void main(String[] args) {
		Log.log.info("Starting, revision " + Configuration.get("revision"));
		Configuration.resetLocale(PraxisPreferences.get("client", "language"));
		if (delegate != null) {
			delegate.initialise();
		}
		UI.launch();
		UI.connectOrQuit();
	}

	/* Cannot be instantiated */
	private Launcher() {
	}
}
