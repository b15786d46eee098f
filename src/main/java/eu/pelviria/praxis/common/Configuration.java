/*
 * Loads the configuration into three chained property layers when the class initialises: built-in
 * defaults, the configuration file, and an optional common file named by common.config, with
 * lookups falling through configuration, then common, then defaults. Keys ending in -CHECK_ then
 * drive type checks that add to one error list, and some checks normalise values in place. Once
 * SSL stores are installed, any error ends the process with -1; otherwise the RMI socket factory,
 * look and feel and registry settings are set up. The accessors read and write only the top layer,
 * so all reads see the checked and normalised values.
 */
package eu.pelviria.praxis.common;

import eu.pelviria.praxis.core.resource.ProgramDescription;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.server.RMISocketFactory;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.UIManager;

import sun.rmi.transport.proxy.RMIHttpToCGISocketFactory;

/**
 * Read from the property file and check properties.
 * <p>
 * This class takes care of reading the property file and to store the given parameters.
 * 
 * <p>
 * The configuration file has a special directive:
 * <ul>
 * <li>a key <code>&lt;KEY&gt;_&lt;TYPE&gt;-CHECK_</code> triggers a check of the property
 * <code>&lt;KEY&gt;</code> that depends on <code>TYPE</code> (one of DIR, BOOLEAN, FILE,
 * FILE-EXTENSION, INT, COLOR, REGEXP, DESCRIPTIONS, INIT).</li>
 * </ul>
 * <p>
 * Here is an example for an integer:
 * 
 * <pre>
 * praxis = 1014
 * praxis_INT-CHECK_ = true
 * </pre>
 * 
 * <p>
 * In this example, the property <code>praxis</code> will be checked to be a valid integer.
 * Each unsuccessful check adds an error to a global error report.
 */
public final class Configuration {

	/**
	 * Key of the build revision. A value of the form "$Rev: ...$" is reduced to the number.
	 */
	private static final String REVISION = "revision";

	/**
	 * Contains the default properties, loaded from {@link Environment#getConfigurationDefaults()}.
	 */
	protected static final Properties defaults = new Properties();

	/**
	 * Contains the properties loaded from the file declared by the key <code>common.config</code>.
	 * It contains the default values given by {@link #defaults}.
	 */
	protected static final Properties common = new Properties(defaults);

	/**
	 * Contains the current properties defined for this configuration. It contains the default
	 * values given by {@link #common}.
	 */
	protected static final Properties configuration = new Properties(common);

	/**
	 * Keys holding integer values.
	 */
	protected static final String[] int_keys = {
			"client.result.max_file_size",
			"server.rmi.registry.port",
	};

	/**
	 * Keep a reference to the declared {@link ProgramDescription}s.
	 */
	protected static final ArrayList<ProgramDescription[]> declaredDescriptions = new ArrayList<>();

	/**
	 * RMI_REGISTRY_HOST is null when no layer declares the key.
	 */
	public static final String RMI_REGISTRY_HOST;
	public static int RMI_REGISTRY_PORT;

	static {
		// Any Throwable here is logged and ends the process with -1, including the
		// IllegalArgumentException built from the check errors.
		try {
			InputStream s = Environment.getConfigurationDefaults();
			if (s != null) {
				defaults.load(s);
				s.close();
			}

			s = FileResources.inputStreamForResource(Environment.getConfigurationFile());
			configuration.load(s);
			s.close();

			// common is loaded after configuration, yet configuration lookups still reach it
			// because the layers were chained when the fields were created.
			String common_config = configuration.getProperty("common.config", "").trim();
			if (!"".equals(common_config)) {
				s = FileResources.inputStreamForResource(common_config);
				common.load(s);
				s.close();
			}

			// Checks run after all three layers are loaded, so check keys and values from any
			// layer take part.
			ArrayList<String> errors = checkConfiguration();
			injectSSLCertificates(errors);
			if (!errors.isEmpty()) {
				throw new IllegalArgumentException(Utile.join(errors, "\n"));
			}

			// build the corresponding RMI socket factory
			if ("true".equals(Configuration.get("rmi.useHTTP"))) {
				RMISocketFactory.setSocketFactory(new RMIMasterSocketFactory(
						new RMIHttpToCGISocketFactory()));
			} else {
				RMISocketFactory.setSocketFactory(new RMIMasterSocketFactory());
			}

			if ("WINDOWS".equals(Environment.getPlatformOS())) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}

		} catch (Throwable thr) {
			Log.log.log(Level.SEVERE, "Could not load the configuration file, exiting", thr);
			System.exit(-1);
		}

