package eu.pelviria.praxis.common;

import java.util.logging.Logger;

/**
 * Holds the logger shared by the whole program.
 */
public final class Log {
	/**
	 * The program's logger; its configuration comes from java.util.logging.config.file.
	 */
	public static final Logger log = Logger.getLogger("eu.pelviria.praxis");

	/* Cannot be instantiated */
	private Log() {
	}
}
