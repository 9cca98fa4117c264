package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Inoltra il click del mouse sul tasto al pannello proprietario.
 *
 */
final class ApriDepositoActionListener implements ActionListener {

	/**
	 * Pannello che dovra' ricevere l'evento.
	 */
	private FilingPanel owner;

	/**
	 * Inizializza l'inoltro degli eventi al pannello.
	 * 
	 * @param ownerParam Pannello che riceve l'evento.
	 */
	ApriDepositoActionListener(FilingPanel ownerParam) {

		super();

		// Every click is handed to the static FilingPanel.onApri together with this owner panel.
		owner = ownerParam;
	}

	/**
	 * Gestione dell'evento di clic del mouse sul tasto.  
	 * 
	 * @param
	 * ae che e' associato all'evento intercettato.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		FilingPanel.onApri(owner, ae);
	}
}
