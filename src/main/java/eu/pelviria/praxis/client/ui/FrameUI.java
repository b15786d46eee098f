/*
 * Builds the main window and routes each menu and tool bar command to the local storage, then
 * redraws the workflow tree. The constructor makes the storage first, then the actions, the
 * workspace and the tree, because the tree model reads the storage on every query.
 * registerConnection links server events to the storage and the actions, and links each stored
 * result to a tree refresh on the Swing thread. Commands change the storage, then call
 * refreshTree, which tells the tree to reload from the root and selects the affected workflow or
 * result again.
 */
package eu.pelviria.praxis.client.ui;

import eu.pelviria.praxis.client.Client;
import eu.pelviria.praxis.client.StorageManager;
import eu.pelviria.praxis.client.ui.dialog.MessageDialog;
import eu.pelviria.praxis.client.ui.results.viewers.FileViewer;
import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.FileResources;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.PraxisPreferences;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The main window: the stored workflows and their results in a tree, the open workflows in tabs,
 * the files of the selected result below them, the menus, the tool bar and the status bar.
 */
public class FrameUI extends JFrame {
	private static final long serialVersionUID = 1L;

	/** The main window, once it is built. */
	public static FrameUI FRAME_UI;

	/**
	 * Shows a progress bar while a workflow runs.
	 */
	public static class StatusBar extends JPanel {
		private static final long serialVersionUID = 1L;
		private final JLabel label = new JLabel(" ");
		private final JProgressBar progressBar = new JProgressBar();

		public StatusBar() {
			super(new BorderLayout());
			add(label);
			add(progressBar, BorderLayout.EAST);
			// The bar stays hidden until startProgressBar, so isRunning is false at first.
			progressBar.setVisible(false);
		}

		public void startProgressBar() {
			label.setText(I18N.s("FrameUI.running"));
			// Indeterminate mode animates without a value, so nothing has to update the bar while
			// a run lasts.
			progressBar.setIndeterminate(true);
			progressBar.setVisible(true);
		}

		public void stopProgressBar() {
			label.setText(" ");
			progressBar.setIndeterminate(false);
			progressBar.setVisible(false);
		}

		/** @return <code>true</code> while the progress bar runs */
		public boolean isRunning() {
			// Visibility is the running flag: it stays true from startProgressBar until
			// stopProgressBar hides the bar.
			return progressBar.isVisible();
		}
	}

	/**
	 * The stored workflows under the root, the results of a workflow under it.
	 */
	private class WorkflowsTreeModel implements TreeModel {
		/**
		 * The JTree registers itself here; refreshTree fires its structure changes to these
		 * listeners.
		 */
		private final List<TreeModelListener> listeners = new ArrayList<>();

		/**
		 * Builds the child list again on every call, so the tree always shows what the storage
		 * holds at the moment it asks.
		 */
		private List<?> children(Object parent) {
			if (parent instanceof Workflow) {
				// Storage returns a new empty list for a workflow it does not know, so an unknown
				// workflow shows no children.
				return storage.getResults(((Workflow) parent).getID());
			}
			// ROOT is compared by reference, so only this exact string instance counts as the
			// root. Workflows come back sorted by name, because the storage keeps them in a
			// TreeMap.
			return parent == ROOT ? storage.getWorkflows() : new ArrayList<>();
		}

		public Object getRoot() {
			return ROOT;
		}

		/**
		 * The index refers to a freshly built list, so it stays valid only while the storage has
		 * not changed since the last tree event.
		 */
		public Object getChild(Object parent, int index) {
			return children(parent).get(index);
		}

		public int getChildCount(Object parent) {
			return children(parent).size();
		}

		/**
		 * Only results are leaves, so a workflow with no results still shows as a folder.
		 */
		public boolean isLeaf(Object node) {
			return node instanceof Result;
		}

		/**
		 * The tree is not editable, so there is no new value to apply.
		 */
		public void valueForPathChanged(TreePath path, Object newValue) {
		}

		/**
		 * Returns -1 when the child is no longer in the storage's list.
		 */
		public int getIndexOfChild(Object parent, Object child) {
			return children(parent).indexOf(child);
		}

		public void addTreeModelListener(TreeModelListener l) {
			listeners.add(l);
		}

		public void removeTreeModelListener(TreeModelListener l) {
			listeners.remove(l);
		}
	}

