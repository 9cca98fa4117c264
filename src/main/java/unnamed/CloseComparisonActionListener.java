package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Classe dedicata ad accogliere il click sul tasto di chiusura del dialog di confronto atti.
 *
 */
final class CloseComparisonActionListener implements ActionListener {

	/**
	 * Dialog al quale inoltrare la richiesta.
	 */
	private CompareAttiDialog owner = null;
	
	/**
	 * Inizializza l'inoltro degli eventi al dialog.
	 * 
	 * @param ownerParam
	 * Dialog che riceve l'evento.
	 */
	CloseComparisonActionListener(CompareAttiDialog ownerParam) {
		
		// The dialog is held so that each click can be routed to its cancel().
		owner = ownerParam;
	}

	/**
	 * Gestione dell'evento di clic del mouse.
	 * 
	 * @param
	 * ae che e' associato all'evento.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		// cancel() clears confirmed and hides the comparison dialog.
		owner.cancel();
	}
}
