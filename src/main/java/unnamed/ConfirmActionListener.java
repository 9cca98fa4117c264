package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Inoltra il click sul tasto "Chiudi" al dialog di informazioni.
 */
final class ConfirmActionListener implements ActionListener {

	private AboutDialog owner;

	ConfirmActionListener(AboutDialog ownerParam) {
		owner = ownerParam;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		// Closing goes through AboutDialog.closeDialog with the owning dialog and the event.
		AboutDialog.closeDialog(owner, ae);
	}
}
