package unnamed;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Controller per la cella selezionata nel monitoraggio dei passaggi
 */
final class StepSelectionListener implements ListSelectionListener {

	/** Indirizzo del wizard chiamante */
	private WizardPanel wizard = null;

	/**
	 * Costruttore dell'elemento
	 * 
	 * @param w
	 */
	StepSelectionListener(WizardPanel w) {
		this.wizard = w;
	}

	/**
     * Identifica l'indice del passo selezionato nel monitoraggio della procedura.
     */
	public final void valueChanged(ListSelectionEvent e) {
		// The source must be a ListSelectionModel; registering this listener on the JList itself
		// would fail this cast.
		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		int i = lsm.getMinSelectionIndex();
		// A value of -1 means nothing is selected, so selectStep is skipped.
		if (i >= 0) {
			this.wizard.selectStep(i);
		}
	}

}
