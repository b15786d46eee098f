/*
 * A plain stand-in for the server that runs workflows on compute machines, which is not part of
 * this project. It runs workflows in its own process, so that the client can be used and tested:
 * each program outputs the concatenation of the bytes that it reads.
 */
package eu.pelviria.praxis.server;

import eu.pelviria.praxis.client.Client;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.common.events.ServerToClientEvent.Kind;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.execution.Result.Status;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Runs workflows in this process for the sessions of the users it knows. */
public class ServerStandIn implements Client.Server {

	/* The exported servers and their registries, kept so that they are not garbage collected */
	private static final List<Object> exported = new ArrayList<>();

	private final Properties users;
	private final Map<Long, Client.Callback> sessions = new HashMap<>();
	private long lastSession;
	private final Map<WorkflowID, Run> runs = new ConcurrentHashMap<>();

	/** @param users the password of each login */
	public ServerStandIn(Properties users) {
		this.users = users;
	}

	/**
	 * Start the stand-in on the port of the system property praxis.server.port (1099 by default),
	 * with the users of the file named by praxis.server.users (stubs/users.properties by default).
	 */
	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("praxis.server.port", 1099);
		Properties users = new Properties();
		try (Reader r = Files.newBufferedReader(
				Paths.get(System.getProperty("praxis.server.users", "stubs/users.properties")))) {
			users.load(r);
		}
		start(port, users);
		System.out.println("Server stand-in ready on port " + port);
	}

	/**
	 * Create an RMI registry on the port, reachable from this machine only, and bind a new
	 * stand-in in it under {@link Client#SERVER_NAME}.
	 * 
	 * @param users the password of each login
	 * @return the registry
	 */
	public static synchronized Registry start(int port, Properties users) throws RemoteException {
		Registry registry = LocateRegistry.createRegistry(port, null,
				p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress()));
		ServerStandIn server = new ServerStandIn(users);
		registry.rebind(Client.SERVER_NAME, UnicastRemoteObject.exportObject(server, 0));
		exported.add(server);
		exported.add(registry);
		return registry;
	}

	/** Open a session when the users hold that login with that password. */
	@Override
	public long login(String login, String password, Client.Callback callback) {
		long session;
		synchronized (this) {
			if (login == null || password == null || !password.equals(users.getProperty(login))) {
				throw new IllegalArgumentException("Unknown login or wrong password");
			}
			session = ++lastSession;
			sessions.put(session, callback);
		}
		Log.log.info("Session " + session + " opened for " + login);
		send(callback, new ServerToClientEvent(Kind.AUTHENTIFICATION_STATUS, login, null));
		return session;
	}

	/** Start the run of a workflow in a thread of its own, and return at once. */
	@Override
	public void run(long session, Workflow workflow, HashMap<String, byte[]> contents) {
		Run run = new Run(callback(session), workflow, contents == null ? new HashMap<>() : contents);
		runs.put(workflow.getID(), run);
		run.start();
	}

	/** Stop the run of a workflow: it ends at once with the status ERROR. */
	@Override
	public void stop(long session, WorkflowID workflowID) {
		callback(session);
		Run run = runs.get(workflowID);
		if (run != null) {
			Log.log.info("Stopping the run of " + workflowID);
			run.stopped = true;
			run.interrupt();
		}
	}

	/* The callback of an open session, possibly null; IllegalArgumentException if not open */
	private synchronized Client.Callback callback(long session) {
		if (!sessions.containsKey(session)) {
			throw new IllegalArgumentException("No session");
		}
		return sessions.get(session);
	}

	/* Send an event unless there is no callback; a failure is only logged */
	private static void send(Client.Callback callback, ServerToClientEvent event) {
		if (callback != null) {
			try {
				callback.event(event);
			} catch (RemoteException e) {
				Log.log.log(Level.WARNING, "Cannot send the event " + event.kind + " to a client", e);
			}
		}
	}

	/* The run of a workflow, in its own thread */
	private class Run extends Thread {
		private final Client.Callback callback;
		private final Workflow workflow;
		private final Map<String, byte[]> contents;
		private final Result result;
		/* The output of each program run so far, null for an errored one */
		private final Map<String, byte[]> outputs = new LinkedHashMap<>();
		/* The programs, each after the programs it reads */
		private final List<Workflow.Program> order = new ArrayList<>();
		private final Set<String> seen = new HashSet<>();
		volatile boolean stopped;

		Run(Client.Callback callback, Workflow workflow, Map<String, byte[]> contents) {
			super("Run of " + workflow.getID());
			setDaemon(true);
			this.callback = callback;
			this.workflow = workflow;
			this.contents = contents;
			this.result = new Result(workflow.getID());
		}

		@Override
		public void run() {
			workflow.nodes.forEach(this::visit);
			for (Workflow.Program p : order) {
				if (stopped) {
					break;
				}
				result.setProgramStatus(p.name, Status.RUNNING);
				send(Kind.EXECUTION_STATUS, result);
				try {
					Thread.sleep(Long.getLong("praxis.server.delay", 1000L));
				} catch (InterruptedException e) { // stopped
				}
				if (stopped) {
					result.setProgramStatus(p.name, Status.ERROR);
					outputs.put(p.name, null);
					break;
				}
				outputs.put(p.name, compute(p));
			}
			Thread.interrupted();
			if (stopped || result.getStatus() == Status.RUNNING) {
				result.setStatus(stopped ? Status.ERROR : Status.OK);
			}
			runs.remove(workflow.getID(), this);
			Log.log.info("Run of " + workflow.getID() + " ended: " + result.getStatus());
			send(Kind.EXECUTION_RESULTS, new Object[] { result, zip() });
		}

		/* Put a program in the order after the programs it reads */
		private void visit(Workflow.Node n) {
			if (n instanceof Workflow.Program && seen.add(n.name)) {
				for (Workflow.Node input : ((Workflow.Program) n).inputs) {
					visit(workflow.node(input.name));
				}
				order.add((Workflow.Program) n);
			}
		}

		/* The output of a program, or null when an input cannot be read; sets its status */
		private byte[] compute(Workflow.Program p) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Workflow.Node input : p.inputs) {
				boolean program = workflow.node(input.name) instanceof Workflow.Program;
				byte[] bytes = program ? outputs.get(input.name) : contents.get(input.name);
				if (bytes == null) {
					if (!program) {
						send(Kind.MESSAGE, new Object[] { "Cannot read the data source " + input.name,
								new IOException("Cannot read " + input.name) });
					}
					result.setProgramStatus(p.name, Status.ERROR);
					result.setStatus(Status.ERROR);
					return null;
				}
				out.writeBytes(bytes);
			}
			Status status = out.size() == 0 ? Status.WARNING : Status.OK;
			result.setProgramStatus(p.name, status);
			if (status == Status.WARNING && result.getStatus() != Status.ERROR) {
				result.setStatus(Status.WARNING);
			}
			return out.toByteArray();
		}

		/* A zip with one entry per program run, holding its output */
		private byte[] zip() {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (Map.Entry<String, byte[]> e : outputs.entrySet()) {
					zip.putNextEntry(new ZipEntry(e.getKey() + ".txt"));
					zip.write(e.getValue() == null ? new byte[0] : e.getValue());
					zip.closeEntry();
				}
			} catch (IOException e) {
				Log.log.log(Level.WARNING, "Cannot zip the outputs of " + workflow.getID(), e);
			}
			return bytes.toByteArray();
		}

		private void send(Kind kind, Object data) {
			ServerStandIn.send(callback, new ServerToClientEvent(kind, data, workflow.getID()));
		}
	}
}
