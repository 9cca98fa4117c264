package app.ui;

import java.awt.Font;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.swing.text.Document;

import app.mail.MailPart;

/** Classe per il componente per la selezione interattiva di una data
 * <p>
 * La data viene inserita tramite maschera gg/mm/aaaa
 */
public final class DateField extends FormField {
	/**
	 * Bounds are yyyyMMdd strings. Any other length is ignored, and plain string comparison works
	 * because all values have eight digits.
	 */
	private String minDate = null; // se != null limita la data minima gestibile
	private String maxDate = null; // se != null limita la data massima gestibile
	
	public DateField(String minDate, String maxDate) {
		super();
		
		this.minDate = minDate;
		this.maxDate = maxDate;
		
		// A monospaced font keeps the mask columns aligned.
		this.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		
		this.addMouseListener(new CaretResetListener(this));
	}
	
	// crea il documento che contiene il modello di testo contenuto dal campo
	@Override
	protected final Document createDefaultModel() {
		return new DateMaskDocument();
	}
	
	public final String getIsoDate() {
		String isoDate = null;
		
		// Mask placeholders become spaces, so an empty field reads "  /  /    ".
		String s = this.getText().replace(((DateMaskDocument)super.getDocument()).getDefaultChar(), ' ');
		if (s.length() == 10) { // corrisponde all'input della data: XX/XX/XXXX
			StringBuilder sb = new StringBuilder ();
			sb.append(s.substring(6,  10));
			sb.append(s.substring(3,  5));
			sb.append(s.substring(0,  2));
			// An all-blank mask means no date. Partly filled groups are zero-padded, e.g. " 3/ 4/
			// 12" gives "00120403".
			if ((isoDate = sb.toString()).equals("        ")) {
				isoDate = "";
			}
			else {
				// spazi vengono sostituiti con zeri se i campi sono parzialmente completati
				sb.setLength(0);
				sb.append(MailPart.padLeft(s.substring(6,  10).trim(), 4, '0'));
				sb.append(MailPart.padLeft(s.substring(3,  5).trim(), 2, '0'));
				sb.append(MailPart.padLeft(s.substring(0,  2).trim(), 2, '0'));
				isoDate = sb.toString();
			}
		}
		else isoDate = "";
		
		return isoDate.trim();
	}
	
	@Override
	public final String getDisplayValue() {
		StringBuilder strBuf = null;
		(strBuf = new StringBuilder()).append(this.getIsoDate());
		
		StringBuilder sb = new StringBuilder();
		
		// Outputs yyyy-MM-dd, e.g. "00120403" gives "0012-04-03". The result is empty when no date
		// is entered.
		if (strBuf.length() == 8) {
			sb.append(strBuf.substring(0, 4)).append('-').append(strBuf.substring(4, 6)).append('-').append(strBuf.substring(6, 8));
		}
		
		return sb.toString();
	}
	
	@Override
	public final void setValue(String text) {
		if (text != null && text.trim().length() > 0) {
			// The dd-MM-yyyy text is 10 characters long, so the mask strips its dashes on insert.
			// Null or blank input leaves the current value.
			this.setText(MailPart.toDisplayDate(MailPart.toCompactDate(text)));
		}
	}
	
	@Override
	public final boolean validateInput(String[] message) {
		String date = this.getIsoDate();
		
		// An empty date always passes.
		if (date != null && date.length() > 0) {
			DateFormat df = null;
			(df = new SimpleDateFormat("yyyyMMdd")).setLenient(false); // la correttezza della data deve essere controllata
			
			// Strict parsing rejects day 31 of a 30-day month or month 13 instead of rolling them
			// over. Zero-padded partial dates can still parse and are caught by the floor check
			// below.
			try {
				df.parse(date);
			}
			catch (ParseException pe) {
				if (message != null && message.length > 0) message[0] = " non valida";
				
				return false;
			}
			
			// data minima
			if (date.compareTo("11000101") < 0) { // si disabilitano le date che non rientrano in un ragionevole arco temporale
				if (message != null && message.length > 0) message[0] = " non valida";
				
				return false;
			}
			else if (this.minDate != null && this.minDate.length() == 8 && date.compareTo(this.minDate) < 0) { // data non puo' essere antecedente a quella specificata
				if (message != null && message.length > 0) message[0] = " non valida: non deve essere antecedente a \"" + MailPart.toDisplayDate(this.minDate) + "\"";
				
				return false;		
			}
			
			// data massima
			if (this.maxDate != null && this.maxDate.length() == 8 && date.compareTo(this.maxDate) > 0) { // data non puo' essere successiva a quella specificata
				if (message != null && message.length > 0) message[0] = " non valida: non deve essere successiva a \"" + MailPart.toDisplayDate(this.maxDate) + "\"";
				
				return false;		
			}
		}
		
		return true;
	}
	
	public final String getFormattedDate() {
		return MailPart.toDisplayDate(this.getIsoDate());
	}
}
