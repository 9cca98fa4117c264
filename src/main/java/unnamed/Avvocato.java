package unnamed;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Text fields default to "", not null. uffici stays null until it is set.
 */
public final class Avvocato implements Cloneable 
{
	//Il flag che indica se l'avvocato e' il mittente
	public boolean mittente = false;
	
	public Vector partiRappresentate = null;
	
	//Il cognome
	public String cognome = "";
	
	//Il nome
	public String nome = "";
	
	//Il codice fiscale
	public String codiceFiscale = "";
	
	//L'indirizzo
	public String via = "";
	
	//Il CAP
	public String cap = "";
	
	//La localita'
	public String localita = ""; 
	
	//La provincia
	public String provincia = "";
	
	//La nazione
	public String nazione = "";
		
	//L'elenco degli uffici
	public ArrayList uffici = null;
	
	//Duplica l'avvocato
	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		// Shallow copy: the uffici and partiRappresentate lists are shared with the original.
		return (Avvocato) super.clone();
	}
	
}
