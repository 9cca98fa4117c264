package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Gestione del clic del mouse per vedere l'elemento selezionato.
 *
 */
final class ViewItemActionListener implements ActionListener {

	/**
	 * Pannello della busta al quale inoltrare l'evento. 
	 */
	private BustaPanel owner;

	/**
	 * Inizializza il listener con il pannello della busta.
	 * 
	 * @param ownerParam Pannello che riceve l'evento.
	 */
	ViewItemActionListener(BustaPanel ownerParam) {

		super();

		owner = ownerParam;
	}

	/**
	 * Richiede la visione dell'elemento selezionato.
	 * 
	 * @param
	 * ae Informazioni sull'evento.
	 */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		// The event passes no item along, so which element is shown is decided entirely by the
		// panel.
		owner.viewSelectedItem();
	}

}
