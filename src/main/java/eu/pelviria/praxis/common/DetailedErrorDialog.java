/*
 * Builds a modal dialog over the given frame: the message on top, the exception's stack trace in a
 * read-only scrollable area, and a button that disposes it; the caller still has to show it.
 */
package eu.pelviria.praxis.common;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A modal dialog showing a message and the stack trace of an exception.
 */
public class DetailedErrorDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public DetailedErrorDialog(Frame owner, String title, String message, Exception e) {
		super(owner, title, true);
		StringWriter trace = new StringWriter();
		// Printing into a StringWriter turns the whole trace, causes included, into text.
		e.printStackTrace(new PrintWriter(trace));
		JTextArea text = new JTextArea(trace.toString(), 15, 70);
		text.setEditable(false);
		JButton close = new JButton(I18N.s("UI.dialog.close"));
		close.addActionListener(a -> dispose());
		add(new JLabel(message), BorderLayout.NORTH);
		add(new JScrollPane(text), BorderLayout.CENTER);
		add(close, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}
}
