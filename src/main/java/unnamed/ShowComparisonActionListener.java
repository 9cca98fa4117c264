package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Inoltra il clic del tasto al dialog di confronto atti.
 *
 */
final class ShowComparisonActionListener implements ActionListener {

	/**
	 * Oggetto al quale richiedere l'azione scelta dall'utente.
	 */
	private CompareAttiDialog owner = null;
	
	/**
	 * Inizializza l'inoltro degli eventi al dialog.
	 * 
	 * @param ownerParam Dialog che riceve l'evento.
	 */
	ShowComparisonActionListener(CompareAttiDialog ownerParam) {
		
		owner = ownerParam;
	}

	/**
	 * Gestione dell'evento di clic del mouse.
	 * 
	 * @param
	 * ae Associato all'evento.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		// Delegates to the dialog's static handler, passing the dialog given at construction along
		// with the event.
		CompareAttiDialog.showComparison(owner, ae);
	}

}
