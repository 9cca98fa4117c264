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
	
	public final void actionPerformed(ActionEvent event)
	{
		//Accede al dialog
		AvvocatoDialog avvocatoDialog = this.dialog;
		
		//Verifica se i campi obbligatori sono valorizzati
		boolean isValid = true;
		if (avvocatoDialog.getCognome().getText().trim().length() == 0)
		{
			CourtFilingUtils.showMessage("Il cognome e' un campo obbligatorio", 0);
			avvocatoDialog.getCognome().requestFocus();
			isValid = false;
		}
		else if (avvocatoDialog.getNome().getText().trim().length() == 0)
		{
			CourtFilingUtils.showMessage("Il nome e' un campo obbligatorio", 0);
			avvocatoDialog.getNome().requestFocus();
			isValid = false;
		}
		else if (avvocatoDialog.getCodFisc().getText().trim().length() == 0)
		{
			CourtFilingUtils.showMessage("Il codice fiscale e' un campo obbligatorio", 0);
			avvocatoDialog.getCodFisc().requestFocus();
			isValid = false;
		}	
		else if (!P7mSigner.isValidFiscalCode(avvocatoDialog.getCodFisc().getText().trim()))
		{
			if (CourtFilingUtils.askConfirmDefault(avvocatoDialog, "Codice fiscale non valido. Proseguire comunque?", JOptionPane.YES_NO_OPTION) 
					!= JOptionPane.OK_OPTION)
			{
				avvocatoDialog.getCodFisc().requestFocus();
				isValid = false;
			}
		}	
		
		//Se non ci sono errori formali di inserimento...
		if (isValid)
		{
			//Sincronizza i dati sull'avvocato
			if (avvocatoDialog.avvocato != null)
			{
				//Il mittente
				avvocatoDialog.avvocato.mittente = avvocatoDialog.getMittente().isSelected();
				
				//Il cognome
				avvocatoDialog.avvocato.cognome = avvocatoDialog.getCognome().getText().trim();
				
				//Il nome
				avvocatoDialog.avvocato.nome = avvocatoDialog.getNome().getText().trim();
				
				//Il codice fiscale
				avvocatoDialog.avvocato.codiceFiscale = avvocatoDialog.getCodFisc().getText().trim();
				
				//La via
				avvocatoDialog.avvocato.via = avvocatoDialog.getVia().getText().trim();
				
				//Il cap
				avvocatoDialog.avvocato.cap = avvocatoDialog.getCap().getText().trim();
				
				//La localita'
				avvocatoDialog.avvocato.localita = avvocatoDialog.getLocalita().getText().trim();
				
				//La provincia
				avvocatoDialog.avvocato.provincia = avvocatoDialog.getProvincia().getText().trim();
				
				//La nazione
				if (avvocatoDialog.avvocato.via.length() > 0 ||
					avvocatoDialog.avvocato.cap.length() > 0 ||
					avvocatoDialog.avvocato.localita.length() > 0 ||
					avvocatoDialog.avvocato.provincia.length() > 0)
					avvocatoDialog.avvocato.nazione = "ITALIA";
				else
					avvocatoDialog.avvocato.nazione = "";
			}
			
			//Informa il dialogo che e' stato confermato
			avvocatoDialog.confirmed = true;

			//Nasconde la finestra
			avvocatoDialog.setVisible(false);
		}
	}
}
