package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Inoltra il click del mouse sul tasto al pannello proprietario.
 *
 */
final class ReloadAttoActionListener implements ActionListener {

	/**
	 * Pannello nel quale inoltrare l'evento intercettato.
	 */
	private FilingPanel owner;

	/**
	 * Inizializza l'inoltro degli eventi al pannello.
	 * 
	 * @param ownerParam Pannello che riceve l'evento.
	 */
	ReloadAttoActionListener(FilingPanel ownerParam) {

		// The panel reference is the only state; every click goes to the same owner.
		super();

		owner = ownerParam;
	}

	/**
	 * Gestione dell'evento di clic del mouse sul tasto previsto.
	 * 
	 * @param
	 * ae che e' associato all'evento.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		// All handling lives in a static method of the panel; this listener only keeps the owner
		// needed to call it.
		FilingPanel.onReloadAtto(owner, ae);
	}
}
