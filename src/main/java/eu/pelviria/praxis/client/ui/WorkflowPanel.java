package eu.pelviria.praxis.client.ui;

import eu.pelviria.praxis.client.Client;
import eu.pelviria.praxis.client.ui.graphEditor.Canvas;
import eu.pelviria.praxis.client.ui.graphEditor.CanvasObject;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * One open workflow: its canvas in a tab of the workspace.
 */
public class WorkflowPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Workflow workflow;
	private final Canvas canvas;
	private final Ctrl ctrl = new Ctrl();
	private boolean modified;
	private boolean execution;

	/**
	 * Runs and stops the workflow of the panel.
	 */
	public class Ctrl {
		/**
		 * Send the workflow to the server to be run.
		 * 
		 * @return null once it is sent, else why it cannot run
		 */
		public String run() {
			if (execution) {
				return I18N.s("WorkflowPanel.already_running", workflow);
			}
			if (!workflow.isReadyForExecution()) {
				return I18N.s("WorkflowPanel.not_ready", workflow);
			}
			if (!Client.uiClient.isConnected()) {
				return I18N.s("WorkflowPanel.not_connected");
			}
			setExecution(true);
			updateProgramsStatus(new Result(workflow.getID()));
			try {
				Client.uiClient.run(workflow);
			} catch (IOException e) {
				Log.log.log(Level.WARNING, "Cannot run " + workflow, e);
				setExecution(false);
				return I18N.s("WorkflowPanel.run_failed", e.getMessage());
			}
			FrameUI.FRAME_UI.getStatusBar().startProgressBar();
			FrameUI.FRAME_UI.actions.state(false, true);
			return null;
		}

		/**
		 * Ask the server to stop the run of the workflow.
		 */
		public void stop() {
			try {
				Client.uiClient.stop(workflow.getID());
			} catch (IOException e) {
				Log.log.log(Level.WARNING, "Cannot stop " + workflow, e);
			}
		}
	}

	public WorkflowPanel(Workflow workflow) {
		super(new BorderLayout());
		this.workflow = workflow;
		this.canvas = new Canvas(this);
		add(new JScrollPane(canvas));
	}

	/** @return the workflow shown */
	public Workflow getWorkflow() {
		return workflow;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public Ctrl getCtrl() {
		return ctrl;
	}

	/** @return <code>true</code> when it has changes not saved */
	public boolean isModified() {
		return modified;
	}

	/** @return <code>true</code> while its workflow runs */
	public boolean isExecuting() {
		return execution;
	}

	/**
	 * Tell the workspace that the workflow was changed, or saved when modified is false.
	 */
	public void notifyListeners(boolean modified) {
		this.modified = modified;
		FrameUI.FRAME_UI.currentWorkspace().updatePanel(this);
	}

	/**
	 * Show the status of each program in a run.
	 */
	public void updateProgramsStatus(Result result) {
		for (CanvasObject o : canvas.getObjects()) {
			if (o.node instanceof Workflow.Program) {
				o.setState(CanvasObject.State.of(result.getProgramStatus(o.node.name)));
			}
		}
		canvas.repaint();
	}

	/**
	 * Mark the workflow as running, which forbids changing it, or not.
	 */
	public void setExecution(boolean execution) {
		this.execution = execution;
		canvas.setState(execution ? Canvas.State.EXECUTING : Canvas.State.EDITING);
		FrameUI.FRAME_UI.currentWorkspace().updatePanel(this);
	}
}
