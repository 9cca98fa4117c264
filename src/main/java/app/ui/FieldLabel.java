package app.ui;

import javax.swing.JLabel;

/** Classe per il componente per la visualizzazione della didascalia di un campo
 * <p>
 * Questo componente e' un comune JLabel dotato di riferimenti per la didascalia
 */
public class FieldLabel extends JLabel {
	public Object label = null; // riferimento alla didascalia del campo di testo
	
	public FieldLabel() {
		super();
	}
	
	public FieldLabel(String text) {
		super(text);
	}
}
