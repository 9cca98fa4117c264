package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Aggiungi allegati alla busta telematica.
 *
 */
final class AddAttachmentsActionListener implements ActionListener {

	/**
	 * Pannello della busta al quale inoltrare l'evento. 
	 */
	private BustaPanel owner;

	/**
	 * Inizializza il listener con il pannello della busta.
	 * 
	 * @param ownerParam Ricevitore per l'inserimento allegati.
	 */
	AddAttachmentsActionListener(BustaPanel ownerParam) {

		super();

		// The panel is stored without a null check, so a null owner only fails with
		// NullPointerException when the first event arrives.
		owner = ownerParam;
	}

	/**
	 * Chiede di allegare file alla busta telematica.
	 * 
	 * @param
	 * ae Informazioni sull'evento.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		owner.addAttachments();
	}

}
