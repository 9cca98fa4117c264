package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Inoltra il click sul tasto di modifica dell'allegato selezionato.
 *
 */
final class EditAttachmentActionListener implements ActionListener {

	/**
	 * Pannello della busta al quale inoltrare l'evento. 
	 */
	private BustaPanel owner;

	/**
	 * Inizializza il listener con il pannello della busta.
	 * 
	 * @param ownerParam Pannello che riceve l'evento.
	 */
	EditAttachmentActionListener(BustaPanel ownerParam) {

		super();

		// The panel is kept for the listener's lifetime; a null value is accepted here and
		// surfaces only on the first click.
		owner = ownerParam;
	}

	/**
	 * Richiede al pannello di modificare l'allegato selezionato.
	 * 
	 * @param
	 * ae Informazioni sull'evento.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		owner.editSelectedAttachment();
	}

}
