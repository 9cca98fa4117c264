/*
 * Drives Swing text documents and input fields that restrict and validate typed values: numeric
 * documents, upper-casing length-limited text, a masked date field with bounds, a pattern field
 * and a number field. Validation returns a boolean and puts the message fragment in a one-slot
 * array.
 */
package app.ui;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.Test;

public class FieldRulesTest {

  static String text(Document d) throws BadLocationException {
    return d.getText(0, d.getLength());
  }

  @Test
  public void numericDocumentAcceptsDigitsAndOneSeparatorWithinDecimals() throws Exception {
    // The constructor string lists the allowed characters; with two decimals and max length 8, the
    // inserts below trace 123,4 and then 123,45.
    NumericDocument d = new NumericDocument("0123456789,");
    d.setDecimalSeparator(',');
    d.setDecimalDigits(2);
    d.setMaxLength(8);
    d.insertString(0, "12a", null);          // a refused character drops the whole insert
    assertEquals("", text(d));
    d.insertString(0, "123,4", null);
    d.insertString(5, ",", null);             // second separator refused
    d.insertString(5, "56", null);            // third decimal refused
    assertEquals("123,4", text(d));
    d.insertString(5, "5", null);
    d.insertString(0, "9999", null);          // past max length
    assertEquals("123,45", text(d));
    d.setHasFocus(true);
    NumericDocument n = new NumericDocument("0123456789-,");
    n.setDecimalSeparator(',');
    n.setAllowNegative(true);
    n.insertString(0, "1", null);
    n.insertString(1, "-", null);             // minus only in first position
    // Once the minus at position 1 is refused, the same minus at position 0 is accepted, giving
    // -1.
    n.insertString(0, "-", null);
    assertEquals("-1", text(n));
  }

  @Test
  public void textLimitDocumentCutsAtMaxLengthAndUpperCases() throws Exception {
    // Max length 5 with upper-casing: after the three inserts the text holds exactly five
    // upper-cased characters, nothing beyond the limit.
    UnlimitedDocument d = new UnlimitedDocument(5, true);
    d.insertString(0, "abc", null);
    d.insertString(3, "def", null);
    d.insertString(3, "de", null);
    assertEquals("ABCDE", text(d));
    UnlimitedDocument free = new UnlimitedDocument();
    free.insertString(0, "senza limite di lunghezza", null);
    assertEquals("senza limite di lunghezza", text(free));
  }

  @Test
  public void dateFieldMasksInputAndChecksDateAndBounds() {
    DateField f = new DateField("20200101", "20301231");
    // Bare digits are shown through the dd/MM/yyyy mask, while getIsoDate returns year, month and
    // day with no separators.
    f.setText("01022024");
    assertEquals("01/02/2024", f.getText());
    assertEquals("20240201", f.getIsoDate());
    String[] msg = new String[1];
    assertTrue(f.validateInput(msg));
    f.setText("31/02/2024");
    assertFalse(f.validateInput(msg));
    assertEquals(" non valida", msg[0]);
    f.setText("31122019");
    assertFalse(f.validateInput(msg));
    // The lower bound from the constructor is echoed as dd-MM-yyyy in the message.
    assertEquals(" non valida: non deve essere antecedente a \"01-01-2020\"", msg[0]);
    f.setText("01/01/2031");
    assertFalse(f.validateInput(msg));
    // An empty value leaves only the mask's blanks and slashes and is accepted.
    f.setText("");
    assertEquals("  /  /    ", f.getText());
    assertTrue(f.validateInput(msg));
  }

  @Test
  public void maxLengthPatternFieldTruncatesAndMatchesAnyPattern() {
    Vector patterns = new Vector();
    patterns.add("[A-Z]{2}");
    patterns.add("[0-9]{5}");
    // Length 5 truncates 1234567 to 12345, which passes because a value needs to match only one
    // pattern; a failure message quotes the first pattern.
    MaxLengthPatternField f = new MaxLengthPatternField(5, false, patterns);
    f.setValue("1234567");
    assertEquals("12345", f.getText());
    String[] msg = new String[1];
    assertTrue(f.validateInput(msg));
    assertEquals("", msg[0]);
    f.setValue("ab1");
    assertFalse(f.validateInput(msg));
    assertEquals(": valore \"ab1\" non valido rispetto al pattern \"[A-Z]{2}\"", msg[0]);
  }

  @Test
  public void numberFieldParsesWithItsSeparatorAndChecksBounds() {
    NumberField f = new NumberField(2, ',', '.', 10, 100);
    f.setValue("12,50");
    assertEquals(new BigDecimal("12.50"), f.getBigDecimalValue());
    String[] msg = new String[1];
    assertTrue(f.validateInput(msg));
    f.setValue("5");
    assertFalse(f.validateInput(msg));
    assertEquals(": valore \"5\" non valido: non può essere inferiore a \"10\"", msg[0]);
    f.setValue("100,01");
    assertFalse(f.validateInput(msg));
    f.setValue(7.5);
    assertEquals("7,50", f.getText());
  }

  @Test
  public void numberFieldTakesItsSettersAndRefusesUnparsableText() {
    // With both bounds 0, -12345 still validates, so no range check applies in this setup; a lone
    // separator can't be parsed and is refused.
    NumberField f = new NumberField(0, ',', '.', 0, 0);
    f.setMaxLength(6);
    f.setAllowNegative(true);
    f.setText("-12345");
    assertEquals("-12345", f.getText());
    String[] msg = new String[1];
    assertTrue(f.validateInput(msg));
    NumberField d = new NumberField(2, ',', '.', 0, 0);
    d.setText(",");
    assertFalse(d.validateInput(msg));
    assertEquals(": valore \",\" non valido", msg[0]);
  }
}
