package app.ui;

import javax.swing.JLabel;

/** Classe per il componente per la visualizzazione della didascalia di un campo
 * <p>
 * Questo componente e' un comune JLabel dotato di riferimenti per la didascalia
 */
public class FieldLabel extends JLabel {
	/**
	 * Untyped so any path form can be stored; nothing in this class reads it.
	 */
	public Object nodePath = null; // percorso del campo nello schema dell'atto
	
	public FieldLabel() {
		super();
	}
	
	public FieldLabel(String text) {
		super(text);
	}
}
