/*
 * Drives the main window as a user would, through its actions, tree and canvas popups, against a
 * ServerStandIn started on port 10990. The start method clears the home directory and the stored
 * preferences, builds one window and opens a session, and all tests share that window, its actions
 * and a temporary directory. Before each test every tab is closed, so each test builds the
 * workflows it needs with create. Dialogs raised by an action are handled with answer, which is
 * why such actions are posted with invokeLater rather than run through edt.
 */
package eu.pelviria.praxis.client.ui;

import static eu.pelviria.praxis.client.ui.Dialogs.answer;
import static eu.pelviria.praxis.client.ui.Dialogs.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.pelviria.praxis.client.Client;
import eu.pelviria.praxis.client.StorageManager;
import eu.pelviria.praxis.client.ui.graphEditor.Canvas;
import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.PraxisPreferences;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.server.ServerStandIn;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the main window, with the server stand-in, as a user does them.
 */
public class ClientTest {
	/**
	 * JOptionPane option values handed to answer to pick the button of a dialog.
	 */
	static final Integer OK = JOptionPane.OK_OPTION, NO = JOptionPane.NO_OPTION,
			CANCEL = JOptionPane.CANCEL_OPTION;
	/**
	 * Set once in start and shared by every test, so stored workflows, results and preferences
	 * carry over from one test to the next.
	 */
	static FrameUI frame;
	static UIActions a;
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		// Storage and preferences are wiped before the window is built, so it starts from the
		// shipped preferences.properties defaults; startSessionLanguageAndBars relies on this for
		// the frame width.
		delete(new File(System.getProperty("user.home")));
		Preferences.userNodeForPackage(PraxisPreferences.class).removeNode();
		Properties users = new Properties();
		users.setProperty("praxis", "praxis");
		// One account whose login and password are both "praxis", the pair used by the login steps
		// below.
		ServerStandIn.start(10990, users);
		edt(() -> new UI());
		frame = UI.frame;
		a = frame.actions;
		dir = Files.createTempDirectory("praxis").toFile();
		// A session that opens gives null; the call with the unreachable "localhost:1" later
		// expects a non-null result.
		assertNull(UI.autoOpenSession(new String[] { Configuration.get("client") }, "praxis"));
	}

	/**
	 * Children are deleted before their directory, since File.delete does not remove a non-empty
	 * directory; listFiles gives null for a plain file, hence the empty array.
	 */
	static void delete(File f) {
		for (File c : f.listFiles() == null ? new File[0] : f.listFiles()) {
			delete(c);
		}
		f.delete();
	}

	/** Right-click the canvas of the selected tab at (x, y) and choose the item at the path. */
	static void popup(int x, int y, String... path) throws Exception {
		// The right-click opens the popup, which then heads the menu selection path.
		press(x, y, MouseEvent.BUTTON3, 0);
		MenuElement menu = MenuSelectionManager.defaultManager().getSelectedPath()[0];
		JMenuItem chosen = null;
		for (String item : path) {
			for (MenuElement e : menu.getSubElements()) {
				// Keeps the last item of this level whose text matches; if none matches, chosen
				// keeps its earlier value.
				chosen = item.equals(((JMenuItem) e).getText()) ? (JMenuItem) e : chosen;
			}
			// A submenu's first sub-element is its popup menu, the level searched for the next
			// text; for ("Canvas.add_program", "concat") the second text is looked up inside the
			// program submenu.
			menu = chosen.getSubElements().length > 0 ? chosen.getSubElements()[0] : chosen;
		}
		JMenuItem item = chosen;
		// The selection is cleared so the popup closes before the item runs.
		SwingUtilities.invokeLater(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			item.doClick();
		});
		// The event queue runs tasks in order, so this empty task returns only once the queued
		// click has run or has opened a modal dialog.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	static void press(int x, int y, int button, int modifiers) throws Exception {
		Canvas c = frame.selectedWorkflowPanel().getCanvas();
		// Coordinates are canvas pixels; modifiers such as CTRL_DOWN_MASK reach the canvas
		// unchanged, as canvasJobs uses to extend a selection.
		edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, modifiers, x, y, 1, false, button)));
	}

	/** Create a workflow that reads a file: a data source at (20, 20) read by a program at (200, 80). */
	static Workflow create(String name, String content) throws Exception {
		SwingUtilities.invokeLater(() -> a.newAction.actionPerformed(null));
		answer(OK, name);
		File f = new File(dir, name + ".txt");
		// The file is written before the data source is added, so the path given to the dialog
		// exists.
		Files.writeString(f.toPath(), content);
		popup(20, 20, I18N.s("Canvas.add_data_source"));
		answer(OK, f.getPath());
		popup(200, 80, I18N.s("Canvas.add_program"), "concat");
		// The right-click at (30, 30) falls on the data source placed at (20, 20), and "concat"
		// names the program it is linked to, so the workflow ends with two nodes, for example
		// "drawn.txt" and "concat".
		popup(30, 30, I18N.s("Canvas.read_by"), "concat");
		return frame.selectedWorkflowPanel().getWorkflow();
	}

	static void select(Object... path) throws Exception {
		// The tree root is put first, so select(wf, result) gives the path root, wf, result.
		Object[] full = new Object[path.length + 1];
		full[0] = frame.workflowsTree.getModel().getRoot();
		System.arraycopy(path, 0, full, 1, path.length);
		edt(() -> frame.workflowsTree.setSelectionPath(new TreePath(full)));
	}

	@Test
	public void startSessionLanguageAndBars() throws Exception {
		// The width comes from the default preferences, since start removed the stored node.
		assertEquals(PraxisPreferences.getInt("display", "frameWidth"), frame.getWidth());
		File f = new File(dir, "empty");
		assertTrue(UI.getDelegate().createEmptyFile(f));
		// A second call on a file that now exists gives false.
		assertFalse(UI.getDelegate().createEmptyFile(f));
		assertNotNull(UI.autoOpenSession(new String[] { "localhost:1" }, "praxis"));

		// openSession shows dialogs, so it runs on the event thread through a FutureTask whose get
		// waits for its boolean.
		FutureTask<Boolean> login = new FutureTask<>(frame::openSession);
		SwingUtilities.invokeLater(login);
		// An empty password is refused with FrameUI.login_empty, a wrong one with a text
		// containing "wrong password"; only the third try returns true.
		answer(OK, "praxis", "");
		assertEquals(I18N.s("FrameUI.login_empty"), answer(OK));
		answer(OK, "praxis", "wrong");
		assertTrue(answer(OK).contains("wrong password"));
		answer(OK, "praxis", "praxis");
		assertTrue(login.get());
		login = new FutureTask<>(frame::openSession);
		SwingUtilities.invokeLater(login);
		// Cancelling a new login returns false and leaves the open connection as it was.
		answer(CANCEL);
		assertFalse(login.get());
		assertTrue(Client.uiClient.isConnected());

		SwingUtilities.invokeLater(() -> new UIActions.ChangeLanguageAction("fr").actionPerformed(null));
		assertEquals("La langue changera au prochain démarrage.", answer(OK));
		assertEquals("fr", PraxisPreferences.get("client", "language"));
		// The choice is only stored; English is restored here because later assertions compare
		// with texts from I18N.
		Configuration.resetLocale("en");

		edt(() -> a.setToolBar(false));
		assertFalse(frame.getToolBar().isVisible());
		edt(() -> a.setStatusBar(false));
		assertFalse(frame.getStatusBar().isVisible());
		// The status bar is shown again, since runJobs reads its running state.
		edt(() -> a.setStatusBar(true));
	}

	@Test
	public void workflowJobs() throws Exception {
		SwingUtilities.invokeLater(() -> a.newAction.actionPerformed(null));
		// A blank name brings the FrameUI.name_empty message, after which the dialog asks again
		// and takes "one".
		answer(OK, " ");
		assertEquals(I18N.s("FrameUI.name_empty"), answer(OK));
		answer(OK, "one");
		Workflow one = create("two", "");
		// The second tab's title carries " *" while the workflow has unsaved changes; saving drops
		// it.
		assertEquals("two *", frame.currentWorkspace().getTitleAt(1));
		SwingUtilities.invokeLater(() -> a.newAction.actionPerformed(null));
		answer(OK, "one");
		assertEquals(I18N.s("FrameUI.name_taken", "one"), answer(OK));
		answer(CANCEL);

		edt(() -> a.saveAction.actionPerformed(null));
		assertEquals("two", frame.currentWorkspace().getTitleAt(1));
		popup(20, 200, I18N.s("Canvas.add_program"), "concat");
		SwingUtilities.invokeLater(() -> a.closeAction.actionPerformed(null));
		// Closing without saving keeps the stored copy at the two nodes it had when saved, not the
		// three on the canvas.
		answer(NO);
		assertEquals(2, frame.storage.getWorkflow("two").nodes.size());
		assertEquals(1, frame.currentWorkspace().getTabCount());

		SwingUtilities.invokeLater(() -> a.openAction.actionPerformed(null));
		answer(OK, "two");
		// The session is saved while tabs "one" and "two" are open, so restoreLastSession brings
		// back two tabs after closeAll.
		edt(() -> frame.currentWorkspace().ctrl.saveSession());
		edt(() -> a.closeOthersAction.actionPerformed(null));
		assertEquals("two", frame.selectedWorkflowPanel().getWorkflow().toString());
		edt(() -> a.closeAllAction.actionPerformed(null));
		assertEquals(0, frame.currentWorkspace().getTabCount());
		edt(() -> assertTrue(frame.currentWorkspace().ctrl.restoreLastSession()));
		assertEquals(2, frame.currentWorkspace().getTabCount());

		SwingUtilities.invokeLater(() -> a.saveAsAction.actionPerformed(null));
		// Save-as stores the current workflow under the new name with its two nodes and shows it
		// under that name.
		answer(OK, "three");
		assertEquals("three", frame.selectedWorkflowPanel().getWorkflow().toString());
		assertEquals(2, frame.storage.getWorkflow("three").nodes.size());

		select(frame.storage.getWorkflow("one"));
		SwingUtilities.invokeLater(() -> a.renameWorkflowAction.actionPerformed(null));
		answer(OK, "uno");
		assertEquals("uno", frame.currentWorkspace().getTitleAt(0));
		SwingUtilities.invokeLater(() -> a.deleteWorkflowAction.actionPerformed(null));
		answer(JOptionPane.YES_OPTION);
		assertNull(frame.storage.getWorkflow("uno"));
		assertEquals(1, frame.currentWorkspace().getTabCount());
		// A new StorageManager over the storage directory checks that the rename, deletion and
		// save-as reached the disk and not only the window's own storage.
		StorageManager stored = new StorageManager(new File(System.getProperty("user.home"),
				Configuration.get("client.storage")));
		assertNull(stored.getWorkflow("uno"));
		assertEquals(2, stored.getWorkflow("three").nodes.size());
	}

	@Test
	public void importExport() throws Exception {
		Workflow wf = create("exported", "data");
		edt(() -> a.saveAction.actionPerformed(null));
		// Exports twice, with files inside the archive and without; in each pass importing under
		// the existing name is refused, and import-as-new stores "imported" plus the flag.
		for (boolean infiles : new boolean[] { true, false }) {
			select(wf);
			SwingUtilities.invokeLater(() -> frame.exportWorkflow(null, infiles));
			answer(OK, new File(dir, "archive" + infiles).getPath());
			SwingUtilities.invokeLater(() -> a.importAction.actionPerformed(null));
			// The export gave the archive a ".zip" ending.
			answer(OK, new File(dir, "archive" + infiles + ".zip").getPath());
			assertEquals(I18N.s("FrameUI.import_taken"), answer(OK));
			SwingUtilities.invokeLater(() -> a.importAsNewAction.actionPerformed(null));
			answer(OK, new File(dir, "archive" + infiles + ".zip").getPath());
			answer(OK, "imported" + infiles);
			// Waits for work queued by the import before the storage is read.
			edt(() -> {
			});
			Workflow.DataSource ds = (Workflow.DataSource) frame.storage.getWorkflow("imported" + infiles).node(
					"exported.txt");
			// With infiles true the data source points outside dir, at a copy taken from the
			// archive; with false it still points into dir; both copies hold "data".
			assertEquals(infiles, !ds.file.getPath().startsWith(dir.getPath()));
			assertEquals("data", Files.readString(ds.file.toPath()));
		}
	}

	@Test
	public void canvasJobs() throws Exception {
		Workflow wf = create("drawn", "some text");
		Canvas canvas = frame.selectedWorkflowPanel().getCanvas();
		press(210, 90, MouseEvent.BUTTON1, 0);
		edt(() -> a.copyAction.actionPerformed(null));
		// Copied alone, the program loses its input, since its data source is not in the
		// clipboard.
		assertTrue(((Workflow.Program) canvas.getClipboard().get(0)).inputs.isEmpty());
		press(30, 30, MouseEvent.BUTTON1, InputEvent.CTRL_DOWN_MASK);
		assertEquals(2, canvas.getSelection().size());
		edt(() -> a.copyAction.actionPerformed(null));
		edt(() -> a.pasteAction.actionPerformed(null));
		// Pasted nodes get the first free number from 2 through uniqueName, and the pasted program
		// reads the pasted source, not the original.
		assertEquals("[drawn.txt, concat, concat2, drawn.txt2]", names(wf));
		assertEquals("drawn.txt2", ((Workflow.Program) wf.node("concat2")).inputs.get(0).name);
		// Only the pasted nodes are deleted, which shows the paste left them selected.
		edt(() -> a.deleteAction.actionPerformed(null));
		assertEquals("[drawn.txt, concat]", names(wf));
		press(30, 30, MouseEvent.BUTTON1, 0);
		edt(() -> a.deleteAction.actionPerformed(null));
		// Deleting the data source also removes it from the program's inputs, and a program with
		// no input makes the workflow not ready.
		assertTrue(((Workflow.Program) wf.node("concat")).inputs.isEmpty());
		assertFalse(wf.isReadyForExecution());

		wf = create("drawn2", "some text");
		press(30, 30, MouseEvent.BUTTON1, 0);
		SwingUtilities.invokeLater(() -> a.propertiesAction.actionPerformed(null));
		assertTrue(answer(OK).contains(new File(dir, "drawn2.txt").getPath()));
		SwingUtilities.invokeLater(() -> a.renameAction.actionPerformed(null));
		answer(OK, "");
		assertEquals(I18N.s("Canvas.rename.refused", ""), answer(OK));
		SwingUtilities.invokeLater(() -> a.renameAction.actionPerformed(null));
		answer(OK, "source");
		SwingUtilities.invokeLater(() -> a.displayFileAction.actionPerformed(null));
		// The file viewer's window title is the file name, which answer returns.
		assertEquals("drawn2.txt", answer(null));
		assertEquals("[source, concat]", names(wf));

		File image = new File(dir, "image");
		SwingUtilities.invokeLater(() -> a.saveAsImageAction.actionPerformed(null));
		answer(OK, image.getPath());
		// The saved image gets a ".png" ending.
		assertNotNull(ImageIO.read(new File(dir, "image.png")));

		Canvas drawn = frame.selectedWorkflowPanel().getCanvas();
		int width = drawn.getPreferredSize().width;
		edt(() -> a.zoomInAction.actionPerformed(null));
		assertTrue(drawn.getPreferredSize().width > width);
		edt(() -> a.zoomOutAction.actionPerformed(null));
		edt(() -> a.zoomOutAction.actionPerformed(null));
		assertTrue(drawn.getPreferredSize().width < width);
		edt(() -> a.zoomOriginalAction.actionPerformed(null));
		assertEquals(width, drawn.getPreferredSize().width);
		edt(() -> frame.currentWorkspace().removeAll());
		edt(() -> a.zoomInAction.actionPerformed(null));
		// With no tab open, zooming leaves the scale at 1.
		assertEquals(1d, Canvas.getScale(), 0);

		// Each display toggle must change the painted pixels of the canvas, and the grid size and
		// arrow style are stored as preferences.
		for (Object action : Arrays.asList(a.antiAliasingAction, a.largeGridAction, a.orthoArrowStyleAction,
				a.showGridAction)) {
			int[] before = pixels(drawn);
			edt(() -> ((UIActions.BasicAction) action).actionPerformed(null));
			assertFalse(Arrays.equals(before, pixels(drawn)));
		}
		assertEquals("large", PraxisPreferences.get("display", "gridSize"));
		assertEquals("orthogonal", PraxisPreferences.get("display", "arrowStyle"));
		boolean snap = PraxisPreferences.getBoolean("display", "snapToGrid");
		edt(() -> a.snapToGridAction.actionPerformed(null));
		// Snap-to-grid flips the stored boolean.
		assertNotEquals(snap, PraxisPreferences.getBoolean("display", "snapToGrid"));
	}

	@Before
	public void closeAll() throws Exception {
		// Every test starts with no open tab.
		edt(() -> frame.currentWorkspace().removeAll());
	}

	static String names(Workflow wf) {
		// Node names in insertion order, such as "[drawn.txt, concat]".
		return wf.nodes.stream().map(n -> n.name).toList().toString();
	}

	static int[] pixels(Component c) throws Exception {
		// The component is painted off-screen at its own size; getRGB returns width times height
		// ints, row by row.
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(() -> c.paint(image.getGraphics()));
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	public void runJobs() throws Exception {
		SwingUtilities.invokeLater(() -> a.newAction.actionPerformed(null));
		answer(OK, "notready");
		// A workflow with no program cannot be run; the action is enabled once create adds a
		// program that reads a file.
		assertFalse(a.runAction.isEnabled());
		Workflow wf = create("run", "abc");
		assertTrue(a.runAction.isEnabled());
		edt(() -> a.runAction.actionPerformed(null));
		// While the run lasts the status bar shows it and stop is enabled; both are off once the
		// finished message is answered.
		assertTrue(frame.getStatusBar().isRunning() && a.stopAction.isEnabled());
		assertEquals(I18N.s("UI.actions.finished_exec.msg", "run"), answer(OK));
		assertFalse(frame.getStatusBar().isRunning() || a.stopAction.isEnabled());
		// The run stores one result, with status OK, for the workflow's identifier.
		Result result = frame.storage.getResults(wf.getID()).get(0);
		assertEquals(Result.Status.OK, result.getStatus());

		select(wf, result);
		edt(() -> frame.openResultFile("concat.txt"));
		// The viewer of a result file takes that file's name as its title.
		assertEquals("concat.txt", answer(null));
		SwingUtilities.invokeLater(() -> a.renameResultAction.actionPerformed(null));
		answer(OK, "first");
		assertEquals("first", result.getName());
		SwingUtilities.invokeLater(() -> a.deleteResultAction.actionPerformed(null));
		answer(JOptionPane.YES_OPTION);

		edt(() -> a.runAction.actionPerformed(null));
		edt(() -> a.stopAction.actionPerformed(null));
		// A run stopped at once ends with the errors message.
		assertEquals(I18N.s("UI.actions.finished_exec_with_errors.msg", "run"), answer(OK));

		Workflow empty = create("empty", "");
		edt(() -> a.runAction.actionPerformed(null));
		// An empty input file makes the run end with warnings.
		assertEquals(I18N.s("UI.actions.finished_exec_with_warnings.msg", "empty"), answer(OK));

		create("missing", "x");
		// The source file is removed after the workflow is built, so the run finds no file and
		// ends with errors.
		Files.delete(new File(dir, "missing.txt").toPath());
		edt(() -> a.runAction.actionPerformed(null));
		assertEquals("", answer(null));
		assertEquals(I18N.s("UI.actions.finished_exec_with_errors.msg", "missing"), answer(OK));

		// A MESSAGE event carries the text and a null exception; receivedMessage shows the text in
		// a dialog.
		SwingUtilities.invokeLater(() -> a.receivedMessage(new ServerToClientEvent(
				ServerToClientEvent.Kind.MESSAGE, new Object[] { "hello", null }, empty.getID())));
		assertEquals("hello", answer(OK));

		select(wf);
		// Clears every result of the selected workflow after the confirmation.
		SwingUtilities.invokeLater(() -> a.deleteAllResultsAction.actionPerformed(null));
		answer(JOptionPane.YES_OPTION);
		assertTrue(frame.storage.getResults(wf.getID()).isEmpty());
	}
}
