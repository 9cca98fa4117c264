package app.ui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/** Classe per il documento dei campi di testo di input
 * <p>
 * Contiene la versione base del documento specializzato con gestione della lunghezza e dell'occorrenza di maiuscolo/minuscolo
 */
public abstract class TextLimitDocument extends PlainDocument {
	private int maxLength = 0;	// se <= 0 la lunghezza e' illimitata
	private boolean upperCase = false;
	
	protected boolean replacingSelection = false; // indica se si sta' rimpiazzando o meno una selezione di caratteri
	
	protected JTextComponent textComponent = null; // riferimento diretto al componente di testo che usa il documento
	
	public TextLimitDocument() {
		this(0, false);
	}
	
	public TextLimitDocument(int maxLength, boolean upperCase) {
		super();
		
		this.maxLength = maxLength;
		this.upperCase = upperCase;
	}
	
	/**
	 * Returns the whole content, or an empty string if it cannot be read.
	 */
	private String currentText() {
		String s = "";
		
		try {
			s = super.getText(0, this.getLength());
		}
		catch (BadLocationException e) {
			// in caso di errore si restituisce la stringa vuota
		}
		
		return s;
	}
	
	@Override
	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		// The limit counts the whole existing text plus the new string, wherever the offset falls.
		String sTxt = this.currentText() + str;
		
		// il contenuto puo' raggiungere maxlength oppure essere illimitato
		if (maxLength <= 0 || sTxt.length() <= maxLength) {
			// se abilitato il maiuscolo
			if (this.upperCase == true) {
				// The conversion runs after the length check, so the check measures the original
				// string.
				str = str.toUpperCase();
			}
			
			super.insertString(offset, str, attr);
		}
		else Toolkit.getDefaultToolkit().beep();
	}
	
	public final void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		
		// somma la larghezza della lettera W alla larghezza della casella per fare spazio al cursore
		if (maxLength > 0 && this.textComponent != null) {
			Font font = this.textComponent.getFont();
			
			FontMetrics fm = null;
			int widthM = (fm = this.textComponent.getFontMetrics(font)).charWidth('W');
			
			Rectangle frameBound = null;
			(frameBound = this.textComponent.getBounds()).width = widthM * (maxLength + 1);
			this.textComponent.setBounds(frameBound);
		}
	}
	
	public final void setReplacingSelection(boolean v) {
		this.replacingSelection = v;
	}
	
	/**
	 * Set this before setMaxLength, otherwise the component is not resized.
	 */
	public final void setTextComponent(JTextComponent x) {
		this.textComponent = x;
	}
}
