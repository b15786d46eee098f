/*
 * Provides the Swing actions that the client frame's menus and toolbar bind to, and keeps some of
 * them in step with server and storage events. The constructor creates one instance of each inner
 * action class and disables the saving, closing, editing and running actions. Most actions pass
 * the event on to a method of the frame, or of the canvas of the selected workflow panel. As a
 * storage listener it reacts to a finished result that has a zip file: it shows a completion
 * dialog and switches that workflow's canvas into result consultation. As a server event listener
 * it shows server messages or errors and forwards running status to the workflow panel, while
 * display actions write preferences and repaint the frame.
 */
package eu.pelviria.praxis.client.ui;

import eu.pelviria.praxis.client.StorageManager;
import eu.pelviria.praxis.client.ui.dialog.MessageDialog;
import eu.pelviria.praxis.client.ui.graphEditor.Canvas;
import eu.pelviria.praxis.client.ui.graphEditor.CanvasObject;
import eu.pelviria.praxis.client.ui.results.viewers.FileViewer;
import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.DetailedErrorDialog;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.PraxisPreferences;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds the actions used by the buttons and menus of the interface.
 */
public class UIActions extends StorageManager.StorageListenerAdapter implements ServerToClientEvent.ServerToClientEventListener{
	/**
	 * Frame whose tree, panels, toolbar and status bar the actions read or drive; it is set once
	 * by the constructor, and the inner actions reach it through their enclosing instance.
	 */
	FrameUI frame;

	/**
	 * The frame is stored before any action is created, and every action field is filled before
	 * construction returns, so later code can use the fields without null checks.
	 */
	public UIActions(FrameUI frame) {
		this.frame = frame;

        this.newAction = new NewAction();
        this.openAction = new OpenAction();
        this.closeAction = new CloseAction();
        this.closeAllAction = new CloseAllAction();
        this.closeOthersAction = new CloseOthersAction();
        this.saveAction = new SaveAction();
        this.saveAsAction = new SaveAsAction();
        this.renameWorkflowAction = new RenameWorkflowAction();
        this.deleteWorkflowAction = new DeleteWorkflowAction();
        this.deleteResultAction = new DeleteResultAction();
        this.deleteAllResultsAction = new DeleteAllResultsAction();
        this.renameResultAction= new RenameResultAction();
        this.importAction = new ImportAction();
        this.importAsNewAction = new ImportAsNewAction();
        this.exportAction = new ExportAction();
        this.exportWithInfilesAction = new ExportWithInfilesAction();
        this.runAction = new RunAction();
        this.stopAction = new StopAction();
        this.copyAction = new CopyAction();
        this.pasteAction = new PasteAction();
        this.deleteAction = new DeleteAction();
        this.propertiesAction = new PropertiesAction();
        this.renameAction = new RenameAction();
        this.displayFileAction = new DisplayFileAction();
        this.antiAliasingAction = new AntiAliasingAction();
        this.showGridAction = new ShowGridAction();
        this.snapToGridAction = new SnapToGridAction();
        // The three grid actions differ only in the size string they later write to the display
        // preferences.
        this.smallGridAction = new GridSizeAction("small");
        this.mediumGridAction = new GridSizeAction("medium");
        this.largeGridAction = new GridSizeAction("large");
        // The style string also picks the icon in ArrowStyleAction: "orthogonal" gets the
        // orthogonal arrow icon, and any other value gets the simple one.
        this.orthoArrowStyleAction = new ArrowStyleAction("orthogonal");
        this.simpleArrowStyleAction = new ArrowStyleAction("simple");
        this.saveAsImageAction = new SaveAsImageAction();


        // Most actions start disabled
        runAction.setEnabled(false);
        // Together with the call above, these ten calls disable run, save, save as, the three
        // close actions, copy, delete, paste and properties. RunAction had enabled itself in its
        // own constructor, so it stays off until updateEnabledStatus runs.
        saveAction.setEnabled(false);
        saveAsAction.setEnabled(false);
        closeAction.setEnabled(false);
        closeAllAction.setEnabled(false);
        closeOthersAction.setEnabled(false);
        copyAction.setEnabled(false);
        deleteAction.setEnabled(false);
        pasteAction.setEnabled(false);
        propertiesAction.setEnabled(false);

        // The zoom actions are created after the disabling block, so they start enabled, as do the
        // other actions that block does not list.
        zoomInAction = new ZoomInAction();
        zoomOriginalAction = new ZoomOriginalAction();
        zoomOutAction = new ZoomOutAction();

	}

