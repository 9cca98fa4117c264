/*
 * Non-modal wait window that holds one message label and repaints it synchronously with
 * paintImmediately, so new text is drawn at once instead of waiting for a queued repaint.
 */
package app.dialog;

import java.awt.BorderLayout;
import java.awt.Dialog;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

/** Finestra non modale di attesa "operazione in corso"
 */
public class WaitDialog extends JDialog {
	private final JLabel messageLabel = new JLabel();

	public WaitDialog() {
		// With no owner, setLocationRelativeTo(null) centres the dialog on the screen.
		this(null, 400, 100);
	}

	public WaitDialog(Dialog owner, int width, int height) {
		super(owner, "Attendere", false);
		messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		getContentPane().add(messageLabel, BorderLayout.CENTER);
		// The user cannot close it from the title bar; only show(false, ...) or setVisible hides
		// it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(width, height);
		setLocationRelativeTo(owner);
	}

	/** mostra o nasconde la finestra con il messaggio indicato, disegnandola subito
	 */
	public void show(boolean visible, String msg) {
		setMessage(msg);
		setVisible(visible);
		if (visible)
			messageLabel.paintImmediately(messageLabel.getVisibleRect());
	}

	public void setMessage(String msg) {
		messageLabel.setText(msg);
		if (isVisible())
			messageLabel.paintImmediately(messageLabel.getVisibleRect());
	}
}
