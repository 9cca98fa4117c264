package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class ConfermaListener implements ActionListener
{
	//La form propietaria del listener
	private AvvocatoDialog dialog = null;
	
	//Costruttore
	ConfermaListener(AvvocatoDialog dialog)
	{
		this.dialog = dialog;
	}
	
	/**
	 * The checks run in a fixed order: surname, first name, fiscal code present, fiscal code
	 * valid. The first failure focuses its field and stops. A fiscal code that fails validation
	 * only asks the user, and Yes lets the data through.
	 */
	public final void actionPerformed(ActionEvent event)
	{
		//Verifica se i campi obbligatori sono valorizzati
		boolean isValid = true;
		if (dialog.getCognome().getText().trim().length() == 0)
		{
			CourtFilingUtils.showMessage("Il cognome e' un campo obbligatorio", JOptionPane.ERROR_MESSAGE);
			dialog.getCognome().requestFocus();
			isValid = false;
		}
		else if (dialog.getNome().getText().trim().length() == 0)
		{
			CourtFilingUtils.showMessage("Il nome e' un campo obbligatorio", JOptionPane.ERROR_MESSAGE);
			dialog.getNome().requestFocus();
			isValid = false;
		}
		else if (dialog.getCodFisc().getText().trim().length() == 0)
		{
			CourtFilingUtils.showMessage("Il codice fiscale e' un campo obbligatorio", JOptionPane.ERROR_MESSAGE);
			dialog.getCodFisc().requestFocus();
			isValid = false;
		}	
		else if (!P7mSigner.isValidFiscalCode(dialog.getCodFisc().getText().trim()))
		{
			if (CourtFilingUtils.askConfirmDefault(dialog, "Codice fiscale non valido. Proseguire comunque?", JOptionPane.YES_NO_OPTION) 
					!= JOptionPane.YES_OPTION)
			{
				dialog.getCodFisc().requestFocus();
				isValid = false;
			}
		}	
		
		//Se non ci sono errori formali di inserimento...
		if (isValid)
		{
			//Sincronizza i dati sull'avvocato
			if (dialog.avvocato != null)
			{
				//Il mittente
				dialog.avvocato.mittente = dialog.getMittente().isSelected();
				
				//Il cognome
				dialog.avvocato.cognome = dialog.getCognome().getText().trim();
				
				//Il nome
				dialog.avvocato.nome = dialog.getNome().getText().trim();
				
				//Il codice fiscale
				dialog.avvocato.codiceFiscale = dialog.getCodFisc().getText().trim();
				
				//La via
				dialog.avvocato.via = dialog.getVia().getText().trim();
				
				//Il cap
				dialog.avvocato.cap = dialog.getCap().getText().trim();
				
				//La localita'
				dialog.avvocato.localita = dialog.getLocalita().getText().trim();
				
				//La provincia
				dialog.avvocato.provincia = dialog.getProvincia().getText().trim();
				
				//La nazione
				if (dialog.avvocato.via.length() > 0 ||
					dialog.avvocato.cap.length() > 0 ||
					dialog.avvocato.localita.length() > 0 ||
					dialog.avvocato.provincia.length() > 0)
					dialog.avvocato.nazione = "ITALIA";
				else
					dialog.avvocato.nazione = "";
			}
			
			//Informa il dialogo che e' stato confermato
			dialog.confirmed = true;

			//Nasconde la finestra
			dialog.setVisible(false);
		}
	}
}
