package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Controller per l'abbandono della procedura tramite il tasto 'Annulla'
 */
final class CancelButtonListener implements ActionListener {

	/** Indirizzo del wizard chiamante */
	private WizardPanel wizard = null;

	/**
	 * Costruttore dell'elemento
	 * 
	 * @param w
	 */
	CancelButtonListener(WizardPanel w) {
		this.wizard = w;
	}

	/**
     * Delega al wizard la gestione dell'annullamento della procedura.
     */
	public final void actionPerformed(ActionEvent e) {
		// Catching Throwable keeps any failure of onCancel, errors included, inside the listener
		// and hands it to showError.
		try {
			this.wizard.onCancel();
		} catch (Throwable t) {
			CourtFilingUtils.showError(t);
		}
	}
}