		// load the RMI registry host info
		RMI_REGISTRY_HOST = Configuration.get("server.rmi.registry.host");
		// Falls back to "0" only when the key is absent from all three layers.
		RMI_REGISTRY_PORT = Integer.parseInt(Configuration.get("server.rmi.registry.port", "0"));
	}

	/**
	 * A missing or blank value passes, because decodeColor returns null without throwing in that
	 * case.
	 */
	private static void checkColor(String k, ArrayList<String> errors) {
		try {
			decodeColor(get(k));
		} catch (IllegalArgumentException e) {
			String msg = "Key " + k + ": invalid color (current value: " + get(k) + ")";
			errors.add(msg);
		}
	}

	/**
	 * Loads the class named by the value plus ".AllDescriptions" and calls its static
	 * getDescriptions; for example, "a.b" loads "a.b.AllDescriptions". The result is kept for
	 * getDeclaredDescriptions. An empty or missing value is skipped without error. Exceptions
	 * thrown inside getDescriptions arrive wrapped and are reported by the final Throwable branch.
	 */
	private static void checkDescriptionProviderClass(String k, ArrayList<String> errors) {
		final String desc = get(k);
		if (desc == null || "".equals(desc)) {
			Log.log.fine("no descriptions to check");
			return;
		}
		try {
			ProgramDescription[] descriptions = (ProgramDescription[]) Class.forName(
					desc + ".AllDescriptions").getMethod("getDescriptions").invoke(null);
			declaredDescriptions.add(descriptions);
		} catch (ClassNotFoundException e) {
			String msg = "Key " + k + ": class not found (current value: " + desc + ")";
			errors.add(msg);
		} catch (ClassCastException e) {
			String msg = "Key " + k + ": return type of the method " + desc
					+ ".getDescriptions() must be ProgramDescription[]";
			errors.add(msg);
		} catch (NoSuchMethodException e) {
			String msg = "Key " + k + ": class " + desc
					+ " does not declare the static method getDescriptions()";
			errors.add(msg);
		} catch (Throwable thr) {
			String msg = "Key " + k + ": " + get(k) + "().getDescriptions() threw "
					+ thr.toString();
			errors.add(msg);
			thr.printStackTrace();
		}
	}

	/**
	 * Instantiates the class through its nullary constructor and installs it with
	 * Launcher.setDelegate as a side effect of the check. An empty or missing value is skipped
	 * without error.
	 */
	private static void checkInitialisationDelegate(String k, ArrayList<String> errors) {
		final String classname = get(k);
		if (classname == null || "".equals(classname)) {
			Log.log.fine("no initialisation delegate to check");
			return;
		}

		try {
			Launcher.InitialisationDelegate d = (Launcher.InitialisationDelegate) Class
					.forName(classname)
					.newInstance();
			Launcher.setDelegate(d);
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			String msg = "Key " + k + ": class not found (current value: " + classname + ")";
			errors.add(msg);
		} catch (InstantiationException e) {
			errors.add("Key " + k + ": cannot create an instance of class " + classname
					+ " (the class cannot be abstract, and it must have a nullary constructor)");
			e.printStackTrace();
		} catch (ClassCastException e) {
			errors.add("Key " + k + ": the supplied class should be a subclass of "
					+ "eu.pelviria.praxis.common.InitialisationDelegate");
		} catch (Throwable thr) {
			String msg = "Key " + k + ": " + get(k) + "().getDescriptions() threw "
					+ thr.toString();
			errors.add(msg);
			thr.printStackTrace();
		}
	}

	/**
	 * Makes three passes in order: it collects the ignore. prefixes, applies the system.
	 * properties, then runs the type checks. stringPropertyNames includes keys from the common and
	 * defaults layers, so all three passes cover every layer.
	 */
	protected static ArrayList<String> checkConfiguration() {
		ArrayList<String> errors = new ArrayList<>();

		ArrayList<String> prefixes = new ArrayList<>();
		for (String k : configuration.stringPropertyNames()) {
			if (k.startsWith("ignore.")) {
				// Only the key matters, not its value; for example, a key "ignore.client." makes
				// every check key starting with "client." be skipped.
				prefixes.add(k.substring("ignore.".length()));
			}
		}

		// First, all system-related properties are set.
		for (String k : configuration.stringPropertyNames()) {
			if (k.startsWith("system.")) {
				String system_property = k.substring("system.".length());
				Log.log.fine(() -> "Setting system property " + k + "=" + get(k));
				// System properties are set before any type check runs; setting the logging
				// configuration file also rereads the logging setup.
				System.setProperty(system_property, get(k));
				if ("java.util.logging.config.file".equals(system_property)) {
					// see eu.pelviria.praxis.common.Log
					resetLogManager();
				}
			}
		}

		// Then the generic type checks are done.
		for (String k : configuration.stringPropertyNames()) {
			if (!k.endsWith("-CHECK_")) {
				continue;
			}

			boolean toBeProcessed = true;
			for (String p : prefixes) {
				if (k.startsWith(p)) {
					toBeProcessed = false;
					break;
				}
			}

			if (!toBeProcessed) {
				continue;
			}

			// For example, with "praxis_INT-CHECK_" the name is first "praxis_INT", the last
			// underscore is at index 6, so the type is "INT" and the name is "praxis". The check
			// key's value is never read, so even "false" triggers the check. A check key needs an
			// underscore before its type, or substring(0, -1) throws.
			int typeExtractionStart = k.length() - "-CHECK_".length();
			String name = k.substring(0, typeExtractionStart);

			int typeStart = name.lastIndexOf('_');
			String type = name.substring(typeStart + 1);

			name = name.substring(0, typeStart);

			// Unknown types are ignored without an error.
			if ("DIR".equals(type)) {
				checkDirectory(name, errors);
			} else if ("BOOLEAN".equals(type)) {
				checkAndNormalizeBoolean(name, errors);
			} else if ("FILE".equals(type)) {
				checkFile(name, errors);
			} else if ("FILE-EXTENSION".equals(type)) {
				checkFileExtension(name, errors);
			} else if ("INT".equals(type)) {
				checkInteger(name, errors);
			} else if ("COLOR".equals(type)) {
				checkColor(name, errors);
			} else if ("REGEXP".equals(type)) {
				checkRegexp(name, errors);
			} else if ("DESCRIPTIONS".equals(type)) {
				checkDescriptionProviderClass(name, errors);
			} else if ("INIT".equals(type)) {
				checkInitialisationDelegate(name, errors);
			}
		}

		// other checks
		try {
			// For example, "$Rev: 1234 $" becomes "1234 $" after substring(6), then "1234 " after
			// the replace, and "1234" after trim. A missing revision throws NullPointerException
			// at trim and is reported as "Invalid revision".
			String revision = get(REVISION).trim();
			if (revision.startsWith("$Rev: ")) {
				revision = revision.substring(6).replace('$', ' ').trim();
			}
			set(REVISION, revision);
			checkInteger(REVISION, errors);
		} catch (NullPointerException | NumberFormatException e) {
			errors.add("Invalid revision");
		}

		return errors;
	}

	/**
	 * Loads the trust store and key store from system class loader resources named by the
	 * javax.net.ssl keys, with passwords read from the matching keys. An SSL context is installed
	 * as the default only if at least one store was loaded. Every failure is printed and
	 * swallowed; none is added to errors.
	 */
	protected static void injectSSLCertificates(ArrayList<String> errors) {
		TrustManager[] myTrustManagers = null;
		KeyManager[] myKeyManagers = null;

		try {

			if (!"".equals(Configuration.get("javax.net.ssl.trustStore", ""))) {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
				try (InputStream kss = ClassLoader
						.getSystemResourceAsStream(Configuration.get("javax.net.ssl.trustStore"))) {
					jks.load(kss, Configuration.get("javax.net.ssl.trustStorePassword").toCharArray());
				}
				tmf.init(jks);
				myTrustManagers = tmf.getTrustManagers();
			}

			if (!"".equals(Configuration.get("javax.net.ssl.keyStore", ""))) {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
				try (InputStream kss = ClassLoader
						.getSystemResourceAsStream(Configuration.get("javax.net.ssl.keyStore"))) {
					jks.load(kss, Configuration.get("javax.net.ssl.keyStorePassword").toCharArray());
				}

				kmf.init(jks, Configuration.get("javax.net.ssl.keyStorePassword")
						.toCharArray());
				myKeyManagers = kmf.getKeyManagers();
			}

			if (myTrustManagers != null || myKeyManagers != null) {
				// A store that was not configured is passed as null.
				SSLContext ctx = SSLContext.getInstance("SSL");
				ctx.init(myKeyManagers, myTrustManagers, null);

				SSLContext.setDefault(ctx);

			}

		} catch (Throwable thr) {
			thr.printStackTrace();
		}

	}

	/**
	 * For example, "Y" is lowercased to "y" and stored as "true", an empty or missing value
	 * becomes "false", and "yes" is reported. The message is built first so that it shows the
	 * original value. The normalised value is written to the top layer, where it shadows common
	 * and defaults.
	 */
	private static void checkAndNormalizeBoolean(String k, ArrayList<String> errors) {
		String msg = "Key " + k + ": not a valid boolean value (current value: " + get(k) + ")";
		String s = get(k, "").toLowerCase();
		if ("".equals(s)) {
			configuration.setProperty(k, "false");
		} else if ("1".equals(s) || "true".equals(s) || "y".equals(s)) {
			configuration.setProperty(k, "true");
		} else if ("0".equals(s) || "false".equals(s) || "n".equals(s)) {
			configuration.setProperty(k, "false");
		} else {
			errors.add(msg);
		}
	}

	/**
	 * A missing key gives a null path, and the resulting NullPointerException is reported like a
	 * missing directory.
	 */
	private static void checkDirectory(String k, ArrayList<String> errors) {
		String msg = "Key " + k + ": the directory does not exists, or it is not readable (current value: " + get(k) + ")";
		try {
			if (!FileResources.file(get(k)).isDirectory()) {
				errors.add(msg);
			}
		} catch (NullPointerException | FileResources.ResourceNotFoundException | SecurityException e) {
			e.printStackTrace();
			errors.add(msg);
		}
	}

	/**
	 * The resource is only opened and closed; a missing key or an unreadable resource is reported.
	 */
	private static void checkFile(String k, ArrayList<String> errors) {
		String msg = "Key " + k + ": the filename does not exists, or it is not readable (current value: " + get(k) + ")";
		try {
			try (InputStream in = FileResources.inputStreamForResource(get(k))) {
				// only checks that the resource can be opened
			}
		} catch (NullPointerException | FileResources.ResourceNotFoundException | IOException e) {
			errors.add(msg);
		}
	}

	/**
	 * For example, "txt" is stored as ".txt", and ".txt" is stored unchanged.
	 */
	private static void checkFileExtension(String k, ArrayList<String> errors) {
		String ext = get(k);
		if (ext == null || "".equals(ext)) {
			errors.add("File extension " + k + " cannot be null or empty");
		} else {
			if (!ext.startsWith(".")) {
				ext = "." + ext;
			}

			configuration.setProperty(k, ext);
		}

	}

	/**
	 * The value must hold exactly one int token: " 42 " passes, while "42 x", "4.2" and values
	 * outside the int range are reported.
	 */
	private static void checkInteger(String k, ArrayList<String> errors) {
		String v = get(k);
		if (v == null) {
			errors.add("Key " + k + ": not an integer (it is null)");
			return;
		}

		try (Scanner s = new Scanner(v.trim())) {
			boolean err = false;

			if (!s.hasNextInt()) {
				err = true;
			} else {
				s.nextInt();
			}

			if (!err && s.hasNext()) {
				err = true;
			}

			if (err) {
				errors.add("Key " + k + ": not an integer (current value: " + v + ")");
			}
		}
	}

	private static void checkRegexp(String k, ArrayList<String> errors) {
		String msg = "Key " + k + ": not a valid regular expression (current value: " + get(k) + ")";
		try {
			Pattern.compile(get(k));
		} catch (PatternSyntaxException | NullPointerException e) {
			errors.add(msg);
		}
	}

	/**
	 * Decode a color used for on graphical elements.
	 * 
	 * <p>
	 * The color string can be a value accepted by {@link Color#decode(String)}, or the name of a
	 * color field defined in {@link Color} such as white, lightGray, etc.
	 * </p>
	 * 
	 * @param s the color to decode
	 * @return the decoded {@link Color}, or <code>null</code> if the given string is null or empty
	 * @throws IllegalArgumentException if the given color cannot be decoded
	 */
	public static Color decodeColor(String s) throws IllegalArgumentException {
		// Color.decode is tried first, so "#FF0000" or "0xFF0000" work. Otherwise a public static
		// field of Color is looked up by its exact name, such as "white" or "WHITE".
		if (s == null) {
			return null;
		}

		s = s.trim();
		if ("".equals(s)) {
			return null;
		}

		Color res = null;

		try {
			res = Color.decode(s);
		} catch (NumberFormatException e) {
		}

		if (res == null) {
			try {
				res = (Color) Color.class.getField(s).get(null);
			} catch (ReflectiveOperationException | IllegalArgumentException | NullPointerException e) {
			}

		}

		if (res == null) {
			throw new IllegalArgumentException("Invalid color: " + s);
		}

		return res;
	}

	/**
	 * Return a value associated to the given key.
	 * 
	 * <p>
	 * The value is searched in {@link Configuration#configuration}, then in
	 * {@link Configuration#common}, then in {@link Configuration#defaults}.
	 * 
	 * @param key the key to search for
	 * @return the value associated to the key
	 */
	public static String get(String key) {
		return configuration.getProperty(key);
	}

	/**
	 * Return a value associated to the given key, or with a default value if missing.
	 * 
	 * @param key the key to search for
	 * @param def the value to return if not found
	 * @return the value associated to the key
	 * @see #get(String)
	 */
	public static String get(String key, String def) {
		// def is returned only when the key is absent from every layer; a key declared as empty
		// returns "".
		String res = configuration.getProperty(key);
		return res == null ? def : res;
	}

	/**
	 * Return a space-delimited list of String, and return it as a single String array. Empty
	 * values are skipped.
	 * 
	 * @param key the key to search for
	 * @return an array of string split on spaces
	 */
	public static String[] getArray(String key) {
		ArrayList<String> r = new ArrayList<>();
		// split(" ") leaves empty strings between repeated spaces: "a  b" gives "a", "", "b", and
		// the empty one is dropped. Tabs do not separate values.
		for (String e : Configuration.get(key, "").split(" ")) {
			if ("".equals(e)) {
				continue;
			}
			r.add(e);
		}
		return r.toArray(new String[r.size()]);
	}

	/**
	 * Return a boolean associated to the given key.
	 * 
	 * <p>
	 * All attributes declared with a BOOLEAN check are normalized from the initial file to accept
	 * only false and true as boolean, to make comparisons efficients. Thus boolean shall only be
	 * queried using this method, and not directly using Configuration.get.
	 * </p>
	 * 
	 * @param key the key to search for
	 * @return the boolean value associated to the key
	 */
	public static boolean getBoolean(String key) {
		// Only an exact "true" counts, so an unnormalised "TRUE" reads as false.
		return "true".equals(get(key, ""));
	}

	/**
	 * Set the boolean value associated to the given key.
	 * 
	 * @param k the key to set
	 * @param value the boolean value to set
	 */
	public static void setBoolean(String k, boolean value) {
		configuration.setProperty(k, value ? "true" : "false");
	}

	/**
	 * Set the value associated to the given key.
	 * 
	 * <p>
	 * This method only modifies the {@link Configuration#configuration} property, not others
	 * properties.
	 * 
	 * @param k the key to search for
	 * @param v the value to set
	 */
	public static void set(String k, String v) {
		configuration.setProperty(k, v);
	}

	/**
	 * Return a color associated to the given key.
	 * 
	 * @param key the key to search for
	 * @return the Color associated to the specified string value
	 * @throws IllegalArgumentException
	 * @see #decodeColor(String)
	 */
	public static Color getColor(String key) throws IllegalArgumentException {
		return decodeColor(get(key));
	}

	/**
	 * Get the descriptions declared in the configuration file.
	 * 
	 * @return an array containing declared descriptions
	 */
	public static ProgramDescription[][] getDeclaredDescriptions() {
		// Holds one entry per DESCRIPTIONS check that succeeded, in check order.
		return declaredDescriptions.toArray(new ProgramDescription[0][]);
	}

	/**
	 * Return an integer associated to the given key.
	 * 
	 * @param k the key to search for
	 * @return the Integer associated to the specified string value
	 * @throws NumberFormatException if the entry can not be parsed as an integer
	 */
	public static int getInt(String k) {
		return Integer.parseInt(get(k));
	}

	/**
	 * Return a class associated to the given key.
	 * 
	 * @param k the key to search for
	 * @return the Class associated to the specified string value
	 */
	public static Class<?> getClass(String k) {
		try {
			return Class.forName(get(k));
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Returns if the given key is declared in the given Configuration.
	 * 
	 * <p>
	 * Returns true even if the stored value is empty (i.e. "" if a key was defined like
	 * key="").
	 * 
	 * @param key the key to test
	 * @return <code>true</code> if the given option is declared in the configuration
	 */
	public static boolean isDeclared(String key) {
		return get(key) != null;
	}

	/**
	 * Returns if the given key is defined in the given Configuration.
	 * 
	 * @param key the key to test
	 * @return <code>true</code> if the given option is declared with a non-empty value
	 */
	public static boolean isDefined(String key) {
		// Both a missing key and an empty value give false.
		return !"".equals(get(key, ""));
	}

	/**
	 * Test main method. Print in stdout the value of the key praxis.img.icon106.
	 * 
	 * @param args argument list, unused
	 */
	public static void main(String args[]) throws Exception {
		System.out.println(get("praxis.img.icon106"));
	}

	/**
	 * Reset the default locale and re-initializes the program's I18N.
	 * 
	 * @param language the new default locale to use
	 */
	public static void resetLocale(String language) {
		// A null language falls back to "en"; I18N is reinitialised after the default locale
		// changes.
		if (language == null) {
			language = "en";
		}

		Locale.setDefault(new Locale(language));
		I18N.reinit();
	}

	/**
	 * Re-reads the logging configuration. Use only if someone has modified the
	 * <code>java.util.logging.config.file</code> property to reload all changes.
	 */
	protected static void resetLogManager() {
		String errMsg = null;
		try {
			Log.log.info("Reinitializing the logging properties");
			// Rereads the file named by java.util.logging.config.file; failures are only logged as
			// a warning.
			LogManager.getLogManager().readConfiguration();
		} catch (SecurityException e1) {
			errMsg = "Could not reinitialize the logging properties (SecurityException)";
		} catch (IOException e2) {
			errMsg = "Could not reinitialize the logging properties (IOException)";
		}
		if (errMsg != null) {
			Log.log.warning(errMsg);
		}
	}

	/* Cannot be instantiated */
	private Configuration() {
	}
}
