package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Controller per l'evento di avanzamento in risposta alla pressione del tasto 'Avanti'
 */
final class NextButtonListener implements ActionListener {

	/** Indirizzo del wizard chiamante */
	private WizardPanel wizard = null;

	/**
	 * Costruttore dell'elemento
	 * 
	 * @param w
	 */
	NextButtonListener(WizardPanel w) {
		this.wizard = w;
	}

	/**
     * Valuta la fattibilita' di un passo successivo a quello corrente. Nel caso positivo, lo
     * attua.
     */
	public final void actionPerformed(ActionEvent e) {
		// goNext receives the event itself; any Throwable it throws, errors included, goes to
		// showError instead of leaving the listener.
		try {
			this.wizard.goNext(e);
		} catch (Throwable t) {
			CourtFilingUtils.showError(t);
		}
	}

}
