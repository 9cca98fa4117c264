package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Inoltra il click del mouse sul tasto al pannello proprietario.
 *
 */
final class NuovoDepositoActionListener implements ActionListener {

	/**
	 * Pannello nel quale richiamare l'evento generato dal componente grafico del programma.
	 */
	private FilingPanel owner;

	/**
	 * Inizializza l'inoltro degli eventi al pannello.
	 * 
	 * @param ownerParam Pannello che riceve l'evento.
	 */
	NuovoDepositoActionListener(FilingPanel ownerParam) {

		super();

		owner = ownerParam;
	}

	/**
	 * Gestione dell'evento di clic del mouse sul tasto in essere.
	 * 
	 * @param
	 * ae che e' associato all'evento.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		// onNuovo is static, so the panel that owns this listener is passed along as the target of
		// the event.
		FilingPanel.onNuovo(owner, ae);
	}
}
