/*
 * Text field for numbers: a NumericDocument filters each keystroke, and a shared DecimalFormat
 * reads and writes the value. Both constructors store digits, separators and bounds, call
 * configureDocument to build the document from them, then attach a NumberFieldFocusListener.
 * configureFormat reloads the formatter before each parse or format, so it follows the current
 * fields. validateInput works on getBigDecimalValue, and the focus listener uses the same
 * formatter to change the text as focus moves.
 */
package app.ui;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.JTextField;
import javax.swing.SwingConstants;

/** Classe per il componente per la selezione interattiva di dati numerici in formato diverso
 */
public final class NumberField extends FormField {
	private boolean allowNegative = false;
	private boolean lenient = false;
	
	private char decimalSeparator = NumericDocument.defaultDecimalSeparator();
	private char groupingSeparator = NumericDocument.defaultGroupingSeparator();
	
	private int decimalDigits = 0; // default=0
	private int maxLength = 32;
	/**
	 * A value of 0 turns off the matching bound in validateInput, so only positive limits take
	 * effect.
	 */
	private int minValue = 0;
	private int maxValue = 0;

	/**
	 * Package-visible so NumberFieldFocusListener can format with it; configureFormat rewrites its
	 * settings before use.
	 */
	final DecimalFormat formatter = new DecimalFormat();
	
	public NumberField() {
		super();
		
		this.configureDocument();
		NumberField.installFocusListener(this);
	}
	
	public NumberField(int decimalDigits, char decimalSeparator, char groupingSeparator, int minValue, int maxValue) {
		super();
		
		this.decimalDigits = decimalDigits;
		this.decimalSeparator = decimalSeparator;
		this.groupingSeparator = groupingSeparator;
		this.minValue = minValue;
		this.maxValue = maxValue;
		
		this.configureDocument();
		NumberField.installFocusListener(this);
	}
	
	/**
	 * Puts a new empty NumericDocument in the field, so any typed text is lost. The decimal
	 * separator is allowed only when decimalDigits is above 0: with 2 digits and ',' the allowed
	 * set is the ten digits plus ','.
	 */
	private void configureDocument() {
		this.setHorizontalAlignment(SwingConstants.RIGHT);
		
		NumericDocument numDoc = null;
		(numDoc = new NumericDocument("0123456789" + (this.decimalDigits > 0 ? this.decimalSeparator : "") + "")).setAllowNegative(this.allowNegative);
		numDoc.setDecimalSeparator(this.decimalSeparator);
		numDoc.setDecimalDigits(this.decimalDigits);
		numDoc.setMaxLength(this.maxLength);
		this.setDocument(numDoc);
	}
	
	private void configureFormat() {
		// lenient e' sempre false
		DecimalFormatSymbols sym = null;
		(sym = new DecimalFormatSymbols()).setDecimalSeparator(this.decimalSeparator);
		sym.setGroupingSeparator(this.groupingSeparator);
		this.formatter.setDecimalFormatSymbols(sym);
		
		// With 2 digits and ',' as separator, 3.5 is formatted as "3,50"; with 0 digits the value
		// is rounded to a whole number.
		if(this.decimalDigits > 0) {
			this.formatter.setMinimumFractionDigits(this.decimalDigits);
			this.formatter.setMaximumFractionDigits(this.decimalDigits);
		}
		else {
			this.formatter.setMaximumFractionDigits(0);
		}
		
		this.formatter.setGroupingUsed(false);
	}
	
	@Override
	public final String getDisplayValue() {
		return this.getText();
	}
	
	@Override
	public final void setValue(String text) {
		// Sets the text as given, with no parsing or reformatting, unlike the numeric overloads
		// below.
		this.setText(text);
	}
	
	@Override
	public final boolean validateInput(String[] message) {
		// Empty text also ends here, because getBigDecimalValue returns null for it.
		if(this.getBigDecimalValue() == null) {
			if (message != null && message.length > 0) message[0] = ": valore \"" + this.getText() + "\" non valido";
			
			return false;
		}
		
		if(!this.allowNegative && this.getBigDecimalValue().compareTo(BigDecimal.valueOf(0)) < 0) {
			if (message != null && message.length > 0) message[0] = ": valore \"" + this.getText() + "\" non valido: non può essere negativo";
			
			return false;
		}
		
		if(this.minValue > 0 && this.getBigDecimalValue().compareTo(BigDecimal.valueOf(this.minValue)) < 0) {
			if (message != null && message.length > 0) message[0] = ": valore \"" + this.getText() + "\" non valido: non può essere inferiore a \"" + this.minValue + "\"";
			
			return false;
		}
		
		if(this.maxValue > 0 && this.getBigDecimalValue().compareTo(BigDecimal.valueOf(this.maxValue)) > 0) {
			if (message != null && message.length > 0) message[0] = ": valore \"" + this.getText() + "\" non valido: non può essere superiore a \"" + this.maxValue + "\"";
			
			return false;
		}
		
		return true;
	}
	
	public final BigDecimal getBigDecimalValue() {
		String text;
		
		if((text = getText()) != null && !text.equals("")) {
			this.configureFormat();
			this.formatter.setParseBigDecimal(true); // necessario per ottenere un BigDecimal dal parsing
			try {
				// parse reads the leading number and ignores what follows, so "12x" gives 12; only
				// text that does not start with a number throws, and the catch turns that into
				// null.
				return (BigDecimal)(this.formatter.parse(text));
			}
			catch(Exception e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * null clears the field; any other value is written with the configured fraction digits.
	 */
	public final void setBigDecimalValue(BigDecimal value) {
		if(value != null) {
			this.configureFormat();
			super.setText(this.formatter.format(value));
		}
		else this.setText("");
	}
	
	public final void setValue(double value) {
		this.configureFormat();
		super.setText(this.formatter.format(value));
	}
	public final void setValue(long value) {
		this.configureFormat();
		super.setText(this.formatter.format(value));
	}
	
	/**
	 * Rebuilds the document, which clears the text; with true, '-' is added to the allowed
	 * characters.
	 */
	public final void setAllowNegative(boolean allowNegative) {
		this.allowNegative = allowNegative;
		this.configureDocument();
	}

	public final void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		this.configureDocument();
	}
	
	/**
	 * Static helper used by both constructors.
	 */
	private static void installFocusListener(JTextField jTF) {
		jTF.addFocusListener(new NumberFieldFocusListener(jTF));
	}
}
