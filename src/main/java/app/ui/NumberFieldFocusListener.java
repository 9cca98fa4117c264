/*
 * Focus handler that switches a NumberField between edit and display form. On focus gained it lets
 * the document accept either '.' or ',', rewrites the text without grouping and selects it. On
 * focus lost it clears that flag and reformats with the field's fraction digits. It ignores
 * disabled or read-only fields.
 */
package app.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;

import javax.swing.JTextField;

final class NumberFieldFocusListener extends FocusAdapter {
	private JTextField textField = null;
	
	NumberFieldFocusListener(JTextField textField) {
		super();
		
		this.textField = textField;
	}
	
	@Override
	public final void focusGained(FocusEvent evt) {
		if(!this.textField.isEditable() || !this.textField.isEnabled()) return;
		
		if(!(this.textField instanceof NumberField)) return;

		NumberField field = (NumberField)this.textField;
		((NumericDocument)field.getDocument()).setHasFocus(true);
 
		try {
			BigDecimal bigDecimal = field.getBigDecimalValue();
			field.formatter.setGroupingUsed(false);
			// For empty or unparsable text format receives null and throws, so the catch empties
			// the field.
			field.setText(field.formatter.format(bigDecimal));
			field.selectAll();
		}
		catch(Exception e) {
			field.setText("");
		}
	}
	
	@Override
	public final void focusLost(FocusEvent evt) {
		if(!this.textField.isEditable() || !this.textField.isEnabled()) return;
		
		if(!(this.textField instanceof NumberField)) return;

		NumberField field = (NumberField)this.textField;
		((NumericDocument)field.getDocument()).setHasFocus(false);
 
		try {
			field.setBigDecimalValue(field.getBigDecimalValue());
		}
		catch(Exception e) {
			field.setText("");
		}
	}
}
