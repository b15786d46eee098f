package eu.pelviria.praxis.common.events;

import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.Serializable;

/**
 * An event that the server sends to a client. Its kind tells which listener method receives it.
 */
public class ServerToClientEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The kinds of events, each received by one method of the listener.
	 */
	public static enum Kind {
		/** data: { message, exception or null } */
		MESSAGE,
		/** data: the login accepted */
		AUTHENTIFICATION_STATUS,
		/** data: what the server holds for the client */
		AVAILABLE_RESULTS,
		/** data: the running Result */
		EXECUTION_STATUS,
		/** data: { the closed Result, the bytes of its zip } */
		EXECUTION_RESULTS
	}

	/**
	 * Receives the events of the server. Each method does nothing unless overridden.
	 */
	public static interface ServerToClientEventListener {
		public default void receivedMessage(ServerToClientEvent event) {
		}

		public default void receivedAuthentificationStatus(ServerToClientEvent event) {
		}

		public default void receivedAvailableResults(ServerToClientEvent event) {
		}

		public default void receivedExecutionStatus(ServerToClientEvent event) {
		}

		public default void receivedExecutionResults(ServerToClientEvent event) {
		}

		/**
		 * The connection to the server is lost.
		 */
		public default void disconnected(Exception ex) {
		}
	}

	/** What the event is about. */
	public final Kind kind;
	/** The content of the event; see {@link Kind}. */
	public final Object data;
	/** The workflow concerned, or null. */
	public final WorkflowID workflowID;

	public ServerToClientEvent(Kind kind, Object data, WorkflowID workflowID) {
		this.kind = kind;
		this.data = data;
		this.workflowID = workflowID;
	}

	/**
	 * Hand this event to the listener's method for its kind.
	 */
	public void dispatch(ServerToClientEventListener l) {
		switch (kind) {
		case MESSAGE:
			l.receivedMessage(this);
			break;
		case AUTHENTIFICATION_STATUS:
			l.receivedAuthentificationStatus(this);
			break;
		case AVAILABLE_RESULTS:
			l.receivedAvailableResults(this);
			break;
		case EXECUTION_STATUS:
			l.receivedExecutionStatus(this);
			break;
		case EXECUTION_RESULTS:
			l.receivedExecutionResults(this);
			break;
		}
	}
}
