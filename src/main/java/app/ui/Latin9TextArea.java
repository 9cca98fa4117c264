package app.ui;

import java.awt.Component;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import javax.swing.JTextArea;

/** Classe per il componente per l'input interattivo di grandi quantita' di testo
 * <p>
 * Questo componente e' un JTextArea evoluto con gestione dei caratteri ISO-8859-15 durante l'inserimento
 */
public final class Latin9TextArea extends JTextArea {
	public boolean required = false; // true se il campo e' obbligatorio
	
	public Object linkedComponent = null; // riferimento ad un componente collegato, di solito JLabel come didascalia
	
	// metodo che tiene conto del componente collegato
	@Override
	public final void setEnabled(boolean value) {
			super.setEnabled(value);
			// The linked caption must be a Component; it is enabled and disabled together with the
			// area.
			if (this.linkedComponent != null) ((Component)this.linkedComponent).setEnabled(value);
	}
	
	// metodo che converte la stringa digitata in JTextArea in una stringa compatibile con il charset ISO-8859-15
	// in caso di errore restituisce la stringa originale
	private static String toLatin9(String str) {
	    // Round trip through ISO-8859-15: the encoder drops characters outside the charset, so
	    // "a€b" keeps all three but an ideograph between them vanishes. Malformed input still
	    // throws, and then the original string is returned unchanged.
	    String result = str;
	    Charset sourceCharset = null;
	    CharsetDecoder decoder = (sourceCharset = Charset.forName("iso-8859-15")).newDecoder();
	    CharsetEncoder encoder = null;
	    (encoder = sourceCharset.newEncoder()).onUnmappableCharacter(CodingErrorAction.IGNORE);
	    
	    try {
	        CharBuffer cb0 = decoder.decode(encoder.encode(CharBuffer.wrap(str)));
	        result = cb0.toString();
	    }
	    catch (CharacterCodingException e) {
	        System.out.println(e.getMessage().toString());
	    }
	    
	    return result;
	}
	
	// segnala al documento la sostituzione di una selezione e converte il testo inserito in ISO-8859-15
	@Override
	public final void replaceSelection(String str) {
		if (this.getDocument() instanceof TextLimitDocument) {
			((TextLimitDocument)this.getDocument()).setReplacingSelection(this.getSelectedText() != null && this.getSelectedText().length() > 0);
		}
		
		// The text is converted before insertion, so the document and any length check see the
		// filtered text.
		super.replaceSelection(toLatin9(str));
		
		if (this.getDocument() instanceof TextLimitDocument) {
			((TextLimitDocument)this.getDocument()).setReplacingSelection(false);
		}
	}
	
    public final String getValue() {
		return this.getText();
	}
	
	public final void setValue(String v) {
		this.setText(v);
	}
}
