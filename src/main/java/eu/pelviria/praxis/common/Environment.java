package eu.pelviria.praxis.common;

import java.io.InputStream;

/**
 * Describes how the program was started, from system properties:
 * <ul>
 * <li><code>praxis.config</code>: the configuration file (default <code>praxis.properties</code>,
 * a file, else a class-path resource);</li>
 * <li><code>praxis.standalone</code>: open the session automatically with the login "praxis";</li>
 * <li><code>praxis.looseCredentials</code>: open the session automatically with the login stored
 * in the client preferences under the key named by <code>praxis.looseCredentials.key</code>
 * (default <code>login</code>);</li>
 * <li><code>praxis.simpleCommandLine</code>: do not ask the server for events.</li>
 * </ul>
 */
public final class Environment {

	/**
	 * @return the built-in configuration defaults, a class-path resource
	 */
	public static InputStream getConfigurationDefaults() {
		return Environment.class.getResourceAsStream("defaults.properties");
	}

	/**
	 * @return the name of the configuration file
	 */
	public static String getConfigurationFile() {
		return System.getProperty("praxis.config", "praxis.properties");
	}

	/**
	 * @return "WINDOWS" on Windows, "OTHER" elsewhere
	 */
	public static String getPlatformOS() {
		return System.getProperty("os.name", "").startsWith("Windows") ? "WINDOWS" : "OTHER";
	}

	/**
	 * @return <code>true</code> when the session is opened without asking the user
	 */
	public static boolean standaloneExecution() {
		return Boolean.getBoolean("praxis.standalone");
	}

	/**
	 * @return <code>true</code> when the login is read from the preferences
	 */
	public static boolean useLooseCredentials() {
		return Boolean.getBoolean("praxis.looseCredentials");
	}

	/**
	 * @return the key of the client preferences that holds the login
	 */
	public static String getLooseCredentialsConfigurationName() {
		return System.getProperty("praxis.looseCredentials.key", "login");
	}

	/**
	 * @return <code>true</code> when the client runs without the server's events
	 */
	public static boolean simpleCommandLine() {
		return Boolean.getBoolean("praxis.simpleCommandLine");
	}

	/* Cannot be instantiated */
	private Environment() {
	}
}
