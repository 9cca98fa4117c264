package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Rimuove l'allegato selezionato dalla busta telematica.
 *
 */
final class RemoveAttachmentActionListener implements ActionListener {

	/**
	 * Pannello della busta al quale inoltrare l'evento. 
	 */
	private BustaPanel owner;

	/**
	 * Inizializza il listener con il pannello della busta. 
	 * 
	 * @param ownerParam Oggetto ricevente la richiesta di rimozione allegato.
	 */
	RemoveAttachmentActionListener(BustaPanel ownerParam) {

		super();

		owner = ownerParam;
	}

	/**
	 * Richiede la rimozione dell'allegato selezionato.
	 * 
	 * @param
	 * ae Informazioni sull'evento.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		// Which attachment is removed is left to the panel; the event argument is ignored and
		// carries no item reference.
		owner.removeAttachment();
	}

}
