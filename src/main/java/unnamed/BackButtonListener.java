package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Controller dell'azione di pressione del tasto retrocedi
 */
final class BackButtonListener implements ActionListener {

	/** Indirizzo del wizard chiamante */
	private WizardPanel wizard = null;

	/**
	 * Costruttore dell'elemento
	 * 
	 * @param w
	 */
	BackButtonListener(WizardPanel w) {
		this.wizard = w;
	}

	/**
     * Pressione del pulsante di retrocessione di uno step.
     */
	public final void actionPerformed(ActionEvent e) {
		// Any failure from goBack, errors included, goes to showError instead of escaping the
		// listener.
		try {
			this.wizard.goBack(e);
		} catch (Throwable t) {
			CourtFilingUtils.showError(t);
		}
	}

}
