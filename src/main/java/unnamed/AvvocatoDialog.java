/*
 * Form for entering or editing one Avvocato. The constructor keeps the object, initialize lays the
 * fields out with absolute coordinates and copies the object's non-null values into them, and the
 * two buttons hand control to ConfermaListener or AnnullaListener. Fields are created lazily by
 * package-visible getters, which ConfermaListener also uses to read the input back. The object is
 * written only by a successful Conferma, which copies every field back and derives nazione, a
 * value this form never shows.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import app.ui.CheckBoxField;
import app.ui.FieldLabel;
import app.ui.MaxLengthPatternField;
import app.ui.SmallButton;

public final class AvvocatoDialog extends BaseDialog 
{
	/**
	 * Each is created on the first call to its getter and reused on every later call.
	 */
	private CheckBoxField mittenteField = null;
	private MaxLengthPatternField cognomeField = null;
	private MaxLengthPatternField nomeField = null;
	private MaxLengthPatternField codFiscField = null;
	private MaxLengthPatternField viaField = null;
	private MaxLengthPatternField capField = null;
	private MaxLengthPatternField localitaField = null;
	private MaxLengthPatternField provinciaField = null;
	private SmallButton confermaButton = null;
	private SmallButton annullaButton = null;
	
	//I dati dell'avvocato
	Avvocato avvocato = null;

	//Dialogo di inserimento/modifica di un avvocato
	public AvvocatoDialog(Avvocato avvocato) 
	{
		super();
		// The same object is edited in place by ConfermaListener, so the caller sees the changes
		// through its own reference; AvvocatiTable relies on this when it calls toRow after
		// showDialog.
		this.avvocato = avvocato; 
		setModalityType(BaseDialog.DEFAULT_MODALITY_TYPE);
		initialize();
	}

	private void initialize()
	{
		try
		{
			//Dimensiona la finestra
			setName("esAvvocatoDialog");
			// Closing from the title bar goes through neither listener, so ConfermaListener never
			// sets confirmed and nothing is copied into avvocato.
			setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
			setSize(new Dimension(560, 420));
			setResizable(false);
			
			// With a null layout every component needs explicit bounds, supplied by the getters
			// and the label code; the fixed 560 by 420 size leaves room for the buttons at y 350.
			getContentPane().setLayout(null);	
	    	// Order matters: each getter after getMittente places itself from the previous field's
	    	// Y, read straight from the field and not through its getter. Out of this order that
	    	// field is still null, and the NullPointerException is caught and shown, leaving the
	    	// new field without bounds.
	    	getContentPane().add(getMittente());
			getContentPane().add(getCognome());
			getContentPane().add(getNome());
			getContentPane().add(getCodFisc());
			getContentPane().add(getVia());
			getContentPane().add(getCap());
			getContentPane().add(getLocalita());
			getContentPane().add(getProvincia());
			getContentPane().add(getConferma());
			getContentPane().add(getAnnulla());


			// Enter activates Conferma, so it runs the same ConfermaListener validation as a
			// click.
			getRootPane().setDefaultButton(getConferma());
			
			FieldLabel cognomeLabel = new FieldLabel();
			cognomeLabel.setText("Cognome");
			// Labels sit 5 pixels below their field's top, e.g. the Cognome field at y 50 puts its
			// label at y 55; red marks the three fields ConfermaListener requires.
			cognomeLabel.setBounds(20, getCognome().getY() + 5, 100, 15);
			cognomeLabel.setForeground(Color.RED);
			getContentPane().add(cognomeLabel);
			
			FieldLabel nomeLabel = new FieldLabel();
			nomeLabel.setText("Nome");
			nomeLabel.setBounds(cognomeLabel.getX(), getNome().getY() + 5, 100, 15);
			nomeLabel.setForeground(Color.RED);
			getContentPane().add(nomeLabel);
			
			FieldLabel codFiscLabel = new FieldLabel();
			codFiscLabel.setText("Codice fiscale");
			codFiscLabel.setBounds(cognomeLabel.getX(), getCodFisc().getY() + 5, 100, 15);
			codFiscLabel.setForeground(Color.RED);
			getContentPane().add(codFiscLabel);
			
			FieldLabel viaLabel = new FieldLabel();
			viaLabel.setText("Indirizzo");
			viaLabel.setBounds(cognomeLabel.getX(), getVia().getY() + 5, 100, 15);
			getContentPane().add(viaLabel);
			
			FieldLabel capLabel = new FieldLabel();
			capLabel.setText("CAP");
			capLabel.setBounds(cognomeLabel.getX(), getCap().getY() + 5, 100, 15);
			getContentPane().add(capLabel);
			
			FieldLabel localitaLabel = new FieldLabel();
			// The escape adds the accented final letter so the source text stays ASCII.
			localitaLabel.setText("Citt" + '\u00e0');
			localitaLabel.setBounds(cognomeLabel.getX(), getLocalita().getY() + 5, 100, 15);
			getContentPane().add(localitaLabel);
			
			FieldLabel provinciaLabel = new FieldLabel();
			provinciaLabel.setText("Provincia");
			provinciaLabel.setBounds(cognomeLabel.getX(), getProvincia().getY() + 5, 100, 15);
			getContentPane().add(provinciaLabel);			
			
			//Imposta il font delle etichette e dei campi
			for (int i = 0; i < getContentPane().getComponentCount(); i ++)
			{
				// Only FieldLabel and MaxLengthPatternField components get the font here; the
				// checkbox sets its own in getMittente and the buttons keep theirs.
				if (getContentPane().getComponent(i) instanceof FieldLabel)
				{
					FieldLabel label = (FieldLabel) getContentPane().getComponent(i);
					label.setFont
					(
						new Font
						(
							CourtFilingUtils.dialogFontName, 
							Font.PLAIN, 
							CourtFilingUtils.fontSize
						)
					);
				}
				else if (getContentPane().getComponent(i) instanceof MaxLengthPatternField)
				{
					MaxLengthPatternField patternField = (MaxLengthPatternField) getContentPane().getComponent(i);
					patternField.setFont
					(
						new Font
						(
							CourtFilingUtils.dialogFontName, 
							Font.PLAIN, 
							CourtFilingUtils.fontSize
						)
					);
				}
			}
			
			//Legge i dati dell'avvocato
			if (avvocato != null)
			{
				//Flag 'mittente'
				getMittente().setSelected(avvocato.mittente);
				
				//'Cognome'
				if (avvocato.cognome != null)
					getCognome().setText(avvocato.cognome);
				
				//'Nome'
				if (avvocato.nome != null)
					getNome().setText(avvocato.nome);
				
				//'Codice fiscale'
				if (avvocato.codiceFiscale != null)
					getCodFisc().setText(avvocato.codiceFiscale);
				
				//'Indirizzo'
				if (avvocato.via != null)
					getVia().setText(avvocato.via);
				
				//'CAP'
				if (avvocato.cap != null)
					getCap().setText(avvocato.cap);
				
				//'Localita''
				if (avvocato.localita != null)
					getLocalita().setText(avvocato.localita);
				
				//'Provincia'
				if (avvocato.provincia != null)
					getProvincia().setText(avvocato.provincia);
			}
			
		}
		catch (Throwable th)
		{
			// A failure while building or filling the form is shown, and the dialog is still
			// usable with whatever was set up before it.
			CourtFilingUtils.showError(th);
		}	
	}
	/**
	 * Fixed at y 10, it is the start of the chain each later field measures its position from.
	 */
	final CheckBoxField getMittente()
	{
		if (mittenteField == null)
		{
			try
			{
				mittenteField = new CheckBoxField();
				mittenteField.setName("edMittente");
				mittenteField.setText("Mittente di buste per via telematica");
				mittenteField.setBounds(20, 10, 300, 23); 
				mittenteField.setFont
				(
					new Font
					(
						CourtFilingUtils.dialogFontName, 
						Font.PLAIN, 
						CourtFilingUtils.fontSize
					)
				);
			}
			catch (Throwable th)
			{
				CourtFilingUtils.showError(th);
			}
		}
		
		return mittenteField;
	}	
	
	final MaxLengthPatternField getCognome()
	{
		if (cognomeField == null)
		{
			try
			{
				cognomeField = new MaxLengthPatternField();
				cognomeField.setName("edCognome");
				// Forty pixels per row: mittente at y 10 puts cognome at 50, then nome at 90,
				// codice fiscale 130, via 170, CAP 210, localita 250 and provincia 290.
				cognomeField.setBounds(120, mittenteField.getY() + 40, 400, 23); 
			}
			catch (Throwable th)
			{
				CourtFilingUtils.showError(th);
			}
		}
		
		return cognomeField;
	}	
	
	final MaxLengthPatternField getNome()
	{
		if (nomeField == null)
		{
			try
			{
				nomeField = new MaxLengthPatternField();
				nomeField.setName("edNome");
				nomeField.setBounds(cognomeField.getX(), cognomeField.getY() + 40, 400, 23); 
			}
			catch (Throwable th)
			{
				CourtFilingUtils.showError(th);
			}
		}
		
		return nomeField;
	}	
	
	final MaxLengthPatternField getCodFisc()
	{
		if (codFiscField == null)
		{
			try
			{
				codFiscField = new MaxLengthPatternField(16, true, null); 
				codFiscField.setName("edCodFisc");
				// Narrower than the 400-pixel fields around it; the x comes from cognomeField, so
				// every field shares the left edge at 120.
				codFiscField.setBounds(cognomeField.getX(), nomeField.getY() + 40, 200, 23); 
			}
			catch (Throwable th)
			{
				CourtFilingUtils.showError(th);
			}
		}
		
		return codFiscField;
	}	
	
	final MaxLengthPatternField getVia()
	{
		if (viaField == null)
		{
			try
			{
				viaField = new MaxLengthPatternField();
				viaField.setName("edVia");
				viaField.setBounds(cognomeField.getX(), codFiscField.getY() + 40, 400, 23); 
			}
			catch (Throwable th)
			{
				CourtFilingUtils.showError(th);
			}
		}
		
		return viaField;
	}	
	
	final MaxLengthPatternField getCap()
	{
		if (capField == null)
		{
			try
			{
				capField = new MaxLengthPatternField(5, true, null);
				capField.setName("edCAP");
				capField.setBounds(cognomeField.getX(), viaField.getY() + 40, 50, 23); 
			}
			catch (Throwable th)
			{
				CourtFilingUtils.showError(th);
			}
		}
		
		return capField;
	}	
	
	final MaxLengthPatternField getLocalita()
	{
		if (localitaField == null)
		{
			try
			{
				localitaField = new MaxLengthPatternField();
				localitaField.setName("edLocalita");
				localitaField.setBounds(cognomeField.getX(), capField.getY() + 40, 400, 23); 
			}
			catch (Throwable th)
			{
				CourtFilingUtils.showError(th);
			}
		}
		
		return localitaField;
	}	
	
	final MaxLengthPatternField getProvincia()
	{
		if (provinciaField == null)
		{
			try
			{
				provinciaField = new MaxLengthPatternField(2, true, null); 
				provinciaField.setName("edProv");
				// Provincia ends at y 313, leaving the gap before the buttons at 350.
				provinciaField.setBounds(cognomeField.getX(), localitaField.getY() + 40, 30, 23); 
			}
			catch (Throwable th)
			{
				CourtFilingUtils.showError(th);
			}
		}
		
		return provinciaField;
	}	
	
	private SmallButton getConferma()
	{
		if (confermaButton == null)
		{
			try
			{
				confermaButton = new SmallButton();
				confermaButton.setName("btConferma"); 
				confermaButton.setText("Conferma");
				confermaButton.setBounds(270, 350, 110, 28);
				confermaButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-ok-2.png"));
				// ConfermaListener checks the required fields and the fiscal code, copies the form
				// into avvocato, sets confirmed and hides the dialog only when the checks pass; a
				// failed check leaves it open with focus on the offending field.
				confermaButton.addActionListener(new ConfermaListener(this));
			}
			catch (Throwable th)
			{
				CourtFilingUtils.showError(th);
			}
		}

		return confermaButton;
	}

	private SmallButton getAnnulla()
	{
		if (annullaButton == null)
		{
			try
			{
				annullaButton = new SmallButton();
				annullaButton.setName("btAnnulla"); 
				annullaButton.setText("Annulla");
				// Aligned with Conferma's y; the click goes to AnnullaListener, which calls
				// cancel, so nothing from the form reaches avvocato.
				annullaButton.setBounds(410, getConferma().getY(), 110, 28);
				annullaButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-cancel-2.png"));
				annullaButton.addActionListener(new AnnullaListener(this));
			}
			catch (Throwable th)
			{
				CourtFilingUtils.showError(th);
			}
		}

		return annullaButton;
	}
}
