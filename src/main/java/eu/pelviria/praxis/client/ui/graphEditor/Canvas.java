package eu.pelviria.praxis.client.ui.graphEditor;

import eu.pelviria.praxis.client.ui.WorkflowPanel;
import eu.pelviria.praxis.client.ui.dialog.MessageDialog;
import eu.pelviria.praxis.client.ui.results.viewers.FileViewer;
import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.PraxisPreferences;
import eu.pelviria.praxis.core.resource.ProgramDescription;
import eu.pelviria.praxis.core.workflow.Workflow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Draws a workflow: its data sources and programs as boxes, and what each program reads as
 * arrows. A click selects and focuses an object, a drag moves the selection, and a right click
 * offers to add a data source, a program, or a link to the program that reads an object.
 */
public class Canvas extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * What the canvas is used for; nothing can be changed while the workflow runs.
	 */
	public static enum State {
		EDITING, EXECUTING, CONSULTING_RESULTS
	}

	/**
	 * A list that tells its listeners when it changes.
	 */
	public static class Group<T> extends ArrayList<T> {
		private static final long serialVersionUID = 1L;
		private final List<ChangeListener> listeners = new ArrayList<>();

		public void addChangeListener(ChangeListener l) {
			listeners.add(l);
		}

		/** Replace the content and tell the listeners. */
		public void set(List<? extends T> items) {
			clear();
			addAll(items);
			for (ChangeListener l : listeners) {
				l.stateChanged(new ChangeEvent(this));
			}
		}
	}

	private static double scale = 1;
	private static int gridSize;
	/** What was copied, shared by the canvases so it can be pasted into another workflow. */
	private static final Group<Workflow.Node> clipboard = new Group<>();

	static {
		updateGridSize();
	}

	private final WorkflowPanel panel;
	private final Workflow workflow;
	private final List<CanvasObject> objects = new ArrayList<>();
	private final Group<CanvasObject> selection = new Group<>();
	private CanvasObject focused;
	private State state = State.EDITING;
	private Point dragFrom;
	private boolean moved;
	private final JFileChooser chooser = new JFileChooser();

	public Canvas(WorkflowPanel panel) {
		this.panel = panel;
		this.workflow = panel.getWorkflow();
		for (Workflow.Node n : workflow.nodes) {
			objects.add(new CanvasObject(n));
		}
		setBackground(Configuration.getColor("client.canvas.background"));
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				press(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				drag(e.getPoint());
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				release();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		updateSize();
	}

	/** @return the zoom factor shared by every canvas */
	public static double getScale() {
		return scale;
	}

	/** Set the zoom factor shared by every canvas; it is never below 0.1. */
	public static void setScale(double s) {
		scale = Math.max(0.1, s);
	}

	/**
	 * Read the grid size from the display preferences: small, medium or large.
	 */
	public static void updateGridSize() {
		String size = PraxisPreferences.get("display", "gridSize");
		gridSize = "small".equals(size) ? 10 : "large".equals(size) ? 40 : 20;
	}

	/** @return the data sources and programs drawn */
	public List<CanvasObject> getObjects() {
		return objects;
	}

	public void setState(State state) {
		this.state = state;
	}

	/** @return the selected objects */
	public Group<CanvasObject> getSelection() {
		return selection;
	}

	/** @return what was copied from any canvas */
	public Group<Workflow.Node> getClipboard() {
		return clipboard;
	}

	/** @return the object clicked last, or null */
	public CanvasObject getFocused() {
		return focused;
	}

	/**
	 * Copy the selection; what a copied program reads and is not copied is left out.
	 */
	public void exportToClipboard() {
		List<Workflow.Node> nodes = new ArrayList<>();
		for (CanvasObject o : selection) {
			nodes.add(o.node);
		}
		nodes = copy(nodes);
		for (Workflow.Node n : nodes) {
			if (n instanceof Workflow.Program) {
				((Workflow.Program) n).inputs.retainAll(nodes);
			}
		}
		clipboard.set(nodes);
	}

	/**
	 * Add a copy of the clipboard to this workflow, each name made unique, and select it.
	 */
	public void pasteClipboard() {
		if (state == State.EXECUTING) {
			return;
		}
		List<CanvasObject> pasted = new ArrayList<>();
		for (Workflow.Node n : copy(clipboard)) {
			n.name = workflow.uniqueName(n.name);
			n.x += gridSize;
			n.y += gridSize;
			pasted.add(add(n));
		}
		selection.set(pasted);
		changed();
	}

	/**
	 * Remove the selected objects and what reads them.
	 */
	public void removeSelection() {
		if (state == State.EXECUTING) {
			return;
		}
		for (CanvasObject o : selection) {
			objects.remove(o);
			workflow.nodes.remove(o.node);
			for (Workflow.Node n : workflow.nodes) {
				if (n instanceof Workflow.Program) {
					((Workflow.Program) n).inputs.remove(o.node);
				}
			}
		}
		focused = null;
		selection.set(new ArrayList<CanvasObject>());
		changed();
	}

	/**
	 * Show what the focused object is: a data source's file, or a program's description and what
	 * it reads.
	 */
	public void showFocusedEntityProperties() {
		if (focused == null) {
			return;
		}
		String text;
		if (focused.node instanceof Workflow.DataSource) {
			text = I18N.s("Canvas.properties.data_source", focused.node.name,
					((Workflow.DataSource) focused.node).file);
		} else {
			Workflow.Program p = (Workflow.Program) focused.node;
			List<String> inputs = new ArrayList<>();
			for (Workflow.Node n : p.inputs) {
				inputs.add(n.name);
			}
			text = I18N.s("Canvas.properties.program", p.name, description(p.description),
					String.join(", ", inputs));
		}
		new MessageDialog(this, text, JOptionPane.INFORMATION_MESSAGE, I18N.s("Canvas.properties.title"))
				.showDial();
	}

	/**
	 * Ask a new name for the focused data source; an empty name or one already used is refused.
	 */
	public void renameFocusedDataSource() {
		if (focused == null || !(focused.node instanceof Workflow.DataSource) || state == State.EXECUTING) {
			return;
		}
		String name = JOptionPane.showInputDialog(this, I18N.s("Canvas.rename"), focused.node.name);
		if (name == null || name.trim().equals(focused.node.name)) {
			return;
		}
		name = name.trim();
		if (name.isEmpty() || workflow.node(name) != null) {
			new MessageDialog(this, I18N.s("Canvas.rename.refused", name), JOptionPane.ERROR_MESSAGE,
					I18N.s("UI.dialog.error_title")).showDial();
			return;
		}
		focused.node.name = name;
		changed();
	}

	/**
	 * Show the file of the focused data source.
	 */
	public void showSourceFile() {
		if (focused != null && focused.node instanceof Workflow.DataSource) {
			new FileViewer().execute(((Workflow.DataSource) focused.node).file.getPath());
		}
	}

	/**
	 * Save the drawing as a PNG image, in a file that the user chooses.
	 */
	public void saveImage() {
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File f = chooser.getSelectedFile();
		if (!f.getName().toLowerCase().endsWith(".png")) {
			f = new File(f.getPath() + ".png");
		}
		BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		paint(g);
		g.dispose();
		try {
			ImageIO.write(image, "png", f);
		} catch (IOException e) {
			Log.log.log(Level.WARNING, "Cannot save the image " + f, e);
			new MessageDialog(this, I18N.s("Canvas.image.error", f, e.getMessage()), JOptionPane.ERROR_MESSAGE,
					I18N.s("UI.dialog.error_title")).showDial();
		}
	}

	/**
	 * Size the canvas to hold every object at the current scale.
	 */
	public void updateSize() {
		Rectangle all = new Rectangle(0, 0, 400, 300);
		for (CanvasObject o : objects) {
			all.add(o.getBounds());
		}
		setPreferredSize(new Dimension((int) ((all.width + 2 * gridSize) * scale),
				(int) ((all.height + 2 * gridSize) * scale)));
		revalidate();
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		Graphics2D g = (Graphics2D) graphics.create();
		if (PraxisPreferences.getBoolean("display", "antiAliasing")) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		g.scale(scale, scale);
		int width = (int) (getWidth() / scale), height = (int) (getHeight() / scale);
		if (PraxisPreferences.getBoolean("display", "showGrid")) {
			g.setColor(Color.LIGHT_GRAY);
			for (int x = 0; x < width; x += gridSize) {
				g.drawLine(x, 0, x, height);
			}
			for (int y = 0; y < height; y += gridSize) {
				g.drawLine(0, y, width, y);
			}
		}
		boolean orthogonal = "orthogonal".equals(PraxisPreferences.get("display", "arrowStyle"));
		g.setColor(Color.DARK_GRAY);
		for (Workflow.Node n : workflow.nodes) {
			if (n instanceof Workflow.Program) {
				for (Workflow.Node in : ((Workflow.Program) n).inputs) {
					arrow(g, in.x + CanvasObject.WIDTH, in.y + CanvasObject.HEIGHT / 2, n.x,
							n.y + CanvasObject.HEIGHT / 2, orthogonal);
				}
			}
		}
		for (CanvasObject o : objects) {
			Rectangle r = o.getBounds();
			g.setColor(o.getState().color);
			g.fillRoundRect(r.x, r.y, r.width, r.height, arc(o), arc(o));
			g.setColor(o == focused ? Color.RED : selection.contains(o) ? Color.BLUE : Color.BLACK);
			g.setStroke(new BasicStroke(selection.contains(o) ? 2 : 1));
			g.drawRoundRect(r.x, r.y, r.width, r.height, arc(o), arc(o));
			g.setColor(Color.BLACK);
			g.drawString(o.node.name, r.x + 8, r.y + r.height / 2 + 5);
		}
		g.dispose();
	}

	/* programs have round corners */
	private static int arc(CanvasObject o) {
		return o.node instanceof Workflow.Program ? 20 : 0;
	}

	private static void arrow(Graphics2D g, int x1, int y1, int x2, int y2, boolean orthogonal) {
		if (orthogonal) {
			int middle = (x1 + x2) / 2;
			g.drawLine(x1, y1, middle, y1);
			g.drawLine(middle, y1, middle, y2);
			x1 = middle;
			y1 = y2;
		}
		g.drawLine(x1, y1, x2, y2);
		double angle = Math.atan2(y2 - y1, x2 - x1);
		for (double side : new double[] { -0.4, 0.4 }) {
			g.drawLine(x2, y2, (int) (x2 - 10 * Math.cos(angle + side)), (int) (y2 - 10 * Math.sin(angle + side)));
		}
	}

	private CanvasObject add(Workflow.Node n) {
		workflow.nodes.add(n);
		CanvasObject o = new CanvasObject(n);
		objects.add(o);
		return o;
	}

	/* the workflow was modified */
	private void changed() {
		if (state == State.CONSULTING_RESULTS) {
			state = State.EDITING;
		}
		updateSize();
		repaint();
		panel.notifyListeners(true);
	}

	private CanvasObject objectAt(Point p) {
		for (int i = objects.size() - 1; i >= 0; i--) {
			if (objects.get(i).getBounds().contains(p)) {
				return objects.get(i);
			}
		}
		return null;
	}

	private void press(MouseEvent e) {
		Point p = new Point((int) (e.getX() / scale), (int) (e.getY() / scale));
		CanvasObject o = objectAt(p);
		List<CanvasObject> selected = new ArrayList<>(selection);
		if (o == null) {
			selected.clear();
		} else if (e.isControlDown() && selected.contains(o)) {
			selected.remove(o);
		} else if (e.isControlDown() || !selected.contains(o)) {
			if (!e.isControlDown()) {
				selected.clear();
			}
			selected.add(o);
		}
		focused = o;
		selection.set(selected);
		dragFrom = p;
		moved = false;
		repaint();
		if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
			dragFrom = null;
			if (state != State.EXECUTING) {
				popup(o, p).show(this, e.getX(), e.getY());
			}
		}
	}

	private void drag(Point screen) {
		if (dragFrom == null || state == State.EXECUTING) {
			return;
		}
		Point p = new Point((int) (screen.x / scale), (int) (screen.y / scale));
		for (CanvasObject o : selection) {
			o.node.x = Math.max(0, o.node.x + p.x - dragFrom.x);
			o.node.y = Math.max(0, o.node.y + p.y - dragFrom.y);
		}
		dragFrom = p;
		moved = true;
		repaint();
	}

	private void release() {
		dragFrom = null;
		if (!moved) {
			return;
		}
		moved = false;
		if (PraxisPreferences.getBoolean("display", "snapToGrid")) {
			for (CanvasObject o : selection) {
				o.node.x = Math.round((float) o.node.x / gridSize) * gridSize;
				o.node.y = Math.round((float) o.node.y / gridSize) * gridSize;
			}
		}
		changed();
	}

	/* what can be added at p, and the programs that can read o */
	private JPopupMenu popup(CanvasObject o, Point p) {
		JPopupMenu menu = new JPopupMenu();
		menu.add(I18N.s("Canvas.add_data_source")).addActionListener(e -> {
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				Workflow.DataSource ds = new Workflow.DataSource();
				ds.file = chooser.getSelectedFile();
				addAt(ds, ds.file.getName(), p);
			}
		});
		JMenu programs = new JMenu(I18N.s("Canvas.add_program"));
		for (ProgramDescription[] descriptions : Configuration.getDeclaredDescriptions()) {
			for (ProgramDescription d : descriptions) {
				programs.add(d.getName()).addActionListener(e -> {
					Workflow.Program program = new Workflow.Program();
					program.description = d.getName();
					addAt(program, d.getName(), p);
				});
			}
		}
		menu.add(programs);
		if (o != null) {
			JMenu readBy = new JMenu(I18N.s("Canvas.read_by"));
			for (Workflow.Node n : workflow.nodes) {
				if (n instanceof Workflow.Program && n != o.node && !((Workflow.Program) n).inputs.contains(o.node)) {
					readBy.add(n.name).addActionListener(e -> {
						((Workflow.Program) n).inputs.add(o.node);
						changed();
					});
				}
			}
			menu.add(readBy);
		}
		return menu;
	}

	private void addAt(Workflow.Node n, String name, Point p) {
		n.name = workflow.uniqueName(name);
		n.x = p.x;
		n.y = p.y;
		selection.set(List.of(focused = add(n)));
		changed();
	}

	private static String description(String name) {
		for (ProgramDescription[] descriptions : Configuration.getDeclaredDescriptions()) {
			for (ProgramDescription d : descriptions) {
				if (d.getName().equals(name)) {
					return d.getDescription();
				}
			}
		}
		return name;
	}

	/* a deep copy, through serialization */
	@SuppressWarnings("unchecked")
	private static List<Workflow.Node> copy(List<Workflow.Node> nodes) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(new ArrayList<>(nodes));
			return (List<Workflow.Node>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
					.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
