package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Inoltra il click sul tasto "Licenza" al dialog di informazioni.
 */
final class LicenseActionListener implements ActionListener {

	private AboutDialog owner;

	LicenseActionListener(AboutDialog ownerParam) {
		// Keeps the dialog so the static handler shows the license from that dialog.
		owner = ownerParam;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		AboutDialog.showLicense(owner, ae);
	}
}
