package eu.pelviria.praxis.client;

import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.IOException;
import java.nio.file.Files;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection of the client to a server, over RMI.
 */
public class Client {

	/**
	 * The name under which a server is bound in its RMI registry.
	 */
	public static final String SERVER_NAME = "PraxisServer";

	/**
	 * What a server offers to its clients.
	 */
	public static interface Server extends Remote {
		/**
		 * Open a session.
		 * 
		 * @param callback receives the events of the session, or null for none
		 * @return the session's number
		 * @throws IllegalArgumentException with the reason of a refusal
		 */
		public long login(String login, String password, Callback callback) throws RemoteException;

		/**
		 * Run a workflow; its events go to the session's callback.
		 * 
		 * @param contents the content of each data source by its name, null if unreadable
		 */
		public void run(long session, Workflow workflow, HashMap<String, byte[]> contents)
				throws RemoteException;

		/**
		 * Stop the run of a workflow.
		 */
		public void stop(long session, WorkflowID workflowID) throws RemoteException;
	}

	/**
	 * Receives the events that the server sends to this client.
	 */
	public static interface Callback extends Remote {
		public void event(ServerToClientEvent event) throws RemoteException;
	}

	/**
	 * The client used by the user interface.
	 */
	public static final Client uiClient = new Client();

	private final List<ServerToClientEvent.ServerToClientEventListener> listeners = new CopyOnWriteArrayList<>();
	private final Callback callback = new Callback() {
		public void event(ServerToClientEvent e) {
			listeners.forEach(e::dispatch);
		}
	};
	private Callback exported;
	private Server server;
	private long session = -1;

	/**
	 * @return <code>true</code> once a session is open
	 */
	public boolean isConnected() {
		return session >= 0;
	}

	/**
	 * Look the server up in the registry of the first of the servers that answers.
	 * 
	 * @param servers "host:port" entries
	 * @throws IOException if none answers
	 */
	public void initConnection(String[] servers) throws IOException {
		IOException failure = new IOException("No server to connect to");
		for (String s : servers) {
			int colon = s.lastIndexOf(':');
			try {
				server = (Server) LocateRegistry.getRegistry(s.substring(0, colon),
						Integer.parseInt(s.substring(colon + 1))).lookup(SERVER_NAME);
				Log.log.info("Connected to " + s);
				return;
			} catch (RemoteException | NotBoundException | RuntimeException e) {
				Log.log.warning("Cannot reach the server " + s + ": " + e);
				failure = new IOException("Cannot reach the server " + s, e);
			}
		}
		throw failure;
	}

	/**
	 * Open a session on the server found by {@link #initConnection(String[])}.
	 * 
	 * @param events whether the server sends its events to this client
	 * @throws IllegalArgumentException with the server's reason when it refuses the login
	 * @throws IOException if the server cannot be reached
	 */
	public synchronized void connectAndWaitAnswer(String login, String password, boolean events)
			throws IOException {
		if (events && exported == null) {
			exported = (Callback) UnicastRemoteObject.exportObject(callback, 0);
		}
		session = server.login(login, password, events ? exported : null);
	}

	/**
	 * @param l receives the events of the server
	 */
	public void addListener(ServerToClientEvent.ServerToClientEventListener l) {
		listeners.add(l);
	}

	/**
	 * Send a workflow and the content of its data sources to be run.
	 * 
	 * @throws IOException if the server cannot be reached
	 */
	public void run(Workflow workflow) throws IOException {
		HashMap<String, byte[]> contents = new HashMap<>();
		for (Workflow.Node n : workflow.nodes) {
			if (n instanceof Workflow.DataSource) {
				try {
					contents.put(n.name, Files.readAllBytes(((Workflow.DataSource) n).file.toPath()));
				} catch (IOException e) {
					Log.log.warning("Cannot read the data source " + n.name + ": " + e);
					contents.put(n.name, null);
				}
			}
		}
		server.run(session, workflow, contents);
	}

	/**
	 * Ask the server to stop the run of a workflow.
	 * 
	 * @throws IOException if the server cannot be reached
	 */
	public void stop(WorkflowID workflowID) throws IOException {
		server.stop(session, workflowID);
	}
}
