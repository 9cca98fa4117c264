package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Gestione dell'evento di cambiamento dell'oggetto. 
 *
 */
final class OggettoActionListener implements ActionListener {

	/**
	 * Pannello al quale inoltrare l'evento.
	 */
	private FilingPanel owner;

	/**
	 * Package-private, so only classes in this package can attach this listener to a FilingPanel.
	 */
	OggettoActionListener(FilingPanel ownerParam) {

		super();

		owner = ownerParam;
	}

	/**
	 * Inoltra al pannello il cambiamento dell'oggetto.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		owner.onOggettoChanged();
	}
}
