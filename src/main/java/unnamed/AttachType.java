package unnamed;

/**
 * Tipo di allegato della busta (name() in busta.ini, ordinal() per descrizioni e codici)
 */
public enum AttachType {
	/**
	 * Constant names are written to busta.ini, and the ordinals index the description and code
	 * arrays, so renaming or reordering breaks both.
	 */
	taSemplice,
	taProcuraLiti,
	taNIR,
	taRicPagContribUni,
	taRicTelematica
}
