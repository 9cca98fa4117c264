package app.ui;

import java.awt.Toolkit;
import java.text.DecimalFormat;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** Classe per il documento del campo di input per dato numerico con/senza virgola su campo testo
 * <p>
 * Contiene i metodi eventuali per una maschera dinamica di controllo per ogni tasto numerico premuto
 */
public final class NumericDocument extends PlainDocument {
	private String allowedChars = null;
	private boolean allowNegative = false;
	private char decimalSeparator = defaultDecimalSeparator();
	private int decimalDigits = 0;
	private int maxLength = 32;
	private boolean hasFocus = false;
	
	public NumericDocument(String allowedChars) {
		super();
        this.allowedChars = allowedChars;
    }
	
	public static char defaultDecimalSeparator() {
		DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance();
		
		return df.getDecimalFormatSymbols().getDecimalSeparator();
	}
	
	public static char defaultGroupingSeparator() {
		DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance();
		
		return df.getDecimalFormatSymbols().getGroupingSeparator();
	}
	
	public final void setAllowNegative(boolean allowNegative) {
		this.allowNegative = allowNegative;
		
		// Appends on every true call; NumberField builds a fresh document each time, so '-' is
		// added only once.
		if(this.allowNegative) this.allowedChars += "-";
	}
	
	public final void setDecimalSeparator(char v) {
		this.decimalSeparator = v;
	}
	
	public final void setDecimalDigits(int v) {
		this.decimalDigits = v;
	}
	
	public final void setMaxLength(int v) {
		this.maxLength = v;
	}
	
	public final void setHasFocus(boolean v) {
		this.hasFocus = v;
	}
	
	/* override del metodo di Document che ci permette di inserire tramite maschera
	 * 
	 *  Stabilisce come rispondere agli inserimenti di testo
	 * 
	 * (non-Javadoc)
	 * @see javax.swing.text.PlainDocument#insertString(int, java.lang.String, javax.swing.text.AttributeSet)
	 */
	@Override
	public final void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if(str == null) return;
		
		// con il focus accetta sia '.' che ',' come decimalSeparator
		if(this.hasFocus == true) {
			// Only the configured separator is in allowedChars, so the other one is mapped onto
			// it. Without focus the other one is rejected.
			if(this.decimalSeparator == ',') str = str.replace('.', ',');
			else if(this.decimalSeparator == '.') str = str.replace(',', '.');
		}
		
		// controllo che non superi la lunghezza massima ammessa
		if((this.getLength() + str.length()) > this.maxLength) {
			Toolkit.getDefaultToolkit().beep();
			
			return;
		}
		
		// scarto l'inserimento se almeno un carattere non e' ammesso
       	for(int i = 0; i < str.length(); i++) {
			// A single disallowed character rejects the whole string, without a beep.
			if(this.allowedChars.indexOf(String.valueOf(str.charAt(i))) == -1) return;
		}
      	
       	//b) controllo segno "-"
       	if(this.allowNegative == true) {
       		// se il segno "-" e' presente non in prima posizione, scarto l'inserimento del dato
       		if(str.indexOf("-") != -1) {
	       		// '-' is accepted only as the first character of a string inserted at offset 0.
	       		if(str.indexOf("-") != 0 || offs != 0) return;
       		}
       		// se il segno "-" e' gia' in prima posizione, scarto l'inserimento prima di esso
       		if(offs == 0 && this.getLength() > 0 && this.getText(0, 1).equals("-")) return;
       	}
       	
       	//c) controllo simbolo di decimalSeparator
		int pointIndex = -1;
		
		// se il carattere di decimalSeparator e' stato gia' inserito, si segnala e scarta l'inserimento del dato
		if((pointIndex = this.getText(0, this.getLength()).indexOf(this.decimalSeparator)) != -1) {
			// A second separator is rejected. pointIndex stays set for the digit check below.
			if(str.indexOf(this.decimalSeparator) != -1) {
				Toolkit.getDefaultToolkit().beep();
			
				return;
			}
		}
		
		// se il carattere di decimalSeparator e' presente ed e' stato superato il numero massimo di cifre alla destra del decimalSeparator
		if(pointIndex != -1 && offs > pointIndex) {
			// Digits already after the separator plus the new ones may not exceed decimalDigits.
			// "12,3" with 2 digits rejects "45" after the comma (1+2 > 2).
			if((this.getLength() - pointIndex - 1 + str.length()) > this.decimalDigits) {
				Toolkit.getDefaultToolkit().beep();
				
				return;
			}
		}
		
		// se il testo inserito contiene il decimalSeparator ed e' stato superato il numero massimo di cifre alla destra del decimalSeparator
		if(str.indexOf(this.decimalSeparator) != -1) {
			// When a separator is inserted, count the text right of offs plus the characters after
			// it in str. "1234" with 2 digits rejects "," at offset 1, since 3 digits would
			// follow.
			if((this.getLength() - offs + str.length() - str.indexOf(this.decimalSeparator) - 1) > this.decimalDigits) {
				Toolkit.getDefaultToolkit().beep();
				
				return;
			}
		}
		
		super.insertString(offs, str, a);
	}
}
