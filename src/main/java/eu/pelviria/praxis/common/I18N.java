package eu.pelviria.praxis.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The texts that the user reads, from the bundle <code>eu.pelviria.praxis.common.messages</code>
 * of the default locale.
 */
public final class I18N {
	private static final String BUNDLE = "eu.pelviria.praxis.common.messages";

	private static ResourceBundle bundle;

	static {
		reinit();
	}

	/**
	 * Return a text, formatted by {@link MessageFormat} with the given arguments.
	 * 
	 * @param key the key of the text
	 * @param args the values of its placeholders
	 * @return the text in the current language
	 */
	public static String s(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}

	/**
	 * Reload the texts for the default locale.
	 */
	public static void reinit() {
		bundle = ResourceBundle.getBundle(BUNDLE, Locale.getDefault(),
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
	}

	/* Cannot be instantiated */
	private I18N() {
	}
}
