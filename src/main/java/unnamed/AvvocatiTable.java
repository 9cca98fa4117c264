package unnamed;

import java.util.Vector;

//Tabella popolata con l'elenco degli avvocati
public final class AvvocatiTable extends EditableTablePanel 
{
	//I dati degli avvocati	
	public Vector avvocati = null;
	
	//Flag che indica se sono state eseguite modifiche ai dati
	public boolean modified = false;
	
	//Definisce il modello della tabella
	public AvvocatiTable(String caption, Vector avvocati, String itemToLocate) 
	{
		super(caption);
		setName("esAvvocatiTable");

		//Definisce i nomi delle colonne
		setColumnNames(new String[] {"Mittente", "Cognome", "Nome", "Codice fiscale"});

		//Carica i dati nella tabella
		int itemToLocateIndex = 0;
		if (avvocati != null)
		{
			//Salva l'elenco degli avvocati
			this.avvocati = avvocati;
			// Rows are built in Vector order, so a row index is also the index into avvocati for
			// editing and deleting.
			String[][] newRows = new String[this.avvocati.size()][];
			for (int i = 0; i < this.avvocati.size(); i ++)
			{
				Avvocato avvocato = (Avvocato) this.avvocati.elementAt(i);
				newRows[i] = toRow(avvocato);
				// With duplicate fiscal codes the last match wins; if nothing matches, the first
				// row is selected.
				if (itemToLocate != null && itemToLocate.length() > 0 && itemToLocate.equals(avvocato.codiceFiscale))
					itemToLocateIndex = i;
			}
			setRows(newRows);
		}
		else
			this.avvocati = new Vector();

		//Non consente modifiche se la modalita' di connessione non e' 'evoslNone'
		if (CourtFilingUtils.connectionMode != EditMode.evoslNone)
		{
			//Nasconde i pulsanti di inserimento, modifica e cancellazione
			getNewButton().setVisible(false);
			// In any connection mode except evoslNone the list can only be viewed.
			getEditButton().setVisible(false);
			getDeleteButton().setVisible(false);
		}
		
		//Seleziona l'elemento da individuare
		selectRow(itemToLocateIndex);
	}

	//Restituisce la riga relativa ad un avvocato
	private static String[] toRow(Avvocato avvocato)
	{
		String[] row = new String[4];
		// Shows "Sì" or "No" after four leading spaces.
		row[0] = "    " + ((avvocato.mittente) ? "S" + '\u00ec' : "No");
		row[1] = avvocato.cognome;
		row[2] = avvocato.nome;
		row[3] = avvocato.codiceFiscale;
		return row;
	}

	//Inserimento o modifica di un record (restituisce la riga aggiornata dell'indice dell'elemento selezionato nella tabella)
	@Override
	protected final String[] collectRowValues(RowEditType editType, int index)
	{
		//La riga aggiornata da restituire
		String[] values = null;
		
		try
		{
			//Crea il dialogo
			String titlePrefix = caption + ": ", title = "";
			Avvocato avvocato = null; 
			// A new Avvocato is added to the collection only after the dialog is confirmed.
			if (editType == RowEditType.tiInserimento)
			{
				title = titlePrefix + "inserimento";
				avvocato = new Avvocato(); 
			}
			else
			{
				title = titlePrefix + "modifica";
				avvocato = (Avvocato) avvocati.elementAt(index);
			}
			AvvocatoDialog avvocatoDialog = new AvvocatoDialog(avvocato);
			avvocatoDialog.setTitle(title); 
			
			//Visualizza il dialogo
			if (avvocatoDialog.showDialog())
			{
				//Nota che la tabella e' stata modificata
				modified = true;
	
				//Aggiorna l'avvocato nella tabella
				if (editType == RowEditType.tiInserimento)
					avvocati.add(avvocato);
				// The row is rebuilt from the same object that was passed to the dialog.
				values = toRow(avvocato);
				
				//Aggiorna il file XML
				AvvocatiXml.saveAvvocati(CourtFilingUtils.appRoot + "Avvocati.xml", avvocati);
			}
			
			//Disattiva e distrugge il dialogo
			avvocatoDialog.dispose();
		}
		catch (Throwable th)
		{
			// Errors are shown and null is returned, the same result as a cancelled dialog.
			CourtFilingUtils.showError(th);
		}
		
		// Null means nothing was confirmed.
		return values;
	}

	//Aggiorna il collezione 'avvocati' sottostante e il file xml alla cancellazione di un record
	@Override
	protected final void onRowDeleted(int index)
	{
		//Nota che la tabella e' stata modificata
		modified = true;

		//Cancella l'elemento
		avvocati.remove(index);

		//Aggiorna il file xml			
		AvvocatiXml.saveAvvocati(CourtFilingUtils.appRoot + "Avvocati.xml", avvocati);
	}
}
