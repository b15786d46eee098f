package eu.pelviria.praxis.common;

import java.util.Collection;

/**
 * Small helpers shared by the client classes.
 */
public final class Utile {

	/**
	 * Join the strings of a collection.
	 * 
	 * @param c the strings to join
	 * @param separator put between two strings
	 * @return the joined string, empty for an empty collection
	 */
	public static String join(Collection<String> c, String separator) {
		return String.join(separator, c);
	}

	/**
	 * Split a server list such as "host1:1099 host2:1099" (spaces or commas between entries).
	 * 
	 * @param s the server list, may be null
	 * @return the "host:port" entries, in order
	 */
	public static String[] serverForString(String s) {
		if (s == null || s.trim().isEmpty()) {
			return new String[0];
		}
		return s.trim().split("[\\s,]+");
	}

	/* Cannot be instantiated */
	private Utile() {
	}
}
