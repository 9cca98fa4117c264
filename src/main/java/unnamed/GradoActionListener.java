package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Gestione del cambiamento del grado. 
 *
 */
final class GradoActionListener implements ActionListener {

	/**
	 * Pannello al quale inoltrare l'evento.
	 */
	private FilingPanel owner;
	

	/**
	 * Inizializza il listener con il pannello che riceve l'evento. 
	 * @param ownerParam Pannello che riceve l'evento.
	 */
	GradoActionListener(FilingPanel ownerParam) {

		super();

		owner = ownerParam;
	}

	/**
	 * Inoltra al pannello il cambiamento del grado.
	 * 
	 * @param
	 * ae Informazioni sull'evento.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		// Nothing from the event is passed on; the panel has to work out the new grado by itself.
		owner.onGradoChanged();
	}

}