	private final String ROOT = I18N.s("FrameUI.workflows");
	/** The local storage of the workflows and results. */
	public final StorageManager storage;
	/** The actions of the menus and the tool bar. */
	public final UIActions actions;
	public final JTree workflowsTree;
	public final JSplitPane globalSplitPane;
	public final JSplitPane workspaceSplitPane;
	/**
	 * The model reads storage only when the tree queries it, so building it before the constructor
	 * sets storage does no harm.
	 */
	private final WorkflowsTreeModel model = new WorkflowsTreeModel();
	private final Workspace workspace;
	private final JList<String> resultFiles = new JList<>();
	private final JToolBar toolBar = new JToolBar();
	private final StatusBar statusBar = new StatusBar();
	private final JFileChooser chooser = new JFileChooser();

	public FrameUI() {
		super(I18N.s("FrameUI.title"));
		FRAME_UI = this;
		// A relative folder is placed under the user's home: for example, "data" becomes
		// <home>/data.
		File folder = new File(Configuration.get("client.storage"));
		storage = new StorageManager(folder.isAbsolute() ? folder : new File(System.getProperty("user.home"),
				folder.getPath()));
		actions = new UIActions(this);
		workspace = new Workspace(this);
		// The tree is built after storage is set, because the JTree asks the model for the root
		// and its children straight away.
		workflowsTree = new JTree(model);
		// Each selection change lists the selected result's files and updates whether the run
		// action is enabled.
		workflowsTree.addTreeSelectionListener(e -> treeSelected());
		resultFiles.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click opens the clicked file of the selected result in a viewer.
				if (e.getClickCount() == 2) {
					openResultFile(resultFiles.getSelectedValue());
				}
			}
		});
		// The configured extension starts with a dot, because chooseArchive appends it straight to
		// a file name. substring(1) drops the dot for the filter: ".arc" gives "arc".
		chooser.setFileFilter(new FileNameExtensionFilter(Configuration.get("client.archive.extension"),
				Configuration.get("client.archive.extension").substring(1)));
		try (InputStream in = FileResources.inputStreamForResource(Configuration.get("praxis.img.icon106"))) {
			setIconImage(ImageIO.read(in));
		} catch (Exception e) {
			Log.log.log(Level.WARNING, "Cannot read the icon", e);
		}

		// The tree goes on the left; on the right, the workflow tabs sit above the list of the
		// selected result's files.
		workspaceSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, workspace, new JScrollPane(resultFiles));
		globalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(workflowsTree),
				workspaceSplitPane);
		add(toolBar, BorderLayout.NORTH);
		add(globalSplitPane);
		add(statusBar, BorderLayout.SOUTH);
		buildMenus();

		// With closing disabled, the close button goes through quit, which can still be cancelled
		// at a save prompt.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});
	}

	private void buildMenus() {
		UIActions a = actions;
		// Pairs each action with the suffix of the localized name that goes into its NAME: the key
		// is "UI.menu_items." followed by the suffix.
		Object[][] names = { { a.saveAsAction, "wf_save_as" }, { a.renameWorkflowAction, "wf_rename" },
				{ a.deleteWorkflowAction, "wf_delete" }, { a.deleteResultAction, "result_delete" },
				{ a.deleteAllResultsAction, "all_results_delete" }, { a.renameResultAction, "result_rename" },
				{ a.importAction, "wf_import" }, { a.importAsNewAction, "wf_import_as_new" },
				{ a.exportAction, "wf_export" }, { a.exportWithInfilesAction, "wf_export_with_infiles" },
				{ a.propertiesAction, "properties" }, { a.renameAction, "edit_rename" },
				{ a.smallGridAction, "grid_small" }, { a.mediumGridAction, "grid_medium" },
				{ a.largeGridAction, "grid_large" }, { a.orthoArrowStyleAction, "arrow_orthogonal" },
				{ a.simpleArrowStyleAction, "arrow_simple" } };
		for (Object[] n : names) {
			((Action) n[0]).putValue(Action.NAME, I18N.s("UI.menu_items." + n[1]));
		}
		// Both bars are shown at start, so their boxes begin checked.
		JCheckBoxMenuItem showToolBar = new JCheckBoxMenuItem(I18N.s("UI.menu_items.tool_bar"), true);
		showToolBar.addActionListener(e -> a.setToolBar(showToolBar.isSelected()));
		JCheckBoxMenuItem showStatusBar = new JCheckBoxMenuItem(I18N.s("UI.menu_items.status_bar"), true);
		showStatusBar.addActionListener(e -> a.setStatusBar(showStatusBar.isSelected()));
		// The stored preferences choose the initial radio items. Any arrow style other than
		// "orthogonal" selects the simple arrow, and a grid size other than small, medium or large
		// leaves no grid item selected.
		String grid = PraxisPreferences.get("display", "gridSize");
		boolean orthogonal = "orthogonal".equals(PraxisPreferences.get("display", "arrowStyle"));
		ButtonGroup grids = new ButtonGroup(), arrows = new ButtonGroup();

		JMenuBar bar = new JMenuBar();
		bar.add(menu("UI.menu.file", a.newAction, a.openAction, a.closeAction, a.closeAllAction,
				a.closeOthersAction, null, a.saveAction, a.saveAsAction, a.renameWorkflowAction,
				a.deleteWorkflowAction, null, a.importAction, a.importAsNewAction, a.exportAction,
				a.exportWithInfilesAction, null, a.renameResultAction, a.deleteResultAction,
				a.deleteAllResultsAction));
		bar.add(menu("UI.menu.edit", a.copyAction, a.pasteAction, a.deleteAction, null, a.propertiesAction,
				a.renameAction, a.displayFileAction));
		bar.add(menu("UI.menu.view", showToolBar, showStatusBar, null, a.zoomInAction, a.zoomOriginalAction,
				a.zoomOutAction, null, check(new JCheckBoxMenuItem(a.antiAliasingAction), "antiAliasing"),
				check(new JCheckBoxMenuItem(a.showGridAction), "showGrid"),
				check(new JCheckBoxMenuItem(a.snapToGridAction), "snapToGrid"), null,
				radio(grids, a.smallGridAction, "small".equals(grid)),
				radio(grids, a.mediumGridAction, "medium".equals(grid)),
				radio(grids, a.largeGridAction, "large".equals(grid)), null,
				radio(arrows, a.orthoArrowStyleAction, orthogonal),
				radio(arrows, a.simpleArrowStyleAction, !orthogonal), null, a.saveAsImageAction));
		bar.add(menu("UI.menu.language", new UIActions.ChangeLanguageAction("en"),
				new UIActions.ChangeLanguageAction("fr")));
		bar.add(menu("UI.menu.run", a.runAction, a.stopAction));
		setJMenuBar(bar);

		// Null means a separator, as in menu().
		for (Action action : new Action[] { a.newAction, a.openAction, a.saveAction, a.closeAction, null,
				a.copyAction, a.pasteAction, a.deleteAction, a.propertiesAction, null, a.zoomInAction,
				a.zoomOriginalAction, a.zoomOutAction, null, a.runAction, a.stopAction }) {
			if (action == null) {
				toolBar.addSeparator();
			} else {
				toolBar.add(action);
			}
		}
	}

	/**
	 * Null items become separators and actions become menu items. Anything else must already be a
	 * JMenuItem, or the cast throws ClassCastException.
	 */
	private static JMenu menu(String key, Object... items) {
		JMenu menu = new JMenu(I18N.s(key));
		for (Object item : items) {
			if (item == null) {
				menu.addSeparator();
			} else if (item instanceof Action) {
				menu.add((Action) item);
			} else {
				menu.add((JMenuItem) item);
			}
		}
		return menu;
	}

	/**
	 * The box's initial state comes from the "display" preference of that name.
	 */
	private static JMenuItem check(JCheckBoxMenuItem item, String preference) {
		item.setSelected(PraxisPreferences.getBoolean("display", preference));
		return item;
	}

	private static JMenuItem radio(ButtonGroup group, Action action, boolean selected) {
		AbstractButton item = new JRadioButtonMenuItem(action);
		// The group keeps at most one item of each group selected.
		group.add(item);
		item.setSelected(selected);
		return (JMenuItem) item;
	}

	/**
	 * Let the actions follow the server's events and the storage.
	 */
	public void registerConnection() {
		// The client's list calls its listeners in the order they were added, so the storage
		// records a result before the actions hear of the same event.
		Client.uiClient.addListener(storage);
		Client.uiClient.addListener(actions);
		storage.addListener(actions);
		storage.addListener(new StorageManager.StorageListenerAdapter() {
			@Override
			public void resultModified(WorkflowID workflowID, Result result) {
				// The storage calls this from whatever thread stored the result, which for server
				// events is the RMI callback thread. invokeLater moves the tree work to the Swing
				// thread and selects the result's workflow.
				SwingUtilities.invokeLater(() -> refreshTree(storage.getWorkflow(workflowID.name())));
			}
		});
	}

	/**
	 * Ask a login and a password until the server accepts them.
	 * 
	 * @return <code>false</code> when the user cancels
	 */
	public boolean openSession() {
		// The login field starts with the last login accepted; the same fields are shown again
		// after each refusal, so the user's input stays in them.
		JTextField login = new JTextField(PraxisPreferences.get("client", "login"));
		JPasswordField password = new JPasswordField();
		Object[] fields = { I18N.s("FrameUI.login"), login, I18N.s("FrameUI.password"), password };
		while (JOptionPane.showConfirmDialog(this, fields, I18N.s("FrameUI.login_title"),
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			// Only the login is trimmed; the password is used as typed.
			String l = login.getText().trim(), p = new String(password.getPassword());
			// An empty login or password is refused here without contacting the server.
			if (l.isEmpty() || p.isEmpty()) {
				error(I18N.s("FrameUI.login_empty"));
				continue;
			}
			try {
				UI.connect(Utile.serverForString(Configuration.get("client")), l, p);
				PraxisPreferences.put("client", "login", l);
				return true;
			} catch (IllegalArgumentException | IOException e) {
				Log.log.log(Level.INFO, "Login refused", e);
				error(I18N.s("FrameUI.login_refused", e.getMessage()));
			}
		}
		return false;
	}

	public Workspace currentWorkspace() {
		return workspace;
	}

	/** @return the panel of the selected tab, or null */
	public WorkflowPanel selectedWorkflowPanel() {
		// Null when no tab is open.
		return (WorkflowPanel) workspace.getSelectedComponent();
	}

	/** @return the panel of an open workflow, or null */
	public WorkflowPanel getWorkflowPanel(WorkflowID id) {
		return workspace.panel(id);
	}

	public JToolBar getToolBar() {
		return toolBar;
	}

	public StatusBar getStatusBar() {
		return statusBar;
	}

	/* the tab selected: select its workflow in the tree */
	void showSelected() {
		WorkflowPanel panel = selectedWorkflowPanel();
		if (panel != null) {
			// The path is ROOT followed by the tab's workflow, matching the shape the model gives.
			workflowsTree.setSelectionPath(new TreePath(new Object[] { ROOT, panel.getWorkflow() }));
		}
		workspace.updatePanel(panel);
	}

	private void treeSelected() {
		Object selected = workflowsTree.getLastSelectedPathComponent();
		List<String> files = new ArrayList<>();
		// A deleted result has no zip file, so it shows an empty list. A zip that cannot be read
		// is logged and also shows an empty list.
		if (selected instanceof Result && ((Result) selected).zipFile() != null) {
			try (ZipFile zip = new ZipFile(((Result) selected).zipFile())) {
				zip.stream().forEach(e -> files.add(e.getName()));
			} catch (IOException e) {
				Log.log.log(Level.WARNING, "Cannot read the result " + selected, e);
			}
		}
		resultFiles.setListData(files.toArray(new String[0]));
		actions.runAction.updateEnabledStatus();
	}

	/* show a file of the selected result in the viewer */
	void openResultFile(String name) {
		// Only called from the file list, which holds entries only while a result is selected.
		Result result = (Result) workflowsTree.getLastSelectedPathComponent();
		try (ZipFile zip = new ZipFile(result.zipFile())) {
			// Each opening gets a new temporary folder, so files of the same name from different
			// results do not overwrite each other.
			File f = new File(Files.createTempDirectory("praxis").toFile(), name);
			Files.copy(zip.getInputStream(new ZipEntry(name)), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			f.deleteOnExit();
			// deleteOnExit deletes in the reverse order of registration, so the file goes before
			// its folder, which must be empty to be deleted.
			f.getParentFile().deleteOnExit();
			actions.new OpenViewerAction(new FileViewer(), f.getPath()).actionPerformed(null);
		} catch (IOException e) {
			error(I18N.s("UI.dialog.cannot_read", name, e.getMessage()));
		}
	}

	/* show the stored workflows and results again, and select one */
	private void refreshTree(Object select) {
		// Fires on a copy of the list, so a listener that adds or removes listeners does not
		// disturb the loop.
		for (TreeModelListener l : new ArrayList<>(model.listeners)) {
			l.treeStructureChanged(new TreeModelEvent(this, new Object[] { ROOT }));
		}
		for (WorkflowPanel p : workspace.panels()) {
			workspace.updatePanel(p);
		}
		// A result's path needs its workflow in the middle, which is looked up by the name in the
		// result's workflow ID. A null select leaves the selection as the tree keeps it after the
		// reload.
		if (select instanceof Result) {
			Workflow wf = storage.getWorkflow(((Result) select).workflowID().name());
			workflowsTree.setSelectionPath(new TreePath(new Object[] { ROOT, wf, select }));
		} else if (select != null) {
			workflowsTree.setSelectionPath(new TreePath(new Object[] { ROOT, select }));
		}
	}

	/* the workflow selected in the tree, or else the one of the selected tab */
	private Workflow selectedWorkflow() {
		// The tree's selection comes first: a selected result stands for its workflow. With
		// nothing suitable selected there, the workflow of the current tab is used.
		Object selected = workflowsTree.getLastSelectedPathComponent();
		if (selected instanceof Result) {
			return storage.getWorkflow(((Result) selected).workflowID().name());
		}
		if (selected instanceof Workflow) {
			return (Workflow) selected;
		}
		WorkflowPanel panel = selectedWorkflowPanel();
		return panel == null ? null : panel.getWorkflow();
	}

	private void error(String message) {
		new MessageDialog(this, message, JOptionPane.ERROR_MESSAGE, I18N.s("UI.dialog.error_title")).showDial();
	}

	private void failed(Exception e) {
		Log.log.log(Level.WARNING, "Storage failure", e);
		error(I18N.s("FrameUI.storage_failure", e.getMessage()));
	}

	private boolean confirm(String message) {
		// Only Yes returns true; closing the dialog counts as No.
		return JOptionPane.showConfirmDialog(this, message, I18N.s("FrameUI.confirm_title"),
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/**
	 * Ask a name for a workflow until it is neither empty nor taken.
	 * 
	 * @return the name, or null when the user cancels
	 */
	private String askName(String initial) {
		// Asks again until the name, once trimmed, is not empty and no stored workflow has exactly
		// that name. Cancel returns null.
		while (true) {
			String name = JOptionPane.showInputDialog(this, I18N.s("FrameUI.workflow_name"), initial);
			if (name == null) {
				return null;
			}
			name = name.trim();
			if (name.isEmpty()) {
				error(I18N.s("FrameUI.name_empty"));
			} else if (storage.getWorkflow(name) != null) {
				error(I18N.s("FrameUI.name_taken", name));
			} else {
				return name;
			}
		}
	}

	/* an archive to read, or to write when save is true; null when cancelled */
	private File chooseArchive(boolean save) {
		// One chooser is kept, so it opens again in the folder used last.
		if ((save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this)) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File f = chooser.getSelectedFile();
		String ext = Configuration.get("client.archive.extension");
		// Only a saved archive gets the extension added when missing: with ".arc", "wf" becomes
		// "wf.arc".
		return save && !f.getName().endsWith(ext) ? new File(f.getPath() + ext) : f;
	}

	private void open(Workflow wf) {
		// Selects the workflow in the tree before its tab opens.
		refreshTree(wf);
		workspace.open(wf);
	}

	/** Store a new workflow and open it. */
	public void createWF(ActionEvent e) {
		String name = askName("");
		if (name != null) {
			try {
				open(storage.create(name));
			} catch (IOException ex) {
				failed(ex);
			}
		}
	}

	/** Open a stored workflow that the user chooses. */
	public void openWorkflow(ActionEvent e) {
		// Offers the stored workflows, with the selected one preselected; the dialog returns the
		// chosen workflow, or null when cancelled.
		Object wf = JOptionPane.showInputDialog(this, I18N.s("FrameUI.open"), I18N.s("FrameUI.open_title"),
				JOptionPane.QUESTION_MESSAGE, null, storage.getWorkflows().toArray(), selectedWorkflow());
		if (wf != null) {
			open((Workflow) wf);
		}
	}

	/**
	 * Close a panel, asking whether to save it when modified; the changes not saved are dropped.
	 * 
	 * @return <code>false</code> when the user cancels
	 */
	private boolean close(WorkflowPanel panel) {
		Workflow wf = panel.getWorkflow();
		// An unmodified panel closes without a prompt.
		if (panel.isModified()) {
			int answer = JOptionPane.showConfirmDialog(this, I18N.s("FrameUI.save_changes", wf),
					I18N.s("FrameUI.confirm_title"), JOptionPane.YES_NO_CANCEL_OPTION);
			try {
				if (answer == JOptionPane.YES_OPTION) {
					storage.save(wf);
				} else if (answer == JOptionPane.NO_OPTION) {
					// Reverting replaces the workflow in the storage with the saved copy, so wf
					// now points to that copy for the tree selection below.
					wf = storage.revert(wf);
				} else {
					// Cancel, or closing the dialog, keeps the tab open.
					return false;
				}
			} catch (IOException | ClassNotFoundException ex) {
				failed(ex);
				// If saving or reverting fails, the panel stays open with its changes.
				return false;
			}
		}
		workspace.remove(panel);
		refreshTree(wf);
		return true;
	}

	public void closeWorkflow(ActionEvent e) {
		close(selectedWorkflowPanel());
	}

	public void closeAllWorkflows(ActionEvent e) {
		for (WorkflowPanel p : workspace.panels()) {
			// Stops at the first cancelled close, leaving the rest open.
			if (!close(p)) {
				return;
			}
		}
	}

	public void closeOtherWorkflows(ActionEvent e) {
		for (WorkflowPanel p : workspace.panels()) {
			// The selected panel is looked up again at each step and kept open.
			if (p != selectedWorkflowPanel() && !close(p)) {
				return;
			}
		}
	}

	/**
	 * @return <code>true</code> once the workflow of the selected tab is stored
	 */
	public boolean saveWorkflow(ActionEvent e) {
		try {
			storage.save(selectedWorkflowPanel().getWorkflow());
			return true;
		} catch (IOException ex) {
			failed(ex);
			return false;
		}
	}

	/**
	 * Store the workflow of the selected tab under another name, and show that one in the tab;
	 * the first one stays as it was saved last.
	 */
	public void saveWorkflowAs(ActionEvent e) {
		WorkflowPanel panel = selectedWorkflowPanel();
		String name = askName(panel.getWorkflow().toString());
		if (name == null) {
			return;
		}
		try {
			File archive = File.createTempFile("praxis", Configuration.get("client.archive.extension"));
			storage.exportWorkflow(panel.getWorkflow(), archive, false);
			Workflow copy = storage.importWorkflow(archive, name);
			Files.delete(archive.toPath());
			storage.revert(panel.getWorkflow());
			workspace.remove(panel);
			open(copy);
		} catch (IOException | ClassNotFoundException ex) {
			failed(ex);
		}
	}

	public void renameWorkflow(ActionEvent e) {
		Workflow wf = selectedWorkflow();
		String name = wf == null ? null : askName(wf.toString());
		if (name != null) {
			try {
				// rename changes this workflow's ID in place, so refreshTree below selects the
				// same object under its new name.
				storage.rename(wf, name);
			} catch (IOException ex) {
				failed(ex);
			}
			refreshTree(wf);
		}
	}

	public void deleteWorkflow(ActionEvent e) {
		Workflow wf = selectedWorkflow();
		if (wf != null && confirm(I18N.s("FrameUI.delete_workflow", wf))) {
			// The open tab is closed without a save prompt, since the workflow is about to be
			// deleted.
			WorkflowPanel panel = workspace.panel(wf.getID());
			if (panel != null) {
				workspace.remove(panel);
			}
			try {
				storage.delete(wf);
			} catch (IOException ex) {
				failed(ex);
			}
			// Nothing is selected again after the reload, since the workflow is gone.
			refreshTree(null);
		}
	}

	/** Delete a result, once the user confirms. */
	public void deleteResult(Result r) {
		if (r != null && confirm(I18N.s("FrameUI.delete_result", r))) {
			try {
				storage.deleteResult(r);
			} catch (IOException ex) {
				failed(ex);
			}
			refreshTree(storage.getWorkflow(r.workflowID().name()));
		}
	}

	/** Delete the results of the selected workflow, once the user confirms. */
	public void deleteAllResults(ActionEvent e) {
		Workflow wf = selectedWorkflow();
		if (wf != null && confirm(I18N.s("FrameUI.delete_all_results", wf))) {
			try {
				// Iterates over a copy, because deleteResult removes each result from the
				// storage's own list. The first failure stops the loop, and the results not yet
				// reached stay stored.
				for (Result r : new ArrayList<>(storage.getResults(wf.getID()))) {
					storage.deleteResult(r);
				}
			} catch (IOException ex) {
				failed(ex);
			}
			refreshTree(wf);
		}
	}

	/** Give a result another name, neither empty nor taken by another result of its workflow. */
	public void renameResult(Result r) {
		if (r == null) {
			return;
		}
		String name = JOptionPane.showInputDialog(this, I18N.s("FrameUI.result_name"), r.getName());
		if (name == null) {
			return;
		}
		name = name.trim();
		// The result is itself among its workflow's results, so the loop runs at least once and an
		// empty name is always caught. Keeping the current name also counts as taken.
		for (Result other : storage.getResults(r.workflowID())) {
			if (name.isEmpty() || other.getName().equals(name)) {
				error(I18N.s(name.isEmpty() ? "FrameUI.name_empty" : "FrameUI.name_taken", name));
				return;
			}
		}
		try {
			storage.renameResult(r, name);
		} catch (IOException ex) {
			failed(ex);
		}
		refreshTree(r);
	}

	/** Store the workflow of an archive under its own name, and open it. */
	public void importWorkflow(ActionEvent e) {
		importArchive(false);
	}

	/** Store the workflow of an archive under a name that the user gives, and open it. */
	public void importWorkflowAsNew(ActionEvent e) {
		importArchive(true);
	}

	private void importArchive(boolean asNew) {
		File archive = chooseArchive(false);
		// Without asNew the name stays null, and the storage uses the name in the archive. With
		// asNew the archive's file name is offered as the starting name.
		String name = archive == null || !asNew ? null : askName(archive.getName());
		if (archive == null || (asNew && name == null)) {
			return;
		}
		try {
			Workflow wf = storage.importWorkflow(archive, name);
			// Null means a stored workflow already has that name, and nothing was stored.
			if (wf == null) {
				error(I18N.s("FrameUI.import_taken"));
			} else {
				open(wf);
			}
		} catch (IOException | ClassNotFoundException ex) {
			failed(ex);
		}
	}

	/**
	 * Write the selected workflow into an archive that the user chooses.
	 * 
	 * @param infiles whether the files of its data sources go into the archive
	 */
	public void exportWorkflow(ActionEvent e, boolean infiles) {
		Workflow wf = selectedWorkflow();
		// Without a selected workflow no chooser is shown, and nothing is written.
		File archive = wf == null ? null : chooseArchive(true);
		if (archive != null) {
			try {
				storage.exportWorkflow(wf, archive, infiles);
			} catch (IOException ex) {
				failed(ex);
			}
		}
	}

	/** Paste what was copied into the workflow of the selected tab. */
	public void importFromClipboard(ActionEvent e) {
		selectedWorkflowPanel().getCanvas().pasteClipboard();
	}

	/**
	 * Keep the window's place and the open workflows, once each modified one is saved or
	 * dropped, then exit.
	 */
	void quit() {
		List<WorkflowPanel> panels = workspace.panels();
		// The session is saved while every workflow is still open, before any close prompt. If the
		// user cancels at a prompt the window stays, but the saved session is kept.
		workspace.ctrl.saveSession();
		for (WorkflowPanel p : panels) {
			if (!close(p)) {
				return;
			}
		}
		// Stores the window's size, position and both divider places, then ends the process.
		PraxisPreferences.put("display", "frameWidth", "" + getWidth());
		PraxisPreferences.put("display", "frameHeight", "" + getHeight());
		PraxisPreferences.put("display", "posX", "" + getX());
		PraxisPreferences.put("display", "posY", "" + getY());
		PraxisPreferences.put("display", "splitPane1", "" + globalSplitPane.getDividerLocation());
		PraxisPreferences.put("display", "splitPane2", "" + workspaceSplitPane.getDividerLocation());
		System.exit(0);
	}
}
