/*
 * A stand-in for the HTTP-tunnelling RMI socket factory that the JDK no longer ships (it was
 * dropped after Java 8). It does no tunnelling: it opens plain sockets.
 */
package sun.rmi.transport.proxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * An RMI socket factory that opens plain sockets, in place of the former HTTP-tunnelling one.
 */
public class RMIHttpToCGISocketFactory extends RMISocketFactory {

	/**
	 * Create the factory.
	 */
	public RMIHttpToCGISocketFactory() {
	}

	/**
	 * @return a plain socket connected to the host and port
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return new Socket(host, port);
	}

	/**
	 * @return a plain server socket on the port
	 */
	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return new ServerSocket(port);
	}
}
