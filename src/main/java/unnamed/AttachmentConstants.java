package unnamed;

/**
 * Estensioni ammesse e descrizioni dei tipi di allegato
 */
public final class AttachmentConstants
{
	// Estensioni dei formati ammessi da checkAttachment (0x60EA = arj)
	public static String[] allowedExtensions = { ".pdf", ".xml", ".txt", ".jpg", ".jpeg", ".gif", ".tif", ".tiff",
		".rtf", ".zip", ".rar", ".arj", ".p7m" };

	/**
	 * Display text only, kept by hand separately from allowedExtensions, so edit the two together.
	 */
	public static String allowedExtensionsText = "file ammessi (.pdf .xml .txt .jpg .gif .tif .rtf .zip .rar .arj .p7m)";

	// Descrizioni per AttachType.ordinal()
	public static String[] attachmentDescriptions = { "Allegato semplice", "Procura alle liti",
		"Nota di iscrizione a ruolo", "Ricevuta di pagamento del contributo unificato",
		"Ricevuta di pagamento telematico" };
}
