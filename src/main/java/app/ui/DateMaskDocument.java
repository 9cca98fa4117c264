package app.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/** Classe per il documento del campo di input di data su campo testo con maschera (default)
 * <p>
 * Contiene i metodi per l'inserimento tramite maschera dei caratteri della data
 */
public final class DateMaskDocument extends TextLimitDocument {	
	private char separator = '/';
	private char defaultChar = ' ';
	
	/**
	 * Set by remove() while a selection is being replaced. The next insertString removes and
	 * refills exactly this many characters.
	 */
	private int replacementLength = 0; // se > 0 e' la lunghezza del testo da rimpiazzare (tipicamente inferiore al testo passato)
	
	public DateMaskDocument() {
		this('/', ' ');
	}
	
	private DateMaskDocument(char separator, char defaultChar) {
		super();
		this.separator = separator;
		this.defaultChar = defaultChar;
		
		try {
			// From here on the document always holds the full 10-character mask. The parent insert
			// skips the mask logic.
			super.insertString(0, this.emptyMask(), null);
			
			// Cleared so that only later edits are treated as selection replacements.
			super.replacingSelection = false;
		}
		catch (BadLocationException e) {
			// nulla da fare
		}
	}
	
	public final char getDefaultChar() {
		return this.defaultChar;
	}
	
	private String emptyDay() {
		return String.copyValueOf(new char[] {  this.defaultChar,  this.defaultChar});
	}
	
	private String emptyMonth() {
		return String.copyValueOf(new char[] {  this.defaultChar,  this.defaultChar});
	}
	
	private String emptyYear() {
		return String.copyValueOf(new char[] {  this.defaultChar,  this.defaultChar,  this.defaultChar,  this.defaultChar});
	}
	
	private String emptyMask() {
		StringBuilder s = null;
		(s = new StringBuilder()).append(this.emptyDay());
		s.append(this.separator);
		s.append(this.emptyMonth());
		s.append(this.separator);
		s.append(this.emptyYear());
		
		return s.toString();
	}
	
	private static boolean isAllDigits(String x) {
		for (int i = 0; i < x.length(); i++) {
			if (!Character.isDigit(x.charAt(i))) return false;
		}
		
		return true;
	}
	
	private static int indexOfDigit(int start, String x) {
		for (int i = start; i < x.length(); i++) {
			if (Character.isDigit(x.charAt(i))) return i;
		}
		
		return -1;
	}
	
	/**
	 * Second separator index: 2 + 1 + 2 = 5. The first separator sits at 2.
	 */
	private int secondSeparatorIndex() {
		return this.emptyDay().length() + 1 + this.emptyMonth().length();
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
		// Offsets at or past 10 are dropped, and so is null text.
		if (str == null || offs >= this.emptyMask().length()) { // offset passato dall'utente non ammissibile (oltre la maschera)
			return;
		}
		
		str = str.trim();
		
		// A pasted date such as "12/34/5678" loses its separators only when both separator
		// positions hold non-digits.
		if (str.length() == this.emptyMask().length()) { // il testo da inserire ha la lunghezza della maschera, ad esempio incollando una data
			if (!Character.isDigit(str.charAt(this.emptyDay().length())) && (!Character.isDigit(str.charAt(this.secondSeparatorIndex())))) { // rimuove i separatori
				StringBuilder sb = new StringBuilder(str);
				
				// After the first delete the second separator moves from 5 to 4, hence the -1.
				sb.delete(this.emptyDay().length(), this.emptyDay().length() + 1);
				sb.delete(this.secondSeparatorIndex() - 1, this.secondSeparatorIndex());
				str = sb.toString();
			}
		}
		
		// Eight characters are read as ddMMyyyy. A group holding a non-digit that is not fully
		// blank is reset to placeholders, and the whole text is replaced.
		if (str.length() == this.emptyDay().length() + this.emptyMonth().length() + this.emptyYear().length()) { // quando i campi sono XX|XX|XXXX
			String sDay = str.substring(0, 2);
			String sMonth = str.substring(2, 4);
			String sYear = str.substring(4);
			
			if (!isAllDigits(sDay) && !sDay.equals(this.emptyDay())) sDay = this.emptyDay();
			if (!isAllDigits(sMonth) && !sMonth.equals(this.emptyMonth())) sMonth = this.emptyMonth();
			if (!isAllDigits(sYear) && !sYear.equals(this.emptyYear())) sYear = this.emptyYear();
			
			super.remove(0, this.getLength());
			
			super.insertString(0, sDay + this.separator + sMonth + this.separator + sYear, a); 
		}
		else { // qualsiasi altra cosa
			int inputIdx = 0;
			int lengthTxt = str.length(); // di default quella del testo da inserire
			
			// in sostituzione di una selezione valutiamo la lunghezza del testo da rimpiazzare
			if (this.replacingSelection == true) {
				// When a selection is replaced, the selected characters are removed now and
				// exactly that many positions are refilled, so typed text longer than the
				// selection is cut short.
				super.remove(offs, this.replacementLength);
				lengthTxt = this.replacementLength;
			}
			
			// Writes over positions one by one, so the length stays 10. Separator positions are
			// rewritten and consume no input.
			for (int i = offs; i < offs + lengthTxt && i < this.emptyMask().length(); i++) { // non oltre la fine della maschera
				if (i == this.emptyDay().length() || i == this.secondSeparatorIndex()) { // siamo da' inserire un separatore
					this.replaceChar(i, String.valueOf(this.separator), this.replacingSelection);
				}
				else {
					if (inputIdx < str.length()) {
						if (Character.isDigit(str.charAt(inputIdx))) { // se carattere e' numero lo inserisco ...
							this.replaceChar(i, String.valueOf(str.charAt(inputIdx)), this.replacingSelection);
						}
						else if ((inputIdx = indexOfDigit(inputIdx, str)) >= 0) { // ... altrimenti cerco il prossimo numero
							// A non-digit is skipped by jumping to the next digit in the input.
							this.replaceChar(i, String.valueOf(str.charAt(inputIdx)), this.replacingSelection);
						}
						else {
							// No digit left in the input, so the position gets a placeholder.
							this.replaceChar(i, String.valueOf(this.defaultChar), this.replacingSelection);
						}
						
						inputIdx++;
					}
					else {
						// testo da inserire esaurito: carattere di default
						this.replaceChar(i, String.valueOf(this.defaultChar), this.replacingSelection);
					}
				}				
			}
			
			// Typing just before a separator moves the caret past it, e.g. one digit at offset 1
			// leaves the caret at 3.
			if (offs + 1 < this.emptyMask().length() && (offs + 1 == this.emptyDay().length() || offs + 1 == this.secondSeparatorIndex())) { // qualsiasi input arriva prima di un separatore
				this.textComponent.setCaretPosition((offs + str.length()) + 1); // salto il separatore e mi posiziono nella prossima cifra
			}
			else {
				// Otherwise the caret follows the input, capped at the document length.
				this.textComponent.setCaretPosition(Math.min(offs + str.length(), this.getLength()));
			}
		}
	}
	
