package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Input di evento cambiamento di ruolo. 
 *
 */
final class RuoloActionListener implements ActionListener {

	/**
	 * Pannello al quale inoltrare l'evento.
	 */
	private FilingPanel owner;
	
	/**
	 * Inizializza un collegamento con il pannello che riceve l'evento. 
	 * @param ownerParam Pannello che riceve l'evento.
	 */
	RuoloActionListener(FilingPanel ownerParam) {

		super();

		// Assigned only here; a null panel is not rejected and causes NullPointerException when an
		// event is first delivered.
		owner = ownerParam;
	}

	/**
	 * Inoltra al pannello il cambiamento di ruolo.  
	 * 
	 * @param
	 * ae Informazioni sull'evento.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		owner.onRuoloChanged();
	}

}
