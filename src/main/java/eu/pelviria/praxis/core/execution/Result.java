package eu.pelviria.praxis.core.execution;

import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The run of a workflow: its status, the status of each program, and once stored, its name and
 * zip file of outputs.
 */
public class Result implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The status of a run or of a program.
	 */
	public static enum Status {
		RUNNING, OK, WARNING, ERROR;

		/** @return <code>true</code> once the run is over */
		public boolean isClosed() {
			return this != RUNNING;
		}
	}

	private WorkflowID workflowID;
	private Status status = Status.RUNNING;
	private final Map<String, Status> programs = new HashMap<>();
	private String name;
	private transient File zipFile;

	public Result(WorkflowID workflowID) {
		this.workflowID = workflowID;
	}

	/** @return the workflow that was run */
	public WorkflowID workflowID() {
		return workflowID;
	}

	/** Set the workflow, as the storage knows it. */
	public void setWorkflowID(WorkflowID workflowID) {
		this.workflowID = workflowID;
	}

	/** @return the status of the run */
	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/** @return the status of the named program, or null before it runs */
	public Status getProgramStatus(String program) {
		return programs.get(program);
	}

	public void setProgramStatus(String program, Status s) {
		programs.put(program, s);
	}

	/** @return the stored zip of the outputs, or null */
	public File zipFile() {
		return zipFile;
	}

	public void setZipFile(File zipFile) {
		this.zipFile = zipFile;
	}

	/** @return the name of the stored result */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
