package unnamed;

/**
 * Allegato della busta telematica
 */
public final class AttachmentInfo
{
	// Percorso del file allegato
	public String filePath = null;

	// Descrizione dell'allegato
	public String description = null;

	// Tipo dell'allegato
	public AttachType type = AttachType.taSemplice;

	// Allegato firmato (.p7m presente)
	public boolean signed = false;
}
