package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Classe per il listener associato al campo DateField con maschera
 */
public final class CaretResetListener extends MouseAdapter {
	/**
	 * The argument is not kept. The field is taken from each event's source instead.
	 */
	public CaretResetListener(DateField textField) {
		super();
	}
	
	@Override
	public final void mouseClicked(MouseEvent evt) {
		DateField textField = null;
		
		if ((textField = (DateField)evt.getSource()) != null) {
			String isoDate = null;
			
			// With no date entered, the caret goes to the start, so typing fills the mask from the
			// day onward.
			if ((isoDate = textField.getIsoDate()) == null || isoDate.length() <= 0) { // controlla se il campo contiene una data
				textField.setCaretPosition(0); // setta la posizione a zero quando la casella e' vuota
			}
		}
	}
}
