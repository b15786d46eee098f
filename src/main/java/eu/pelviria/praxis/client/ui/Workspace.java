package eu.pelviria.praxis.client.ui;

import eu.pelviria.praxis.client.ui.graphEditor.Canvas;
import eu.pelviria.praxis.common.PraxisPreferences;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

/**
 * The tabs of the open workflows.
 */
public class Workspace extends JTabbedPane {
	private static final long serialVersionUID = 1L;

	private final FrameUI frame;

	/** Saves and restores the open workflows. */
	public final Ctrl ctrl = new Ctrl();

	/**
	 * The session: the workflows open at the last exit.
	 */
	public class Ctrl {
		/**
		 * Reopen the workflows open at the last exit.
		 * 
		 * @return <code>false</code> if one of them is no longer stored
		 */
		public boolean restoreLastSession() {
			boolean restored = true;
			for (String name : PraxisPreferences.get("client", "session").split("\n")) {
				Workflow wf = frame.storage.getWorkflow(name);
				if (wf != null) {
					open(wf);
				} else if (!name.isEmpty()) {
					restored = false;
				}
			}
			return restored;
		}

		/**
		 * Keep the names of the open workflows for the next start.
		 */
		public void saveSession() {
			List<String> names = new ArrayList<>();
			for (WorkflowPanel p : panels()) {
				names.add(p.getWorkflow().toString());
			}
			PraxisPreferences.put("client", "session", String.join("\n", names));
		}
	}

	public Workspace(FrameUI frame) {
		this.frame = frame;
		addChangeListener(e -> frame.showSelected());
	}

	/** @return the open panels, in tab order */
	public List<WorkflowPanel> panels() {
		List<WorkflowPanel> panels = new ArrayList<>();
		for (int i = 0; i < getTabCount(); i++) {
			panels.add((WorkflowPanel) getComponentAt(i));
		}
		return panels;
	}

	/** @return the panel of a workflow, or null when it is not open */
	public WorkflowPanel panel(WorkflowID id) {
		for (WorkflowPanel p : panels()) {
			if (p.getWorkflow().getID().equals(id)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Show a workflow in its tab, opened if needed.
	 */
	public WorkflowPanel open(Workflow wf) {
		WorkflowPanel panel = panel(wf.getID());
		if (panel == null) {
			panel = new WorkflowPanel(wf);
			frame.actions.addCanvas(panel.getCanvas());
			addTab(wf.toString(), panel);
		}
		setSelectedComponent(panel);
		return panel;
	}

	/**
	 * Show the name of the panel, marked when modified, and enable the actions that it allows.
	 * 
	 * @param panel the selected panel, or null
	 */
	public void updatePanel(WorkflowPanel panel) {
		UIActions a = frame.actions;
		boolean open = panel != null;
		if (open && indexOfComponent(panel) >= 0) {
			setTitleAt(indexOfComponent(panel), panel.getWorkflow() + (panel.isModified() ? " *" : ""));
		}
		panel = frame.selectedWorkflowPanel();
		open = panel != null;
		a.saveAction.setEnabled(open && panel.isModified());
		a.saveAsAction.setEnabled(open);
		a.closeAction.setEnabled(open);
		a.closeAllAction.setEnabled(open);
		a.closeOthersAction.setEnabled(getTabCount() > 1);
		boolean edit = open && !panel.isExecuting();
		Canvas canvas = open ? panel.getCanvas() : null;
		a.copyAction.setEnabled(open && !canvas.getSelection().isEmpty());
		a.deleteAction.setEnabled(edit && !canvas.getSelection().isEmpty());
		a.pasteAction.setEnabled(edit && !canvas.getClipboard().isEmpty());
		a.propertiesAction.setEnabled(open && canvas.getFocused() != null);
		a.runAction.updateEnabledStatus();
	}
}
