package unnamed;

import app.ui.TextLimitDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

public final class FilterTextField extends TextLimitDocument {

	public FilterTextField(FilingPanel owner, int sizeParam, boolean aChoice) {
		
		super(sizeParam, false);
	}

	/**
	 * Accetta il testo solo se composto da lettere, cifre e dai caratteri ammessi in piu'.
	 */
	@Override
	public final void insertString(int offs, String str, AttributeSet a) throws BadLocationException {

		boolean flag = false;
		char cp = 0;
		int codePoint = 0;

		String extra = "-_ .()";

		for (int i = 0; i < str.length(); i++) {
			cp = str.charAt(i);
			codePoint = Character.getType(cp);
			if (codePoint == Character.LOWERCASE_LETTER || codePoint == Character.UPPERCASE_LETTER || codePoint == Character.DECIMAL_DIGIT_NUMBER || extra.indexOf(cp) >= 0) {
				flag = true;
			}
			else {
				flag = false;
			}

			if (!flag) {
				return;
			}

		}

		super.insertString(offs, str, a);
	}
}
