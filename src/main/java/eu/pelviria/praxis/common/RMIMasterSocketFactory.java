package eu.pelviria.praxis.common;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * The RMI socket factory of the program: it makes plain sockets, and when a plain socket cannot
 * be opened it tries the fallback factory, if any.
 */
public class RMIMasterSocketFactory extends RMISocketFactory {
	private final RMISocketFactory fallback;

	/**
	 * A factory of plain sockets only.
	 */
	public RMIMasterSocketFactory() {
		this(null);
	}

	/**
	 * @param fallback the factory tried when a plain socket fails, or null
	 */
	public RMIMasterSocketFactory(RMISocketFactory fallback) {
		this.fallback = fallback;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		try {
			return new Socket(host, port);
		} catch (IOException e) {
			if (fallback == null) {
				throw e;
			}
			Log.log.fine(() -> "Plain socket to " + host + ":" + port + " failed, trying the fallback");
			return fallback.createSocket(host, port);
		}
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return new ServerSocket(port);
	}
}
