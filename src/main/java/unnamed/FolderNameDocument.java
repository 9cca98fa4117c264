/*
 * Filters typed or pasted text so that only letters, digits and the characters in the extra set
 * reach the size-limited superclass document.
 */
package unnamed;

import app.ui.TextLimitDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

public final class FolderNameDocument extends TextLimitDocument {

	public FolderNameDocument(FilingPanel owner, int sizeParam, boolean aChoice) {
		
		super(sizeParam, false);
	}

	/**
	 * Accetta il testo solo se composto da lettere, cifre e dai caratteri ammessi in piu'.
	 */
	@Override
	public final void insertString(int offs, String str, AttributeSet a) throws BadLocationException {

		boolean flag = false;
		char cp = 0;
		int charType = 0;

		String extra = "-_ .()";

		// A single disallowed character rejects the whole insertion, so pasting "ab/c" inserts
		// nothing rather than "ab".
		for (int i = 0; i < str.length(); i++) {
			cp = str.charAt(i);
			// Letters are checked by Unicode category, so accented letters such as è pass.
			charType = Character.getType(cp);
			if (charType == Character.LOWERCASE_LETTER || charType == Character.UPPERCASE_LETTER || charType == Character.DECIMAL_DIGIT_NUMBER || extra.indexOf(cp) >= 0) {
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