	private void replaceChar(int idx, String c, boolean selectedText) throws BadLocationException {
		// With a pending selection the characters were already removed in bulk, so only the insert
		// happens.
		if (selectedText == false) super.remove(idx, c.length()); // è necessario cancellare il carattere prima di inserirlo di nuovo, evitando di cancellare un campo selezionato
		
		super.insertString(idx, c, null);
	}
	
	/* metodo che deve essere richiamato durante la gestione del carattere di cancellazione
	 * 
	 * (non-Javadoc)
	 * @see javax.swing.text.PlainDocument#remove(int, int)
	 */
	@Override
	public final void remove(int offs, int len) throws BadLocationException {
		// The caret is read before the change to tell a forward delete from a backspace.
		int caretPosition = this.textComponent.getCaretPosition();
		
		// in sostituzione di una selezione non facciamo niente e la cancellazione sara' gestita dal prossimo inserimento
		if (this.replacingSelection == true) {
			// Deferred: the selection stays in place until the following insertString handles it.
			this.replacementLength = len; // memorizzo la lunghezza da rimpiazzare al prossimo inserimento
			
			return;
		}
		
		// cancella qualsiasi cosa il programmatore dica di cancellare
		super.remove(offs, len);
		
		// se il testo e' vuoto si torna alla maschera vuota
		if (this.getLength() == 0) {
			// Removing everything brings back the empty mask, so the text never stays shorter than
			// 10.
			super.insertString(0, this.emptyMask(), null);
			
			this.textComponent.setCaretPosition(0);
			return;
		}
	       
		// A single character is replaced by a separator or placeholder, so later positions do not
		// shift.
		if (len == 1) {
			if (offs == this.emptyDay().length() || offs == this.secondSeparatorIndex()) { // sono su separatore?
				super.insertString(offs, String.valueOf(this.separator), null);
				
				// Caret at offs means a forward delete on the separator, so the caret moves past
				// it. Otherwise it stays before it.
				if (caretPosition == offs) { // se sono il separatore
					this.textComponent.setCaretPosition(offs + 1); // mi sposto in avanti di default
				}
				else {
					this.textComponent.setCaretPosition(offs);
				}
			}
			else { // altrimenti metto il carattere di default
				super.insertString(offs, String.valueOf(this.defaultChar), null);
	            
				// Caret after offs means a backspace, so the caret stays on the cleared position.
				if (caretPosition > offs) { // sono andato a sinistra per eliminare, rimango sullo stesso carattere
					this.textComponent.setCaretPosition(offs);
				}
			}		
		}
		else { // cancellati più caratteri sotto forma di una selezione
			// Every removed position is refilled in order, restoring separators at 2 and 5.
			for (int i = 0; i < len; i++) {
				if (offs + i == this.emptyDay().length() || offs + i == this.secondSeparatorIndex()) { // sono su separatore?
					super.insertString(offs + i, String.valueOf(this.separator), null);
				}
				else { // altrimenti metto il carattere di default
					super.insertString(offs + i, String.valueOf(this.defaultChar), null);
				}
				
				this.textComponent.setCaretPosition(offs); // posiziono sul caretPosition INIZIALE del testo cancellato
			}
		}
	}
}
