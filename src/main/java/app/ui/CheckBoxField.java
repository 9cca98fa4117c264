package app.ui;

import javax.swing.JCheckBox;

/** Classe per il componente per l'input interattivo di dati con casella di spunta
 * <p>
 * Questo componente e' un comune JCheckBox dotato di riferimenti per la didascalia
 */
public final class CheckBoxField extends JCheckBox {
	/**
	 * Reference to the field's caption; stays null until a caption is assigned.
	 */
	public Object label = null; // riferimento alla didascalia del campo di testo
}
