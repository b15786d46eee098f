/*
 * Loads the user interface's icons once, when the class is first used, and keeps each in a public
 * constant. Each constant comes from icon(name), which reads the PNG of that name in the icons
 * folder beside this class on the class path.
 */
package eu.pelviria.praxis.client.ui;

import javax.swing.ImageIcon;

/**
 * The icons of the user interface, shipped in the <code>icons</code> folder beside this class.
 */
public final class Common {
	public static final ImageIcon NEW_ICON_SMALL = icon("new");
	public static final ImageIcon OPEN_ICON_SMALL = icon("open");
	public static final ImageIcon CLOSE_ICON_SMALL = icon("close");
	public static final ImageIcon SAVE_ICON_SMALL = icon("save");
	public static final ImageIcon SAVE_AS_ICON_SMALL = icon("save_as");
	public static final ImageIcon DELETE_ICON_SMALL = icon("delete");
	public static final ImageIcon IMPORT_ICON_SMALL = icon("import");
	public static final ImageIcon RUN_ICON_SMALL = icon("run");
	public static final ImageIcon STOP_ICON_SMALL = icon("stop");
	public static final ImageIcon COPY_ICON_SMALL = icon("copy");
	public static final ImageIcon PASTE_ICON_SMALL = icon("paste");
	public static final ImageIcon PROPERTIES_ICON_SMALL = icon("properties");
	public static final ImageIcon SAVE_AS_IMAGE_ICON_SMALL = icon("save_as_image");
	public static final ImageIcon ORTH_ARROW_ICON = icon("orth_arrow");
	public static final ImageIcon SIMPLE_ARROW_ICON = icon("simple_arrow");
	public static final ImageIcon ZOOM_IN_ICON = icon("zoom_in");
	public static final ImageIcon ZOOM_ORIGINAL_ICON = icon("zoom_original");
	public static final ImageIcon ZOOM_OUT_ICON = icon("zoom_out");

	private static ImageIcon icon(String name) {
		// The path has no leading slash, so getResource resolves it from this class's package. A
		// missing file makes getResource return null.
		return new ImageIcon(Common.class.getResource("icons/" + name + ".png"));
	}

	/* Cannot be instantiated */
	private Common() {
	}
}
