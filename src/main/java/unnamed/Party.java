package unnamed;

/**
 * Parte del procedimento (attore/convenuto, parte/controparte) letta da DatiAtto.xml
 */
public final class Party
{
	/**
	 * ID is matched against each Avvocato's partiRappresentate; when null or empty, no lawyer line
	 * is printed.
	 */
	public String ID = null;
	public String naturaGiuridica = null;
	public String denominazione = null;
	public String nome = null;
	public String codiceFiscale = null;
	public String via = null;
	public String localita = null;
	public String provincia = null;
	public String nazione = null;
}
