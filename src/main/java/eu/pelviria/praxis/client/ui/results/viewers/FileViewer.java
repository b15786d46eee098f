package eu.pelviria.praxis.client.ui.results.viewers;

import eu.pelviria.praxis.client.ui.FrameUI;
import eu.pelviria.praxis.client.ui.dialog.MessageDialog;
import eu.pelviria.praxis.common.I18N;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the text of a file in a window of its own.
 */
public class FileViewer {

	/**
	 * Show a file; a file that cannot be read is told in a message.
	 */
	public void execute(String filename) {
		try {
			JTextArea text = new JTextArea(new String(Files.readAllBytes(new File(filename).toPath())), 25, 80);
			text.setEditable(false);
			JDialog d = new JDialog(FrameUI.FRAME_UI, new File(filename).getName());
			d.add(new JScrollPane(text));
			d.pack();
			d.setLocationRelativeTo(FrameUI.FRAME_UI);
			d.setVisible(true);
		} catch (IOException e) {
			new MessageDialog(FrameUI.FRAME_UI, I18N.s("UI.dialog.cannot_read", filename, e.getMessage()),
					JOptionPane.ERROR_MESSAGE, I18N.s("UI.dialog.error_title")).showDial();
		}
	}
}
