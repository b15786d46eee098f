package eu.pelviria.praxis.client.ui.dialog;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * A message shown to the user in a modal dialog.
 */
public class MessageDialog {
	private final Component parent;
	private final String message;
	private final int type;
	private final String title;

	/**
	 * @param parent the component the dialog is centred on, or null
	 * @param type a message type of {@link JOptionPane}, such as ERROR_MESSAGE
	 */
	public MessageDialog(Component parent, String message, int type, String title) {
		this.parent = parent;
		this.message = message;
		this.type = type;
		this.title = title;
	}

	/**
	 * Show the dialog and wait until the user closes it.
	 */
	public void showDial() {
		JOptionPane.showMessageDialog(parent, message, title, type);
	}
}
