package eu.pelviria.praxis.core.workflow;

import java.io.Serializable;

/**
 * Identifies a workflow by its name.
 */
public class WorkflowID implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	public WorkflowID(String name) {
		this.name = name;
	}

	/** @return the name of the workflow */
	public String name() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WorkflowID && name.equals(((WorkflowID) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
