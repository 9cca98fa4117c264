package unnamed;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Invio del cambiamento di selezione nell'albero della busta telematica.
 *
 */
final class TreeSelectionForwarder implements TreeSelectionListener {

	/**
	 * Pannello della busta al quale inoltrare l'evento. 
	 */
	private BustaPanel owner;

	/**
	 * Inizializza il listener con il pannello della busta.
	 * 
	 * @param ownerParam Ricevitore per accesso a struttura albero.
	 */
	TreeSelectionForwarder(BustaPanel ownerParam) {

		super();

		owner = ownerParam;
	}

	/**
	 * Inoltra il cambiamento di selezione al pannello della busta.
	 * 
	 * @param
	 * e Informazioni sull'evento di selezione dell'albero.
	 */
	@Override
	public final void valueChanged(TreeSelectionEvent e) {

		// Every selection change in the envelope tree is passed unchanged to the panel's static
		// handler.
		BustaPanel.handleTreeSelection(owner, e);
	}

}
