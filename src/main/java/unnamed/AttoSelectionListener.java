package unnamed;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Classe dedicata a trattare l'evento di selezione di un atto.
 *
 */
final class AttoSelectionListener implements ListSelectionListener {

	/**
	 * Pannello al quale inoltrare l'evento.
	 */
	private FilingPanel owner = null;
	
	/**
	 * Inizializza il listener con il pannello che riceve l'evento di selezione.
	 * 
	 * @param ownerParam Pannello che riceve l'evento.
	 */
	AttoSelectionListener(FilingPanel ownerParam) {

		super();

		owner = ownerParam;
	}

	/**
	 * Inoltra al pannello la selezione dell'atto.
	 * 
	 * @param e Informazioni sull'evento di selezione.
	 */
	@Override
	public final void valueChanged(ListSelectionEvent e) {

		// Every selection event is forwarded, including those sent while the selection is still
		// adjusting.
		owner.onAttoSelected();
	}

}
