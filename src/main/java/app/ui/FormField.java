package app.ui;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.text.Document;

/** Classe per il padre dei componenti dei form che contengono dati utente
 * <p>
 * Il campo del form tipicamente e' un campo con la possibilità di inserire un testo, modificabile o non
 */
public abstract class FormField extends JTextField {	
	public boolean required = false; // true se il campo e' obbligatorio
	
	public Object linkedComponent = null; // riferimento ad un componente collegato, di solito JLabel come didascalia
	public Object nodePath = null; // percorso del campo nello schema dell'atto
	public Object auxiliary = null; // riferimento ad un componente JComponent ancillare
	
	@Override
	public void setEnabled(boolean value) {
		super.setEnabled(value);
		// The linked component must be a java.awt.Component, or this cast throws
		// ClassCastException; it is enabled and disabled together with the field.
		if (this.linkedComponent != null) ((Component)this.linkedComponent).setEnabled(value);
	}
	
	// segnala al documento se si sta' rimpiazzando una selezione di caratteri
	@Override
	public void replaceSelection(String content) {
		// The document sees the replacing flag only while super.replaceSelection runs. It is reset
		// afterwards, so later inserts count as plain typing.
		if (this.getDocument() instanceof TextLimitDocument) {
			((TextLimitDocument)this.getDocument()).setReplacingSelection(this.getSelectedText() != null && this.getSelectedText().length() > 0);
		}
		
		super.replaceSelection(content);
		
		if (this.getDocument() instanceof TextLimitDocument) {
			((TextLimitDocument)this.getDocument()).setReplacingSelection(false);
		}
	}
	
	@Override
	public void setDocument(Document doc) {
		// The document is given its component before it is installed.
		if (doc instanceof TextLimitDocument) {
			((TextLimitDocument)doc).setTextComponent(this);
		}
		
		super.setDocument(doc);
	}
	
	public abstract void setValue(String text);
		
	public abstract String getDisplayValue(); // metodo polimorfo
	
	public abstract boolean validateInput(String[] message);  // metodo polimorfo
}
