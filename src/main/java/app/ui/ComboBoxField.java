package app.ui;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JComboBox;

/** Classe per il componente per l'input interattivo di dati con combo box
 * <p>
 * Questo componente e' un JComboBox dotato di comportamenti evoluti
 */
public final class ComboBoxField extends JComboBox {
	public boolean required = false; // true se il campo e' obbligatorio
	
	public Object linkedComponent = null; // riferimento ad un componente collegato, di solito JLabel come didascalia
	public Object nodePath = null; // percorso del campo nello schema dell'atto
	public Object companionComponent = null; // riferimento ad un ulteriore componente collegato
	
	/**
	 * values and displayTexts are parallel by index. The combo items must match displayTexts in
	 * the same order for getValue to map the selection back.
	 */
	public Vector values = null;
	public Vector displayTexts = null;
	
	public ComboBoxField() {
		super();
	}
	
	public ComboBoxField(Vector values) {
		super(values);
	}
	
	public final String getDisplayValue() {
		return (String)this.getSelectedItem();
	}
	
	/**
	 * With values set, a selection outside its range gives null. Without values, the shown item
	 * itself is returned.
	 */
	public final String getValue() {
		String v = null;
		
		// se presenti i valori, restituisce quello corrispondente all'elemento selezionato
		if (this.values != null) {
			int idx;
			if ((idx = this.getSelectedIndex()) >= 0 && idx < this.values.size()) {
				v = (String)this.values.elementAt(idx);
			}
		}
		else v = (String)this.getSelectedItem();
		
		return v;
	}
	
	// seleziona il testo corrispondente al valore passato
	public final void setValue(String v) {
		// Mapping happens only when both lists are set. Otherwise v is selected directly as an
		// item.
		if (v != null && this.values != null && this.displayTexts != null) {
			for (int i = 0; i < this.values.size(); i++) {
				if (((String)this.values.elementAt(i)).equals(v)) {
					this.setSelectedItem((String)this.displayTexts.elementAt(i));
					return;
				}
			}
			
			// valore non trovato: nessuna selezione
			this.setSelectedItem(null);
		}
		else this.setSelectedItem(v);
	}
	
	// metodo che tiene conto dei componenti collegati
	@Override
	public final void setEnabled(boolean value) {
			super.setEnabled(value);
			// Linked objects must be AWT Components, or the cast throws.
			if (this.linkedComponent != null) ((Component)this.linkedComponent).setEnabled(value);
			if (this.companionComponent != null) ((Component)this.companionComponent).setEnabled(value);
	}
}
