package unnamed;

import java.util.ArrayList;

/**
 * Plain data holder; all fields start null, and registri is untyped.
 */
public final class Ufficio 
{
	//Il codice dell'ufficio
	public String codice = null;
	
	//La descrizione dell'ufficio
	public String descrizione = null; 
	
	//L'elenco dei registri
	public ArrayList registri = null;
}
