/*
 * Converts between the lawyer list file and a Vector of Avvocato objects. parseAvvocati walks each
 * Avvocato element and hands it to readAvvocato, which uses readUfficio for nested office data.
 * saveAvvocati rebuilds a whole DOM from the list and writes it over the file, and AvvocatiTable
 * calls it after each insert, edit or delete. Exceptions are reported through
 * CourtFilingUtils.showError rather than thrown, so a read can yield a partial list and a write a
 * partial file. The instance constructors and the three array fields are separate from the static
 * read/write path.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Vector;

//Lettura e scrittura del file XML contenente l'elenco degli avvocati
public class AvvocatiXml
{
	//Restituisce l'elenco degli avvocati parsando il file XML
	final static public Vector parseAvvocati(String xmlFileName)
	{
		Vector avvocati = new Vector(); avvocati.clear();
		
		//Verifica se il file XML esiste e non e' vuoto
		if (!CourtFilingUtils.fileExists(xmlFileName) || CourtFilingUtils.getFileSize(xmlFileName) == 0)
			return avvocati;
		
		// Exceptions from parsing or reading are shown and swallowed, so the caller gets whatever
		// lawyers were added before the failure, possibly none.
		try
		{
			//Crea un documento XML partendo dal file
			org.w3c.dom.Document xmlDocument = XmlUtils.parse(xmlFileName);
			// A null document is handled like a missing file: the empty list is returned.
			if (xmlDocument == null)
				return avvocati;

			// getElementsByTagName matches Avvocato elements at any depth, in document order, so
			// where they sit under the root is not checked.
			org.w3c.dom.NodeList tagAvvocati = xmlDocument.getElementsByTagName("Avvocato");
			if (tagAvvocati != null && tagAvvocati.getLength() > 0)
			{
				for (int i = 0; i < tagAvvocati.getLength(); i ++)
					avvocati.add(readAvvocato((org.w3c.dom.Element) tagAvvocati.item(i)));
			}
		}
		catch (Exception e)
		{
			CourtFilingUtils.showError(e);
		}
		
		return avvocati;
	}
	
	/**
	 * Builds one Avvocato from its element, ignoring child tags not tested below; a failure
	 * partway keeps the fields read so far and still returns the object, which parseAvvocati adds
	 * to the list.
	 */
	private static Avvocato readAvvocato(org.w3c.dom.Element tagAvvocato)
	{
		Avvocato avvocato = new Avvocato();
		
		try
		{
			//Tratta il tag XML 'Avvocato'
			avvocato.mittente = Boolean.parseBoolean(tagAvvocato.getAttribute("mittente"));
			
			Vector info = XmlUtils.getChildElements(tagAvvocato);
			if (info != null && info.size() > 0)
			{
				for (int j = 0; j < info.size(); j ++)
				{
					org.w3c.dom.Element tagInfo = (org.w3c.dom.Element) info.elementAt(j);
					String tagInfoName = tagInfo.getNodeName();
										
					if (tagInfoName.equals("Cognome"))
						avvocato.cognome = XmlUtils.getTextValue(tagInfo);
					else if (tagInfoName.equals("Nome"))
						avvocato.nome = XmlUtils.getTextValue(tagInfo);
					else if (tagInfoName.equals("CodiceFiscale"))
						avvocato.codiceFiscale = XmlUtils.getTextValue(tagInfo);
					else if (tagInfoName.equals("Indirizzi"))
					{
						Vector indirizzi = XmlUtils.getChildElements(tagInfo);
						if (indirizzi != null && indirizzi.size() > 0)
						{
							for (int k = 0; k < indirizzi.size(); k ++)
							{
								org.w3c.dom.Element tagIndirizzo = (org.w3c.dom.Element) indirizzi.elementAt(k);
								String tagIndirizzoName = tagIndirizzo.getNodeName();
								if (tagIndirizzoName.equals("Indirizzo"))
								{
									// This inner catch stops a bad address from ending the whole
									// lawyer: the loop goes on to the next Indirizzo and to later
									// tags such as PWUffici.
									try
									{
										Vector indirizzo = XmlUtils.getChildElements(tagIndirizzo);
										if (indirizzo != null && indirizzo.size() > 0)
										{
											for (int p = 0; p < indirizzo.size(); p ++)
											{
												org.w3c.dom.Element tagIndirizzoInfo = (org.w3c.dom.Element) indirizzo.elementAt(p);
												String tagIndirizzoInfoName = tagIndirizzoInfo.getNodeName();
												// Every Indirizzo writes the same single-address
												// fields, so with several Indirizzo elements the
												// last value seen for each field wins; fields absent
												// from all of them keep the defaults Avvocato sets.
												if (tagIndirizzoInfoName.equals("Via"))
													avvocato.via = XmlUtils.getTextValue(tagIndirizzoInfo);
												else if (tagIndirizzoInfoName.equals("Cap"))
													avvocato.cap = XmlUtils.getTextValue(tagIndirizzoInfo);
												else if (tagIndirizzoInfoName.equals("Localita"))
													avvocato.localita = XmlUtils.getTextValue(tagIndirizzoInfo);
												else if (tagIndirizzoInfoName.equals("Provincia"))
													avvocato.provincia = XmlUtils.getTextValue(tagIndirizzoInfo);
												else if (tagIndirizzoInfoName.equals("Nazione"))
													avvocato.nazione = XmlUtils.getTextValue(tagIndirizzoInfo);
											}
										}
									}
									catch (Exception e)
									{
										CourtFilingUtils.showError(e);
									}
								}
							}
						}
					}
					else if (tagInfoName.equals("PWUffici"))
					{
						// The list is created before the children are read, so a PWUffici tag with
						// no offices still leaves uffici non-null and empty, and repeated PWUffici
						// tags append to the same list.
						if (avvocato.uffici == null)
							avvocato.uffici = new ArrayList();
						Vector elenco = XmlUtils.getChildElements(tagInfo);
						if (elenco != null && elenco.size() > 0)
						{
							for (int k = 0; k < elenco.size(); k ++)
							{
								org.w3c.dom.Element tagPWUFfici = (org.w3c.dom.Element) elenco.elementAt(k);
								String tagPWUFficiName = tagPWUFfici.getNodeName();
								if (tagPWUFficiName.equals("PWUfficio"))
								{	
									Ufficio ufficio = new Ufficio();
									readUfficio(tagPWUFfici, ufficio);
									// Offices whose codice is null or blank after trimming are
									// dropped, e.g. a PWUfficio holding only a descrizione.
									if (ufficio.codice != null && ufficio.codice.trim().length() > 0)
										avvocato.uffici.add(ufficio);
								}
							}
						}		
					}  
				}
			}
		}
		catch (Exception e)
		{
			CourtFilingUtils.showError(e);
		}
		
		return avvocato;
	}
	
	/**
	 * Fills the caller's Ufficio in place instead of returning one; on an exception the fields
	 * read so far stay set, and the caller's codice check still decides whether the office is
	 * kept.
	 */
	private static void readUfficio(org.w3c.dom.Element tagUfficio, Ufficio ufficio)
	{
		try
		{
			
			//Legge i dati relativi all'ufficio
			Vector uffici = XmlUtils.getChildElements(tagUfficio);
			if (uffici != null && uffici.size() > 0)
			{
				for (int k = 0; k < uffici.size(); k ++)
				{
					org.w3c.dom.Element infoUfficio = (org.w3c.dom.Element) uffici.elementAt(k);
					String infoUfficioName = infoUfficio.getNodeName();
					if (infoUfficioName.equals("codice"))
						ufficio.codice = XmlUtils.getTextValue(infoUfficio);
					else if (infoUfficioName.equals("descrizione"))
						ufficio.descrizione = XmlUtils.getTextValue(infoUfficio);
					else if (infoUfficioName.equals("PWRegistri"))
					{						
						// As with uffici, an empty PWRegistri tag still leaves a non-null, empty
						// list, and repeated PWRegistri tags add to the same one.
						if (ufficio.registri == null)
							ufficio.registri = new ArrayList(); 
						Vector registri = XmlUtils.getChildElements(infoUfficio);
						if (registri != null && registri.size() > 0)
						{
							for (int j = 0; j < registri.size(); j ++)
							{
								org.w3c.dom.Element infoRegistro = (org.w3c.dom.Element) registri.elementAt(j);
								String infoRegistroName = infoRegistro.getNodeName();
								String valore = null;
								// The assignment inside the condition reads the text once; a
								// register is added only when that text is non-null and non-empty,
								// so a whitespace-only value is kept as it is, untrimmed.
								if (infoRegistroName.equals("PWRegistro") && (valore = XmlUtils.getTextValue(infoRegistro)) != null && valore.length() > 0)
									ufficio.registri.add(valore);
							}
						}
					}
					
				}
			}
		}
		catch (Exception e)
		{
			CourtFilingUtils.showError(e);
		}
	}
	
	//Aggiorna l'elenco degli avvocati sul file xml
	final static public void saveAvvocati(String xmlFileName, Vector avvocati)
	{
		// A null list writes nothing and leaves any existing file as it was; an empty list still
		// rewrites the file with just the Avvocati root.
		if (avvocati == null)
			return;
		
		try
		{
			//Crea il documento DOM
			org.w3c.dom.Document xmlDocument = XmlUtils.createDocument("Avvocati");
			
			//Inserisce gli avvocati
			for (int i = 0; i < avvocati.size(); i ++)
			{
				Avvocato avvocato = (Avvocato) avvocati.elementAt(i);
				
				// A failure for one lawyer is shown and the loop goes on with the next. Because
				// tagAvvocato is appended to the root before its children are built, a lawyer that
				// fails midway is still saved with only the children made so far.
				try
				{
					//Crea il nodo 'Avvocato'
					org.w3c.dom.Element root = xmlDocument.getDocumentElement();
					org.w3c.dom.Element tagAvvocato = XmlUtils.createElement
					(
						xmlDocument, 
						"Avvocato", 
						null, 
						new String [] {"mittente"}, 
						new String [] {Boolean.toString(avvocato.mittente)}
					);	
					root.appendChild(tagAvvocato);

					//Crea il nodo 'Cognome'
					org.w3c.dom.Element tagCognome = XmlUtils.createElement(xmlDocument, "Cognome", avvocato.cognome, null, null);
					tagAvvocato.appendChild(tagCognome);
						
					//Crea il nodo 'Nome'
					org.w3c.dom.Element tagNome = XmlUtils.createElement(xmlDocument, "Nome", avvocato.nome, null, null);
					tagAvvocato.appendChild(tagNome);
					
					//Crea il nodo 'Codice fiscale'
					org.w3c.dom.Element tagCodiceFiscale = XmlUtils.createElement(xmlDocument, "CodiceFiscale", avvocato.codiceFiscale, null, null);
					tagAvvocato.appendChild(tagCodiceFiscale);
					
					//Crea il nodo 'Indirizzi'
					org.w3c.dom.Element tagIndirizzi = xmlDocument.createElement("Indirizzi");

					//Crea il nodo 'Indirizzo'
					org.w3c.dom.Element tagIndirizzo = xmlDocument.createElement("Indirizzo");
					// One Indirizzo is written per lawyer, matching the single address
					// readAvvocato keeps; the Indirizzi wrapper is attached to the lawyer only
					// after all five address fields are added.
					tagIndirizzi.appendChild(tagIndirizzo);
					
					//Inserisce la 'Via' del nodo 'Indirizzo'
					org.w3c.dom.Element tagViaIndirizzo = XmlUtils.createElement(xmlDocument, "Via", avvocato.via, null, null);
					tagIndirizzo.appendChild(tagViaIndirizzo);
					
					//Inserisce il 'Cap' del nodo 'Indirizzo'
					org.w3c.dom.Element tagCapIndirizzo = XmlUtils.createElement(xmlDocument, "Cap", avvocato.cap, null, null);
					tagIndirizzo.appendChild(tagCapIndirizzo);
					
					//Inserisce il 'Localita' del nodo 'Indirizzo'
					org.w3c.dom.Element tagLocalitaIndirizzo = XmlUtils.createElement(xmlDocument, "Localita", avvocato.localita, null, null);
					tagIndirizzo.appendChild(tagLocalitaIndirizzo);

					//Inserisce la 'Provincia' del nodo 'Indirizzo'
					org.w3c.dom.Element tagProvinciaIndirizzo = XmlUtils.createElement(xmlDocument, "Provincia", avvocato.provincia, null, null);
					tagIndirizzo.appendChild(tagProvinciaIndirizzo);
					
					//Inserisce la 'Nazione' del nodo 'Indirizzo'
					org.w3c.dom.Element tagNazioneIndirizzo = XmlUtils.createElement(xmlDocument, "Nazione", avvocato.nazione, null, null);
					tagIndirizzo.appendChild(tagNazioneIndirizzo);	
										
					//Aggiunge al nodo 'Avvocato' il nodo 'Indirizzi' completo di tutti i sotto-nodi
					tagAvvocato.appendChild(tagIndirizzi);
					
					// PWUffici is written even when uffici is null, so reading the file back gives
					// an empty list instead of null.
					org.w3c.dom.Element tagPWUffici = xmlDocument.createElement("PWUffici");		
					
					if (avvocato.uffici != null)
					{
						for (int j = 0; j < avvocato.uffici.size(); j ++)
						{
							Ufficio ufficio = (Ufficio) avvocato.uffici.get(j);						
							org.w3c.dom.Element tagPWUfficio = xmlDocument.createElement("PWUfficio");
							// Offices are written whatever their codice, but readAvvocato drops
							// those with a blank codice, so such entries are gone after the next
							// load.
							org.w3c.dom.Element tagPWUfficioCodice = XmlUtils.createElement(xmlDocument, "codice", ufficio.codice, null, null);
							tagPWUfficio.appendChild(tagPWUfficioCodice);
							org.w3c.dom.Element tagPWUfficioDescrizione = XmlUtils.createElement(xmlDocument, "descrizione", ufficio.descrizione, null, null);
							tagPWUfficio.appendChild(tagPWUfficioDescrizione);
							
							org.w3c.dom.Element tagPWRegistri = xmlDocument.createElement("PWRegistri");	
							if (ufficio.registri != null)
							{
								for (int k = 0; k < ufficio.registri.size(); k ++)
								{
									// Each register entry is cast to String; a non-String entry
									// throws ClassCastException, which the per-lawyer catch
									// reports.
									org.w3c.dom.Element tagPWRegistro = XmlUtils.createElement
									(
										xmlDocument, 
										"PWRegistro", 
										(String) ufficio.registri.get(k), 
										null, null
									);
									tagPWRegistri.appendChild(tagPWRegistro);
								}
							}
							tagPWUfficio.appendChild(tagPWRegistri);

							tagPWUffici.appendChild(tagPWUfficio);
						}
					}
					
					tagAvvocato.appendChild(tagPWUffici);
				}
				catch (Exception e)
				{
					CourtFilingUtils.showError(e);
				}
			}
				
			// The whole file is rewritten from the rebuilt document, so lawyers removed from the
			// list also disappear from disk.
			XmlUtils.saveDocument(xmlFileName, xmlDocument);
		}
		catch (Exception e)
		{
			CourtFilingUtils.showError(e);
		}
	}
	
	/**
	 * Single-element arrays allocated only by the WizardPanel constructor; after the no-argument
	 * constructor they stay null.
	 */
	boolean[] abort;
	int[] choiceCount;
	int[] choiceIndex;
		
	public AvvocatiXml() 
	{
	};
	
	public AvvocatiXml(WizardPanel parent) 
	{
		super();
		abort = new boolean[1];
		choiceCount = new int[1];
		choiceIndex = new int[1];
	};
	
}
