package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Classe che recepisce il cambiamento di registro. 
 *
 */
final class RegistroActionListener implements ActionListener {

	/**
	 * Pannello al quale inoltrare l'evento.
	 */
	private FilingPanel owner;

	/**
	 * Inizializza l'ascoltatore con il pannello che riceve l'evento. 
	 * @param ownerParam Pannello che riceve l'evento.
	 */
	RegistroActionListener(FilingPanel ownerParam) {

		super();

		owner = ownerParam;
	}

	/**
	 * Inoltra al pannello il cambiamento di registro.
	 * 
	 * @param
	 * ae Informazioni sull'evento.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		// Every action, whatever its source or command string, is forwarded as a registro change,
		// so attach it only to that control.
		owner.onRegistroChanged();
	}

}
