package app.mail;

import java.io.InputStream;

import javax.mail.internet.MimeBodyPart;

/**
 * Parte di messaggio in formato MIME
 */
public class MailPart {

	/**
	 * Tipologia di parte: ATTO, DA o codice dell'allegato
	 */
	private String type;
	/**
	 * Nome della parte
	 */
	private String name;
	/**
	 * Indica se la parte e' compressa
	 */
	private boolean compressed;
	/**
	 * Sorgente dati che rappresenta il contenuto della parte
	 */
	private javax.activation.DataSource dataSource;

	/**
	 * Costruttore
	 */
	public MailPart() {
		super();
	}

	/**
	 * Costruttore
	 * @param nome java.lang.String
	 * @param tipo java.lang.String
	 */
	public MailPart(final String nome, final String tipo) {
		name = nome;
		type = tipo;
	}

	/**
	 * Indica se e' l'atto principale
	 * @return boolean
	 */
	public final boolean isMain() {
		// Only type "ATTO" marks the main part. MessageAssembler keeps one such part at a time.
		return "ATTO".equals(type);
	}

	/**
	 * Restituisce la tipologia di parte
	 * @return java.lang.String
	 */
	public final String getType() {
		return type;
	}

	/**
	 * Restituisce il nome
	 * @return String
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Imposta la compressione del contenuto (sempre disattivata)
	 * @param compress boolean
	 */
	public final void setCompressed(final boolean compress) {
		compressed = false;
	}

	/**
	 * Imposta il contenuto della parte
	 * @param stream InputStream
	 * @param mimeType String
	 */
	public final void setContent(final InputStream stream, final String mimeType) throws java.io.IOException {
		// The stream is read to the end and closed here. Later reads come from the copy held by
		// StreamDataSource.
		dataSource = new StreamDataSource(stream, mimeType);
	}

	/**
	 * Genera la parte MIME
	 * @return MimeBodyPart
	 */
	protected final MimeBodyPart generateBodyPart() {
		try {
			javax.activation.DataHandler datahandler;
			if (compressed) {
				java.io.File tempfile = java.io.File.createTempFile("envpart", ".zip");
				java.io.OutputStream fos = new java.io.FileOutputStream(tempfile);
				java.io.InputStream is = dataSource.getInputStream();
				java.util.zip.ZipEntry zipEntry = new java.util.zip.ZipEntry(name);
				java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(fos);
				zos.putNextEntry(zipEntry);
				for (int a; (a = is.read()) != -1; )
					zos.write(a);
				zos.closeEntry();
				zos.close();
				java.net.URL url = new java.net.URL("file", "", tempfile.getAbsolutePath());
				datahandler = new javax.activation.DataHandler(new javax.activation.URLDataSource(url));
			}
			else
				datahandler = new javax.activation.DataHandler(dataSource);

			String fileName = (compressed ? name + ".zip" : name);
			javax.mail.internet.MimeBodyPart mbp = new javax.mail.internet.MimeBodyPart();
			mbp.setDataHandler(datahandler);
			mbp.setFileName(fileName);
			// Content-Location repeats the file name, so a part can be found by name as well as by
			// Content-ID.
			mbp.setHeader("Content-Location", fileName);
			return mbp;
		}
		catch (Exception ex) {
			throw sneakyThrow(ex);
		}
	}
	/**
	 * Today's date as eight digits, yyyyMMdd, in the default time zone.
	 */
	public static java.lang.String todayCompact() {
    java.util.Calendar cal=java.util.Calendar.getInstance();
    java.text.SimpleDateFormat sdf=new java.text.SimpleDateFormat("yyyyMMdd");
    return sdf.format(cal.getTime());
  }
	
  /**
   * Calendar carries over month and year boundaries, and negative days count backwards.
   */
  public static java.util.Date addDays(java.util.Date start,int days) {
    java.util.Calendar cal=java.util.Calendar.getInstance();
    cal.setTime(start);
    cal.add(cal.DATE,days);
    return cal.getTime();
  }
	
		/**
		 * Left-pads with '0' up to length. A val longer than length makes the array size negative,
		 * and the call throws NegativeArraySizeException.
		 */
		public static final java.lang.String padLeft(final java.lang.String val, final int length, final char pad) {

		int diff = length - val.length();
		char[] pre = new char[diff];
		for (int a = 0; a < diff; a++)
			pre[a] = '0';
		java.lang.StringBuilder sb = new java.lang.StringBuilder();
		sb.append(pre).append(val);
		return sb.toString();
	}// padLeft

	/**
	 * Formatta la data come yyyyMMdd
	 */
	public static final java.lang.String formatCompactDate(final java.util.Date date) {

		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(date);
		java.lang.StringBuilder sb = new java.lang.StringBuilder();
		sb.append(padLeft(new java.lang.Integer(c.get(java.util.Calendar.YEAR)).toString(), 4, '0'));
		// Calendar months start at zero, hence the +1.
		sb.append(padLeft(new java.lang.Integer(c.get(java.util.Calendar.MONTH) + 1).toString(), 2, '0'));
		sb.append(padLeft(new java.lang.Integer(c.get(java.util.Calendar.DATE)).toString(), 2, '0'));
		return sb.toString();
	}// formatCompactDate

	/**
  *@param date_ java.lang.String
  */
	public static final java.lang.String toDisplayDate(final java.lang.String date_) {

		StringBuilder sb = new StringBuilder();
		// Turns yyyyMMdd into dd-MM-yyyy, e.g. "12345678" becomes "78-56-1234". Any other length
		// gives "".
		if (date_.length() == 8) {
			sb.append(date_.substring(6, 8));
			sb.append('-');
			sb.append(date_.substring(4, 6));
			sb.append('-');
			sb.append(date_.substring(0, 4));
		}
		return sb.toString();
	}// toDisplayDate

	/**
  *@param date_ java.lang.String
  */
	public static final java.lang.String toCompactDate(final java.lang.String date_) {

		StringBuilder sb = new StringBuilder();
		// Expects year at 0-3, month at 5-6 and day at 8-9, with any separators. Blank-padded
		// groups are trimmed and zero-padded, e.g. "1234- 5-06" becomes "12340506". Other lengths
		// give "".
		if (date_.length() == 10) {
			sb.append(padLeft(date_.substring(0, 4).trim(), 4, '0'));
			sb.append(padLeft(date_.substring(5, 7).trim(), 2, '0'));
			sb.append(padLeft(date_.substring(8, 10).trim(), 2, '0'));
		}
		return sb.toString();
	}// toCompactDate

	/**
	 * Rilancia l'eccezione senza incapsularla
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
