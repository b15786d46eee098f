package eu.pelviria.praxis.core.workflow;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Programs fed by data sources. Each node has a unique name and a place on the canvas.
 */
public class Workflow implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A data source or a program, placed at (x, y).
	 */
	public static abstract class Node implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public int x;
		public int y;
	}

	/**
	 * A named file.
	 */
	public static class DataSource extends Node {
		private static final long serialVersionUID = 1L;
		public File file;
	}

	/**
	 * A program, by the name of its description, and the nodes that it reads.
	 */
	public static class Program extends Node {
		private static final long serialVersionUID = 1L;
		public String description;
		public final List<Node> inputs = new ArrayList<>();
	}

	private WorkflowID id;

	/** The data sources and programs, in the order they were added. */
	public final List<Node> nodes = new ArrayList<>();

	public Workflow(WorkflowID id) {
		this.id = id;
	}

	/** @return the identifier of this workflow */
	public WorkflowID getID() {
		return id;
	}

	/** Give this workflow another identifier. */
	public void setID(WorkflowID id) {
		this.id = id;
	}

	/**
	 * @return the node with this name, or null
	 */
	public Node node(String name) {
		for (Node n : nodes) {
			if (n.name.equals(name)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * @return base itself when no node has that name, else base followed by the first free number
	 */
	public String uniqueName(String base) {
		String name = base;
		for (int i = 2; node(name) != null; i++) {
			name = base + i;
		}
		return name;
	}

	/**
	 * @return <code>true</code> when it has at least one program and every program reads
	 *         something
	 */
	public boolean isReadyForExecution() {
		boolean program = false;
		for (Node n : nodes) {
			if (n instanceof Program) {
				if (((Program) n).inputs.isEmpty()) {
					return false;
				}
				program = true;
			}
		}
		return program;
	}

	@Override
	public String toString() {
		return id.name();
	}
}
