package app.ui;

/** Classe per il documento del campo di testo illimitato
 * <p>
 * Contiene il comportamento predefinito per i campi di testo non limitati
 */
public final class UnlimitedDocument extends TextLimitDocument {
	/**
	 * Gives maxLength 0, so the length is unlimited, with no upper case.
	 */
	public UnlimitedDocument() {
		super();
	}
	
	public UnlimitedDocument(int maxLength, boolean upperCase) {
		super(maxLength, upperCase);
	}
}
