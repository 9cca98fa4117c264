package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Inoltra il click sul tasto al pannello della busta.
 *
 */
final class CreateEnvelopeActionListener implements ActionListener {

	/**
	 * Pannello della busta al quale inoltrare l'evento.
	 */
	private BustaPanel owner;

	/**
	 * Inizializza il listener con il pannello della busta.
	 * 
	 * @param ownerParam Pannello che riceve l'evento.
	 */
	CreateEnvelopeActionListener(BustaPanel ownerParam) {

		super();

		owner = ownerParam;
	}

	/**
	 * Inoltra l'evento al pannello della busta.
	 * 
	 * @param
	 * ae Informazioni sull'evento.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		// The panel given at construction is passed along with the event unchanged; this listener
		// keeps no other state.
		BustaPanel.createEnvelope(owner, ae);
	}

}
