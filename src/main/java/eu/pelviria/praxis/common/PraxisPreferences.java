package eu.pelviria.praxis.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.prefs.Preferences;

/**
 * The user's preferences, by section and key, kept by {@link Preferences}. A key never stored
 * takes its value from the shipped <code>preferences.properties</code>, as
 * <code>section.key</code>.
 */
public final class PraxisPreferences {
	private static final Properties defaults = new Properties();

	static {
		try (InputStream in = PraxisPreferences.class.getResourceAsStream("preferences.properties")) {
			defaults.load(in);
		} catch (IOException e) {
			Log.log.warning("Could not read the default preferences: " + e);
		}
	}

	private static Preferences node(String section) {
		return Preferences.userNodeForPackage(PraxisPreferences.class).node(section);
	}

	/**
	 * @return the value, or its default, or null
	 */
	public static String get(String section, String key) {
		return node(section).get(key, defaults.getProperty(section + "." + key));
	}

	/**
	 * @return <code>true</code> if the value is "true"
	 */
	public static boolean getBoolean(String section, String key) {
		return Boolean.parseBoolean(get(section, key));
	}

	/**
	 * @throws NumberFormatException if the value is not an integer
	 */
	public static int getInt(String section, String key) {
		return Integer.parseInt(get(section, key));
	}

	/**
	 * Store a value.
	 */
	public static void put(String section, String key, String value) {
		node(section).put(key, value);
	}

	/**
	 * Store a boolean.
	 */
	public static void putBoolean(String section, String key, boolean value) {
		put(section, key, Boolean.toString(value));
	}

	/* Cannot be instantiated */
	private PraxisPreferences() {
	}
}
