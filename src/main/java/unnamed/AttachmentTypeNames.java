package unnamed;

// Codici del tipo di allegato scritti in IndiceBusta.xml (attributo Tipo), per ordinale di AttachType:
// semplice SM, procura alle liti PL, nota di iscrizione a ruolo IR (PTEnvelopePart); le ricevute sono allegati semplici.
final class AttachmentTypeNames
{
	/**
	 * Indexed by AttachType.ordinal(), so length and order must match the enum.
	 */
	static final String[] codes = { "SM", "PL", "IR", "SM", "SM" };
}
