package eu.pelviria.praxis.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Finds a named resource: a file first, else a class-path resource.
 */
public final class FileResources {

	/**
	 * Thrown when a name leads neither to a file nor to a class-path resource.
	 */
	public static class ResourceNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public ResourceNotFoundException(String name) {
			super("Resource not found: " + name);
		}
	}

	/**
	 * Open a resource.
	 * 
	 * @param name a file name, or a class-path resource name
	 * @return the opened stream
	 * @throws ResourceNotFoundException if the name leads nowhere
	 * @throws IOException if the file cannot be opened
	 */
	public static InputStream inputStreamForResource(String name)
			throws ResourceNotFoundException, IOException {
		if (new File(name).isFile()) {
			return new FileInputStream(name);
		}
		InputStream in = FileResources.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new ResourceNotFoundException(name);
		}
		return in;
	}

	/**
	 * Find a resource as a file.
	 * 
	 * @param name a file name, or the name of a class-path resource stored as a file
	 * @return the file
	 * @throws ResourceNotFoundException if the name leads nowhere
	 */
	public static File file(String name) throws ResourceNotFoundException {
		File f = new File(name);
		if (f.exists()) {
			return f;
		}
		URL u = FileResources.class.getClassLoader().getResource(name);
		try {
			if (u != null && "file".equals(u.getProtocol())) {
				return new File(u.toURI());
			}
		} catch (URISyntaxException e) {
		}
		throw new ResourceNotFoundException(name);
	}

	/* Cannot be instantiated */
	private FileResources() {
	}
}