	/**
	 * The work is posted with invokeLater, so the dialog is built on the Swing event thread
	 * whichever thread delivers the event.
	 */
	@Override
	public void receivedMessage(final ServerToClientEvent event) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The data is cast without a check to an array whose first element is the message
				// string and whose second is an optional Exception.
				Object[] data = (Object[]) event.data;
				// For example {"text", null} shows a warning dialog titled "Message" over the
				// event's workflow panel, while {"text", someException} shows the detailed error
				// dialog instead.
				if (data[1] == null) {
					new MessageDialog(frame.getWorkflowPanel(event.workflowID),
							(String) data[0], JOptionPane.WARNING_MESSAGE,
							"Message").showDial();
				}
				else {
					// The detailed dialog is parented on the frame, with an empty title, the
					// message from the array and the exception from the array.
					new DetailedErrorDialog(frame, "",(String) data[0], (Exception) data[1]).setVisible(true);
				}
			}
		});
	}

	/**
	 * The listener callbacks with empty bodies ignore those kinds of server event here.
	 */
	public void receivedAuthentificationStatus(ServerToClientEvent event) {}

	public void receivedAvailableResults(ServerToClientEvent event) {}

	/**
	 * Only a RUNNING result reaches the panel; every other status is ignored here, and a finished
	 * execution is handled by resultModified when storage reports it.
	 */
	public void receivedExecutionStatus(ServerToClientEvent event) {
		Result res = (Result) event.data;
		if (Result.Status.RUNNING.equals(res.getStatus())) {
			updateProgramsStatus(res);
		}
	}

	public void receivedExecutionResults(ServerToClientEvent event) {}

	public void disconnected(Exception ex) {}

	/**
	 * Finds the panel by the result's workflow ID and returns quietly when that workflow has no
	 * open panel, for instance after its tab was closed.
	 */
	protected void updateProgramsStatus(Result result) {
		WorkflowPanel panel = frame.getWorkflowPanel(result.workflowID());
		if (panel == null) {
			return;
		}
		panel.updateProgramsStatus(result);
	}

	/**
	 * Acts only when the status is closed and a zip file is attached, so other modifications
	 * produce no dialog. The icon and message are computed at once, while the dialog and canvas
	 * changes are posted with invokeLater so they run on the event thread.
	 */
	@Override
	public void resultModified(final WorkflowID workflowID, final Result result) {

		final Result.Status status = result.getStatus();

		// When an execution is finished and its results zip file is available
		if (status.isClosed() && result.zipFile() != null) {
			int icon;
			final String msg;
			// WARNING maps to a warning icon and OK to an information icon. Any other closed
			// status falls through to the error icon and the "with errors" text, each text filled
			// with the workflow's name.
			if (status == Result.Status.WARNING) {
				icon = JOptionPane.WARNING_MESSAGE;
				msg = I18N.s("UI.actions.finished_exec_with_warnings.msg", result.workflowID().name());
			}
			else if (status == Result.Status.OK) {
				icon = JOptionPane.INFORMATION_MESSAGE;
				msg = I18N.s("UI.actions.finished_exec.msg", result.workflowID().name());
			}
			else {
				icon = JOptionPane.ERROR_MESSAGE;
				msg = I18N.s("UI.actions.finished_exec_with_errors.msg", result.workflowID().name());
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					WorkflowID openedPanel = result.workflowID();
					WorkflowPanel panel = frame.getWorkflowPanel(openedPanel);
					// The completion dialog goes over the currently selected panel, not
					// necessarily the finished workflow's one. It is shown even when the finished
					// workflow has no open panel; only the canvas steps below need that panel.
					new MessageDialog(frame.selectedWorkflowPanel(), msg, icon, I18N.s("UI.actions.finished_exec.title")).showDial();
					// Clears the execution flag, stops the progress bar and recomputes the run and
					// stop actions before the canvas is switched.
					resetWorkflowState(openedPanel);
					if (panel == null) {
						return;
					}
					Canvas canvas = panel.getCanvas();
					// Each canvas object is set back to Normal before the canvas enters
					// CONSULTING_RESULTS; the repaint then makes both changes visible.
					for (CanvasObject object : canvas.getObjects()) {
						object.setState(CanvasObject.State.Normal);
					}
					canvas.setState(Canvas.State.CONSULTING_RESULTS);
					canvas.repaint();
				}
			});
		}
	}

	/**
	 * Shows the frame's toolbar when b is true and hides it when b is false.
	 */
	public void setToolBar(boolean b) {
		frame.getToolBar().setVisible(b);
	}

	/**
	 * Shows the frame's status bar when b is true and hides it when b is false.
	 */
	public void setStatusBar(boolean b) {
		frame.getStatusBar().setVisible(b);
	}

	/**
	 * Looks the panel up with getWorkflowPanel and skips only the panel step when none is found,
	 * so the progress bar and the action states are reset either way.
	 */
	private void resetWorkflowState(WorkflowID workflowID) {
		WorkflowPanel panel = frame.getWorkflowPanel(workflowID);
		if (panel != null) {
			panel.setExecution(false);
		}
		frame.getStatusBar().stopProgressBar();
		state(true, false);
	}

	/**
	 * Run enablement is derived from the current tree selection by updateEnabledStatus, while the
	 * stop action takes the stop argument as given.
	 */
	public void state(boolean run, boolean stop) {
        runAction.updateEnabledStatus();
		stopAction.setEnabled(stop);
	}

	/**
	 * Should be called every time a canvas is created so it can be listened.
	 * @param canvas the canvas we want to listen
	 */
	public void addCanvas(Canvas canvas) {
		// A change in either the selection or the clipboard of this canvas makes the current
		// workspace update the selected panel. The update targets whichever panel is selected at
		// that moment, not necessarily the one owning this canvas.
		canvas.getSelection().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				frame.currentWorkspace().updatePanel(frame.selectedWorkflowPanel());
			}
		});
		canvas.getClipboard().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				frame.currentWorkspace().updatePanel(frame.selectedWorkflowPanel());
			}
		});
	}

    public NewAction newAction;
    /**
     * Ctrl+N with mnemonic N; the label is a fixed English string rather than an I18N key.
     */
    public class NewAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public NewAction() {
            super("New workflow",
                  Common.NEW_ICON_SMALL,
                  I18N.s("UI.actions.wf_new_tt"),
                  new Integer('N'),
                  KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
        }

        /**
         * The frame does all the work; the action only hands it the event.
         */
        public void actionPerformed(ActionEvent e) {
            frame.createWF(e);
        }
    }


    public OpenAction openAction;
    public class OpenAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public OpenAction() {
            super("Open workflow",
                  Common.OPEN_ICON_SMALL,
                  I18N.s("UI.actions.wf_open_tt"),
                  new Integer('O'),
                  KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            frame.openWorkflow(e);
        }
    }

    public CloseAction closeAction;
    /**
     * Ctrl+F4 with mnemonic F; the accelerator is installed because the localized name is
     * non-empty (see BasicAction).
     */
    public class CloseAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public CloseAction() {
            super(I18N.s("UI.actions.wf_close"),
                  Common.CLOSE_ICON_SMALL,
                  I18N.s("UI.actions.wf_close_tt"),
                  new Integer('F'),
                  KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            frame.closeWorkflow(e);
        }
    }

    public CloseAllAction closeAllAction;
    /**
     * Has no icon, mnemonic or accelerator, so only the name and tooltip are set.
     */
    public class CloseAllAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public CloseAllAction() {
            super(I18N.s("UI.actions.wf_close_all"),
                  null,
                  I18N.s("UI.actions.wf_close_all_tt"),
                  null,
                  null);
        }

        public void actionPerformed(ActionEvent e) {
            frame.closeAllWorkflows(e);
        }
    }

    public CloseOthersAction closeOthersAction;
    public class CloseOthersAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public CloseOthersAction() {
            super(I18N.s("UI.actions.wf_close_others"),
                  null,
                  I18N.s("UI.actions.wf_close_others_tt"),
                  null,
                  null);
        }

        public void actionPerformed(ActionEvent e) {
            frame.closeOtherWorkflows(e);
        }
    }

    public SaveAction saveAction;
    public class SaveAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public SaveAction() {
            super("Save workflow",
                  Common.SAVE_ICON_SMALL,
                  I18N.s("UI.actions.wf_save_tt"),
                  new Integer('S'),
                  KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent e) {
           // The selected panel's listeners are notified with false only when saveWorkflow reports
           // success, so a cancelled or failed save leaves them untouched.
           if (frame.saveWorkflow(e)) {
               frame.selectedWorkflowPanel().notifyListeners(false);
           }
        }
    }

    public SaveAsAction saveAsAction;
    /**
     * With a null name, BasicAction would not install an accelerator; none is passed anyway, so
     * only the icon, tooltip and mnemonic G apply.
     */
    public class SaveAsAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public SaveAsAction() {
            super(null,
                  Common.SAVE_AS_ICON_SMALL,
                  I18N.s("UI.actions.wf_save_as_tt"),
                  new Integer('G'),
                  null);
        }

        public void actionPerformed(ActionEvent e) {
            frame.saveWorkflowAs(e);
        }
    }

    public RenameWorkflowAction renameWorkflowAction;
    /**
     * Only the tooltip and mnemonic R are set; the frame's renameWorkflow does the work.
     */
    public class RenameWorkflowAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public RenameWorkflowAction() {
            super(null,
                  null,
                  I18N.s("UI.menu_items.wf_rename_tt"),
                  new Integer('R'),
                  null);
        }

        public void actionPerformed(ActionEvent e) {
           frame.renameWorkflow(e);
        }
    }

    public DeleteWorkflowAction deleteWorkflowAction;
    /**
     * The workflow, result and all-results delete actions share the delete icon and mnemonic D and
     * differ only in the tooltip and the frame method called.
     */
    public class DeleteWorkflowAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public DeleteWorkflowAction() {
            super(null,
                  Common.DELETE_ICON_SMALL,
                  I18N.s("UI.menu_items.wf_delete_tt"),
                  new Integer('D'),
                  null);
        }

        public void actionPerformed(ActionEvent e) {
            frame.deleteWorkflow(e);
        }
    }

    public DeleteResultAction deleteResultAction;
    public class DeleteResultAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public DeleteResultAction() {
            super(null,
                  Common.DELETE_ICON_SMALL,
                  I18N.s("UI.menu_items.result_delete_tt"),
                  new Integer('D'),
                  null);
        }

        public void actionPerformed(ActionEvent e) {
        	Result res;
        	// getLastSelectedPathComponent returns an Object. A ClassCastException means the
        	// selected tree node is not a Result, so a warning is logged and nothing is deleted. A
        	// null selection passes the cast and reaches deleteResult as null.
        	try {
        		res = (Result) frame.workflowsTree.getLastSelectedPathComponent();
        	} catch (ClassCastException exn) {
        		Log.log.warning("Should not happen: attempt to delete a result through DeleteResultAction but the current selection is not a result");
        		return;
        	}
        	frame.deleteResult(res);
        }
    }

    public DeleteAllResultsAction deleteAllResultsAction;
    public class DeleteAllResultsAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public DeleteAllResultsAction() {
            super(null,
                  Common.DELETE_ICON_SMALL,
                  I18N.s("UI.menu_items.all_results_delete_tt"),
                  new Integer('D'),
                  null);
        }

        public void actionPerformed(ActionEvent e) {
           frame.deleteAllResults(e);
        }
    }

    public RenameResultAction renameResultAction;
    public class RenameResultAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public RenameResultAction() {
            super(null,
                  null,
                  I18N.s("UI.menu_items.result_rename_tt"),
                  new Integer('R'),
                  null);
        }

        public void actionPerformed(ActionEvent e) {
            Result res;
        	// Uses the same cast guard as DeleteResultAction: a selection that is not a Result is
        	// logged and ignored, while null passes through to renameResult.
        	try {
        		res = (Result) frame.workflowsTree.getLastSelectedPathComponent();
        	} catch (ClassCastException exn) {
        		Log.log.warning("Should not happen: attempt to delete a result through RenameResultAction but the current selection is not a result");
        		return;
        	}
        	frame.renameResult(res);
        }
    }

    public ImportAction importAction;
    public class ImportAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public ImportAction() {
            super(null,
                  Common.IMPORT_ICON_SMALL,
                  I18N.s("UI.actions.wf_import_tt"),
                  new Integer('I'),
                  null);
        }

        public void actionPerformed(ActionEvent e) {
            frame.importWorkflow(e);
        }
    }

    public ImportAsNewAction importAsNewAction;
    public class ImportAsNewAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public ImportAsNewAction() {
            super(null,
                  Common.IMPORT_ICON_SMALL,
                  I18N.s("UI.actions.wf_import_as_new_tt"),
                  new Integer('I'),
                  null);
        }

        public void actionPerformed(ActionEvent e) {
            frame.importWorkflowAsNew(e);
        }
    }

    public ExportAction exportAction;
    public class ExportAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public ExportAction() {
            super(null,
                  null,
                  I18N.s("UI.actions.wf_export_tt"),
                  new Integer('E'),
                  null);
        }

        public void actionPerformed(ActionEvent e) {
            // The boolean is the only difference from ExportWithInfilesAction, which passes true
            // to the same frame method.
            frame.exportWorkflow(e, false);
        }
    }

    public ExportWithInfilesAction exportWithInfilesAction;
    public class ExportWithInfilesAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public ExportWithInfilesAction() {
            super(null,
                  null,
                  I18N.s("UI.actions.wf_export_with_infiles_tt"),
                  new Integer('O'),
                  null);
        }

        public void actionPerformed(ActionEvent e) {
            frame.exportWorkflow(e, true);
        }
    }
    public RunAction runAction;

    /**
     * Its constructor enables it, but the UIActions constructor disables it straight afterwards,
     * and from then on updateEnabledStatus decides.
     */
    public class RunAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public RunAction() {
            super("Run workflow",
                  Common.RUN_ICON_SMALL,
                  I18N.s("UI.menu_items.wf_execute_tt"),
                  new Integer('R'),
                  KeyStroke.getKeyStroke(KeyEvent.VK_F11, InputEvent.CTRL_MASK) );
            setEnabled(true);
        }

        /**
         * Recomputes enablement from the last selected node of the workflows tree. It is disabled
         * for no selection, the root or a Result, and follows isReadyForExecution for a Workflow.
         * The checks are separate ifs, so a node of any other type leaves the current state
         * unchanged. Example: a selected workflow that is not ready disables the action, and
         * reselecting it once ready enables it.
         */
        public void updateEnabledStatus() {

        	Object selected = frame.workflowsTree.getLastSelectedPathComponent();

            // Nothing, or only the root, is selected
        	if ( selected == null
			             || selected == frame.workflowsTree.getModel().getRoot())
            {
        		setEnabled(false);
        	}

        	// A workflow is selected
            if (selected instanceof Workflow)  {
            	Workflow wf = (Workflow)selected;
            	if ( wf.isReadyForExecution() ) {
            		setEnabled(true);
            	}
            	else {
            		setEnabled(false);
            	}
            }

            // A result is selected
            if (selected instanceof Result) {
            	setEnabled(false);
            }
        }

        /**
         * Runs the selected panel's controller; a non-null return is an error message shown in an
         * error dialog over that panel. When no panel is selected, the press is only logged at
         * FINER level.
         */
        public void actionPerformed(ActionEvent e) {
            WorkflowPanel panel = frame.selectedWorkflowPanel();
            if (panel == null) {
                Log.log.finer("BTN: Execute a workflow: pushed with no workflow?!!");
                return;
            }
            String error = panel.getCtrl().run();
            if (error != null) {
                new MessageDialog(panel, error, JOptionPane.ERROR_MESSAGE,
                                           I18N.s("UI.actions.execute_wf.error")).showDial();
            }
        }
    }

    public StopAction stopAction;
    /**
     * Disabled on creation; state(run, stop) is the method in this class that changes its enabled
     * flag.
     */
    public class StopAction extends BasicAction {
        private static final long serialVersionUID = 1L;
        public static final boolean ENABLED = false;

        public StopAction() {
            super("Stop workflow",
                  Common.STOP_ICON_SMALL,
                  I18N.s("UI.menu_items.wf_exec_stop_tt"),
                  new Integer('S'),
                  null);
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            WorkflowPanel panel = frame.selectedWorkflowPanel();
            if (panel != null) {
                panel.getCtrl().stop();
            }
        }
    }

    public CopyAction copyAction;
    /**
     * Ctrl+C with mnemonic C; the selected panel's canvas copies its selection through
     * exportToClipboard.
     */
    public class CopyAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public CopyAction() {
            super("Copy",
            	  Common.COPY_ICON_SMALL,
                  I18N.s("UI.menu_items.copy_tt"),
                  new Integer('C'),
                  KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            frame.selectedWorkflowPanel().getCanvas().exportToClipboard();
        }
    }

    public PasteAction pasteAction;
    public class PasteAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        /**
         * The accelerator is parsed from the text "control V", which gives the same stroke as
         * Ctrl+V built from key codes; the mnemonic is L.
         */
        public PasteAction() {
            super("Paste",
            	  Common.PASTE_ICON_SMALL,
                  I18N.s("UI.menu_items.paste_tt"),
                  new Integer('L'),
                  KeyStroke.getKeyStroke("control V"));
        }

        public void actionPerformed(ActionEvent e) {
           frame.importFromClipboard(e);
        }
    }

    public DeleteAction deleteAction;
    public class DeleteAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        /**
         * Bound to the Delete key with no modifier (mask 0); it removes the current selection of
         * the selected panel's canvas.
         */
        public DeleteAction() {
            super("Delete",
                  Common.DELETE_ICON_SMALL,
                  I18N.s("UI.menu_items.delete_tt"),
                  new Integer('S'),
                  KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        }

        public void actionPerformed(ActionEvent e) {
            frame.selectedWorkflowPanel().getCanvas().removeSelection();
        }
    }


    public PropertiesAction propertiesAction;
    public class PropertiesAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public PropertiesAction() {
            // The name is null, so BasicAction does not install the Ctrl+P key stroke passed here;
            // only the icon, tooltip and mnemonic apply.
            super(null,
            	  Common.PROPERTIES_ICON_SMALL,
                  I18N.s("UI.menu_items.properties_tt"),
                  new Integer('P'),
                  KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            frame.selectedWorkflowPanel().getCanvas().showFocusedEntityProperties();
        }
    }


    public RenameAction renameAction;
    public class RenameAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public RenameAction() {
            // Renames the focused data source on the selected panel's canvas; only the tooltip and
            // mnemonic N are set.
            super(null,
                  null,
                  I18N.s("UI.menu_items.edit_rename_tt"),
                  new Integer('N'),
                  null);
        }

        public void actionPerformed(ActionEvent e) {
            if (frame.selectedWorkflowPanel() == null) {
                return;
            }
            frame.selectedWorkflowPanel().getCanvas().renameFocusedDataSource();
        }
    }

    public DisplayFileAction displayFileAction;
    public class DisplayFileAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public DisplayFileAction() {
            super(I18N.s("UI.menu_items.display_file_action"), null,
                  I18N.s("UI.menu_items.display_file_action_tt"),
                  null,
                  null);
        }

        public void actionPerformed(ActionEvent e) {
            if (frame.selectedWorkflowPanel() == null) {
                return;
            }
            frame.selectedWorkflowPanel().getCanvas().showSourceFile();
        }
    }



    /**
     * The constructor does not create this one; each instance binds one viewer to one file name,
     * and invoking it passes that name to the viewer's execute.
     */
    public class OpenViewerAction extends BasicAction {
        private static final long serialVersionUID = 1L;
        private FileViewer viewer;
        private String filename;

        public OpenViewerAction(FileViewer viewer, String filename) {
            super(null, null, null, null, null);
            this.viewer = viewer;
            this.filename = filename;
        }

        public void actionPerformed(ActionEvent e) {
            this.viewer.execute(this.filename);
        }
    }


    /**
     * Static, so it needs no UIActions instance and shows its dialog over FrameUI.FRAME_UI rather
     * than the frame field. The label key is built from the language code, e.g. lang "fr" reads
     * UI.menu_items.language.fr.
     */
    public static class ChangeLanguageAction extends BasicAction {
        private static final long serialVersionUID = -4183173668886847220L;
        final String lang;
        public ChangeLanguageAction(String lang) {
            super(I18N.s("UI.menu_items.language." + lang), null, null, null, null);
            this.lang = lang;
        }

        public void actionPerformed(ActionEvent e) {
            // The choice is stored under the client preferences first, and the dialog strings are
            // looked up only after the locale has been reset.
            PraxisPreferences.put("client", "language", this.lang);
            Configuration.resetLocale(this.lang);
            new MessageDialog(FrameUI.FRAME_UI, I18N.s("UI.dialog.change_language"),
                              JOptionPane.INFORMATION_MESSAGE, I18N.s("UI.dialog.change_language_title")).showDial();
        }
    }

    public AntiAliasingAction antiAliasingAction;
    public class AntiAliasingAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public AntiAliasingAction() {
            super(I18N.s("UI.menu_items.anti_aliasing"),
                  null, I18N.s("UI.menu_items.anti_aliasing_tt"), null, null);
        }


        /**
         * Flips the stored flag by reading the current display/antiAliasing value and writing its
         * negation, then repaints so the frame is redrawn with the new setting.
         */
        public void actionPerformed(ActionEvent e) {
            PraxisPreferences.putBoolean("display", "antiAliasing",
                    !PraxisPreferences.getBoolean("display", "antiAliasing"));
            frame.repaint();
        }
    }

    public ShowGridAction showGridAction;
    public class ShowGridAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public ShowGridAction() {
            super(I18N.s("UI.menu_items.show_grid"),
                  null, I18N.s("UI.menu_items.show_grid_tt"), null, null);
        }
        public void actionPerformed(ActionEvent e) {
            // Same read-negate-write toggle as anti-aliasing, on display/showGrid, followed by a
            // repaint.
            PraxisPreferences.putBoolean("display", "showGrid",
                    !PraxisPreferences.getBoolean("display", "showGrid"));
            frame.repaint();
        }
    }

    public SnapToGridAction snapToGridAction;
    public class SnapToGridAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public SnapToGridAction() {
            super(I18N.s("UI.menu_items.snap_to_grid"),
                  null, I18N.s("UI.menu_items.snap_to_grid_tt"), null, null);
        }
        /**
         * Flips display/snapToGrid the same way, but nothing is repainted here.
         */
        public void actionPerformed(ActionEvent e) {
            PraxisPreferences.putBoolean("display", "snapToGrid",
                    !PraxisPreferences.getBoolean("display", "snapToGrid"));
        }
    }

    public GridSizeAction smallGridAction;
    public GridSizeAction mediumGridAction;
    public GridSizeAction largeGridAction;

    /**
     * The size string given to the constructor is written to display/gridSize before the static
     * Canvas.updateGridSize call, and the frame is repainted last.
     */
    public class GridSizeAction extends BasicAction {
        private static final long serialVersionUID = 1L;
        private String size;
        public GridSizeAction(String sz) {
            super(null, null, null, null, null);
            size = sz;
        }
        public void actionPerformed(ActionEvent e) {
            PraxisPreferences.put("display", "gridSize", this.size);
            Canvas.updateGridSize();
            frame.repaint();
        }
    }

    public ArrowStyleAction orthoArrowStyleAction;
    public ArrowStyleAction simpleArrowStyleAction;

    public class ArrowStyleAction extends BasicAction {
        private static final long serialVersionUID = 1L;
        private String arrowStyle;
        public ArrowStyleAction(String style) {
            super(null, null, null, null, null);
            this.arrowStyle = style;
            if (style.equals("orthogonal")) {
                 putValue(SMALL_ICON, Common.ORTH_ARROW_ICON);
            }
            else {
                 putValue(SMALL_ICON, Common.SIMPLE_ARROW_ICON);
            }
        }
        public void actionPerformed(ActionEvent e) {
            // Writes the style given at construction, "orthogonal" or "simple" for the two fields,
            // then repaints the frame.
            PraxisPreferences.put("display", "arrowStyle", this.arrowStyle);
            frame.repaint();
        }
    }


    public SaveAsImageAction saveAsImageAction;
    public class SaveAsImageAction extends BasicAction {
        private static final long serialVersionUID = 1L;

        public SaveAsImageAction() {
            super(I18N.s("UI.menu_items.save_as_image"), Common.SAVE_AS_IMAGE_ICON_SMALL,
                  I18N.s("UI.menu_items.save_as_image_tt"), null,
                  null);
        }

        /**
         * Saves the selected panel's canvas as an image through the canvas's own saveImage.
         */
        public void actionPerformed(ActionEvent e) {
            if (frame.selectedWorkflowPanel() == null) {
                return;
            }
            frame.selectedWorkflowPanel().getCanvas().saveImage();
        }
    }


    public ZoomInAction zoomInAction;
    public class ZoomInAction extends BasicAction {
        private static final long serialVersionUID = 2481337631046895431L;

        public ZoomInAction() {
            // The accelerator is the plus key with Ctrl held down.
            super(I18N.s("UI.actions.zoom_in"), Common.ZOOM_IN_ICON,
                  I18N.s("UI.actions.zoom_in_tt"), null,
                  KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, InputEvent.CTRL_DOWN_MASK));
        }
        /**
         * The scale is static on Canvas, so it is shared by every canvas, and each press adds 0.1
         * (e.g. 1.0 becomes 1.1). With no panel open nothing changes. When getCanvas returns null
         * the scale still changes but nothing is resized. Otherwise updateSize is called before
         * repaint.
         */
        public void actionPerformed(ActionEvent e) {
            if (frame.selectedWorkflowPanel() == null) {
                return;
            }
            Canvas.setScale(Canvas.getScale()+0.1);
            Canvas canvas = frame.selectedWorkflowPanel().getCanvas();
            if (canvas == null) {
                return;
            }
            canvas.updateSize();
            canvas.repaint();
        }

    }

    public ZoomOriginalAction zoomOriginalAction;
    public class ZoomOriginalAction extends BasicAction {
        private static final long serialVersionUID = 3657707500122945993L;

        public ZoomOriginalAction() {
            super(I18N.s("UI.actions.zoom_original"), Common.ZOOM_ORIGINAL_ICON,
            		I18N.s("UI.actions.zoom_original_tt"), null,
                  KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK));
        }

        /**
         * Sets the shared scale back to exactly 1, whatever number of 0.1 steps came before, then
         * resizes and repaints the selected canvas.
         */
        public void actionPerformed(ActionEvent e) {
            if (frame.selectedWorkflowPanel() == null) {
                return;
            }
            Canvas.setScale(1d);
            Canvas canvas = frame.selectedWorkflowPanel().getCanvas();
            if (canvas == null) {
                return;
            }
            canvas.updateSize();
            canvas.repaint();
        }
    }

    public ZoomOutAction zoomOutAction;
    public class ZoomOutAction extends BasicAction {
        private static final long serialVersionUID = -9136808443862876230L;

        public ZoomOutAction() {
            super(I18N.s("UI.actions.zoom_out"), Common.ZOOM_OUT_ICON,
            		I18N.s("UI.actions.zoom_out_tt"), null,
                    KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK));
        }
        public void actionPerformed(ActionEvent e) {
            // Subtracts 0.1 from the shared scale, e.g. 1.0 becomes 0.9, before resizing and
            // repainting the selected canvas as zoom in does.
            if (frame.selectedWorkflowPanel() == null) {
                return;
            }
            Canvas.setScale(Canvas.getScale()-0.1);
            Canvas canvas = frame.selectedWorkflowPanel().getCanvas();
            if (canvas == null) {
                return;
            }
            canvas.updateSize();
            canvas.repaint();
        }

    }

    /**
     * Common base: AbstractAction sets the name and icon, the tooltip and mnemonic are then
     * stored, and an accelerator is installed only when both a key stroke and a non-empty name are
     * given. For example, CloseAction, which has a localized name, gets Ctrl+F4, while
     * PropertiesAction, whose name is null, gets no accelerator.
     */
    public static abstract class BasicAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public BasicAction(String name, ImageIcon icon, String shortDesc,
                           Integer keyCode, KeyStroke key)
        {
            super(name, icon);
            this.putValue(SHORT_DESCRIPTION, shortDesc);
            // A null or empty name blocks the accelerator even when a key stroke is passed.
            if (key != null && name != null && ! "".equals(name)) {
                this.putValue(ACCELERATOR_KEY, key);
            }
            // A null keyCode leaves the action with no mnemonic, since AbstractAction.putValue
            // removes a key given a null value.
            this.putValue(MNEMONIC_KEY, keyCode);
        }

        public abstract void actionPerformed(ActionEvent e);
    }
}
