package eu.pelviria.praxis.client.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Answers the dialogs of the client as a user would, from the test thread.
 */
final class Dialogs {

	/**
	 * Wait for the next dialog and answer it: an option pane gets the texts in its fields and is
	 * closed with the value, a file chooser gets the first text as its file (none cancels it),
	 * and another dialog is closed.
	 * 
	 * @return the message of an option pane, else the title of the dialog
	 */
	static String answer(Object value, String... texts) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog) {
					String[] seen = new String[1];
					SwingUtilities.invokeAndWait(() -> seen[0] = close((JDialog) w, value, texts));
					if (seen[0] != null) {
						edt(() -> {
						});
						return seen[0];
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog shown");
	}

	/** Run on the event thread, and wait until it and what it queued are done. */
	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	private static String close(JDialog d, Object value, String[] texts) {
		if (!d.isShowing()) {
			return null;
		}
		List<Component> all = new ArrayList<>();
		components(d, all);
		for (Component c : all) {
			if (c instanceof JFileChooser) {
				JFileChooser chooser = (JFileChooser) c;
				if (texts.length == 0) {
					chooser.cancelSelection();
				} else {
					chooser.setSelectedFile(new File(texts[0]));
					chooser.approveSelection();
				}
				return d.getTitle();
			}
			if (c instanceof JOptionPane) {
				JOptionPane pane = (JOptionPane) c;
				int t = 0;
				for (Component f : all) {
					if (f instanceof JTextField && t < texts.length) {
						((JTextField) f).setText(texts[t++]);
					}
				}
				for (Object o : pane.getSelectionValues() == null ? new Object[0] : pane.getSelectionValues()) {
					if (o.toString().equals(texts[0])) {
						pane.setInputValue(o);
					}
				}
				if (pane.getWantsInput() && texts.length > 0 && pane.getSelectionValues() == null) {
					pane.setInputValue(texts[0]);
				}
				pane.setValue(value);
				return pane.getMessage() instanceof String ? (String) pane.getMessage() : d.getTitle();
			}
		}
		d.dispose();
		return d.getTitle();
	}

	private static void components(Container c, List<Component> all) {
		for (Component child : c.getComponents()) {
			all.add(child);
			if (child instanceof Container) {
				components((Container) child, all);
			}
		}
	}
}
