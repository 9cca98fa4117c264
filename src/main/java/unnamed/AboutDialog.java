package unnamed;

import app.ui.FieldLabel;
import app.ui.SmallButton;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import javax.swing.SwingConstants;

/**
 * Vengono mostrate le indicazioni di carattere generale sull'applicazione in uno stile classico "Informazioni su ..."
 */
public final class AboutDialog extends BaseDialog {

	/**
	 * Tasto di chiusura del dialog.
	 */
	private SmallButton confirmButton = null;
	/**
	 * Tasto di visione licenza per comodita' utente.
	 */
	private SmallButton licenseButton = null;


	/**
	 * Costruisce il dialog di informazioni generali sull'applicazione.
	 */
	public AboutDialog() {

		super();

		// Dialog.DEFAULT_MODALITY_TYPE is application-modal, so the rest of the application is
		// blocked while this dialog is shown.
		setModalityType(DEFAULT_MODALITY_TYPE);

		initialize();
	}

	
	/**
	 * Restitusce il tasto "Licenza" che mostra la licenza all'utente.
	 */
	private SmallButton getLicenseButton() {
		
		// Created once, on first use. getConfirmButton also calls this to position itself, so the
		// order in which the two buttons are requested does not matter.
		if (licenseButton == null) {
			try {
						
				licenseButton = new SmallButton();
				licenseButton.setName("btLicenza");
				licenseButton.setText("Licenza");
				
				licenseButton.setBounds(140, 170, 110, 28);
												
				licenseButton.addActionListener(new LicenseActionListener(this));
			} 
			
			catch (Throwable ex) {
				CourtFilingUtils.showError(ex);
			}
		}
		
		return licenseButton;
	}

	/**
	 * Restitusce il tasto che chiude il dialog di informazioni.
	 */
	private SmallButton getConfirmButton() {

		if (confirmButton == null) {
			try {				
				confirmButton = new SmallButton();
				confirmButton.setName("btConferma");
				confirmButton.setText("Chiudi");
				
				// Placed 40 px below the license button: 170 + 40 = 210, inside the 280 px dialog
				// height.
				confirmButton.setBounds(140, getLicenseButton().getY() + 40, 110, 28);

				confirmButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-ok-2.png"));
				
				confirmButton.addActionListener(new ConfirmActionListener(this));
			} 

			catch (Throwable ex) {
				CourtFilingUtils.showError(ex);
			}
		}

		return confirmButton;
	}

	/**
	 * Compone il dialog informativo "Informazioni su..." con il logo dell'applicazione e,
	 * a seguire, il nome e la versione dell'applicazione, i recapiti, il copyright,
	 * gli analisti del software e l'implementazione.
	 */
	private void initialize() {

		try {
			setName("aboutDialog");
			setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			setSize(new Dimension(400, 280));
			setResizable(false);
			
			setTitle("Informazioni su");
			// With a null layout every component needs explicit bounds; a component without them
			// stays zero-sized and invisible.
			getContentPane().setLayout(null);
			
			FieldLabel fldLabel; 
			fldLabel = new FieldLabel();
			fldLabel.setBounds(310, 0, 100, 100);
			
			fldLabel.setIcon(CourtFilingUtils.loadImageIcon("images/app4848.png"));
						
			getContentPane().add(fldLabel);

			FieldLabel aboutInfo = new FieldLabel();
			aboutInfo.setText("SL pct 1.2.1");
			aboutInfo.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
			aboutInfo.setBounds(160, 10, 100, 15);
			getContentPane().add(aboutInfo);
			
			FieldLabel contactInfo = new FieldLabel();
			contactInfo.setText("<html><center>Nordlab<br>www.nordlab.example<br>supporto@nordlab.example</html>");
			contactInfo.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
			// Each label is positioned from the previous label's Y. The resulting Y values are 10,
			// 30, 90, 105 and 120, which keeps the text above the buttons at 170.
			contactInfo.setBounds(110, aboutInfo.getY() + 20, 200, 50);
			getContentPane().add(contactInfo);

			FieldLabel copyrightInfo = new FieldLabel();
			copyrightInfo.setText("Copyright © 2011-2014 Nordlab");
			copyrightInfo.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
			copyrightInfo.setBounds(75, contactInfo.getY() + 60, 275, 15);
			getContentPane().add(copyrightInfo);
			
			FieldLabel analysisInfo = new FieldLabel();
			analysisInfo.setText("Analisi: Mario Rossi e Luca Bianchi");
			analysisInfo.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, 11));
			analysisInfo.setBounds(70, copyrightInfo.getY() + 15, 250, 15);
			analysisInfo.setHorizontalAlignment(SwingConstants.CENTER);
			getContentPane().add(analysisInfo);
			
			FieldLabel developmentInfo = new FieldLabel();
			developmentInfo.setText("Realizzazione: Luca Bianchi");
			developmentInfo.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, 11));
			developmentInfo.setBounds(70, analysisInfo.getY() + 15, 250, 15);
			developmentInfo.setHorizontalAlignment(SwingConstants.CENTER);
			getContentPane().add(developmentInfo);

			getContentPane().add(getLicenseButton());
			
			getContentPane().add(getConfirmButton());
			
		}

		catch (Throwable ex) {
			CourtFilingUtils.showError(ex);
		}
	}

	/**
	 * Apre il file di licenza della cartella lib, se presente.
	 */
	static void showLicense(AboutDialog dialog, ActionEvent event) {

		// dataRoot is concatenated directly with "lib", so it must already end with a separator.
		String licensePath = CourtFilingUtils.dataRoot + "lib" + File.separatorChar + "copying.txt";
		// If the file is missing, nothing happens and no message is shown.
		if (CourtFilingUtils.fileExists(licensePath)) {
			CourtFilingUtils.openFileByPath(licensePath);
		}
	}

	/**
	 * Segna il dialog come confermato e lo nasconde.
	 */
	static void closeDialog(AboutDialog dialog, ActionEvent event) {

		// Hiding ends the caller's modal setVisible(true) call; the dialog is not disposed, so
		// confirmed can still be read afterwards.
		dialog.confirmed = true;
		dialog.setVisible(false);
	}

}
