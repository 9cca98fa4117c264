/*
 * Shows a fixed-size dialog that guides the user through comparing a main document file with its
 * structured-data XML before the checkbox confirming they match can be ticked. The compare
 * button's listener calls showComparison. That method renders the XML to a temporary HTML page,
 * fills a bundled template with both paths, writes it to a second temporary file, opens it, and
 * only then enables the checkbox. Callers read the checkbox through the package-visible field.
 * cancel clears the inherited confirmed flag and hides the dialog. The buttons and checkbox are
 * built once by their lazy getters and laid out in initialize.
 */
package unnamed;

import app.ui.CheckBoxField;
import app.ui.FieldLabel;
import app.ui.SmallButton;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import org.xml.sax.InputSource;

public final class CompareAttiDialog extends BaseDialog 
{
	/**
	 * Paths of the main document and of the structured data; only the owner-based constructor sets
	 * them, and showComparison reads both.
	 */
	File attoFile = null;
	File datiFile = null;
	private FieldLabel infoLabel = null;
	private FieldLabel hintLabel = null;
	/**
	 * Package-visible so the static showComparison can enable it and so code outside the dialog
	 * can read whether it is ticked.
	 */
	CheckBoxField verifiedCheckBox = null;
	private SmallButton compareButton = null;
	private SmallButton closeButton = null;

	public CompareAttiDialog() 
	{
		super();
		// Sets the default modality type, which makes this dialog modal like the owner-based
		// constructor, which passes true for modal.
		this.setModalityType(DEFAULT_MODALITY_TYPE);
		initialize();
	}

	public CompareAttiDialog(Dialog owner, File aAttoFile, File aDatiFile) 
	{
		super(owner, true);
		attoFile = aAttoFile;
		datiFile = aDatiFile;
		initialize();
	}

	/**
	 * This method initializes compareButton
	 * 
	 * @return app.ui.SmallButton
	 */
	private SmallButton getCompareButton() 
	{
		// Builds the button only on the first call, so later calls from initialize and
		// getCloseButton return the same instance; if building throws, the error is shown and the
		// field may stay null.
		if (compareButton == null)
		{
			try {
				compareButton = new SmallButton();
				compareButton.setName("btCompare");
				compareButton.setText("Visualizza confronto");
				compareButton.setBounds(190, 70, 150, 28);
				compareButton.addActionListener(new ShowComparisonActionListener(this));

			} catch (Throwable t) {
				CourtFilingUtils.showError(t);
			}
		}

		return compareButton;
	}

	/**
	 * This method initializes verifiedCheckBox
	 * 
	 * @return app.ui.CheckBoxField
	 */
	private CheckBoxField getVerifiedCheckBox() 
	{
		if (verifiedCheckBox == null) 
		{
			try {
				verifiedCheckBox = new CheckBoxField();
				verifiedCheckBox.setName("edVerificato");
				verifiedCheckBox.setText("Conformit\u00e0 verificata tra atto e dati strutturati");
				verifiedCheckBox.setBounds(120, 160, 300, 23);
				verifiedCheckBox.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
				// Starts disabled, so it cannot be ticked until showComparison has opened the
				// comparison page.
				verifiedCheckBox.setEnabled(false);

			} catch (Throwable t) {
				CourtFilingUtils.showError(t);
			}
		}

		return verifiedCheckBox;
	}

	/**
	 * This method initializes closeButton
	 * 
	 * @return app.ui.SmallButton
	 */
	private SmallButton getCloseButton() {
		if (closeButton == null) 
		{
			try {
				closeButton = new SmallButton();
				closeButton.setName("btAnnulla");
				closeButton.setText("Chiudi");
				// Takes the compare button's x (190) so the two line up; this creates the compare
				// button first if it does not exist yet.
				closeButton.setBounds(getCompareButton().getX(), 220, 150, 28);
				closeButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-cancel-2.png"));
				closeButton.addActionListener(new CloseComparisonActionListener(this));

			} catch (Throwable t) {
				CourtFilingUtils.showError(t);
			}
		}

		return closeButton;
	}

	@Override
	protected final void cancel()
	{
		// Clears confirmed before hiding, so a caller that checks confirmed after the modal dialog
		// closes sees a cancellation.
		confirmed = false;
		this.setVisible(false);
	}

	private void initialize() 
	{
		try {
			this.setName("ESCompareAttiDialog");
			this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			// Centres the 500×300 window; on a 1920×1080 screen it sits at x=(1920-500)/2=710 and
			// y=(1080-300)/2=390.
			this.setBounds((d.width - 500) / 2, (d.height - 300) / 2, 500, 300);
			this.setResizable(false);
			this.setTitle("Verifica di conformit\u00e0");
			// With a null layout, every component is placed only by its own setBounds.
			this.getContentPane().setLayout(null);
			
			infoLabel = new FieldLabel();
			infoLabel.setText("<html><center>Prima di firmare l'atto principale è necessario verificare\nla conformità tra l'atto stesso ed i dati strutturati</html>");
			infoLabel.setBounds(60, 10, 400, 50);
			infoLabel.setFont(new Font(CourtFilingUtils.dialogFontName, Font.BOLD, CourtFilingUtils.fontSize));
			infoLabel.setForeground(Color.BLACK);
			this.getContentPane().add(infoLabel);

			this.getContentPane().add(getCompareButton());
			this.getContentPane().add(getVerifiedCheckBox());
			this.getContentPane().add(getCloseButton());

			hintLabel = new FieldLabel();
			hintLabel.setText("<html><center>Cliccare su 'Visualizza confronto', chiudere la finestra del confronto\ne poi spuntare la casella sottostante</html>");
			// Places the hint 50 px below the compare button's top (70+50=120), between the button
			// (70 to 98) and the checkbox at 160.
			hintLabel.setBounds(infoLabel.getX(), getCompareButton().getY() + 50, 400, 30);
			hintLabel.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize - 1));
			hintLabel.setForeground(Color.BLACK);
			this.getContentPane().add(hintLabel);

			// In debug mode the checkbox starts ticked, but it stays disabled until a comparison
			// is shown.
			if (CourtFilingUtils.debugMode) 
				verifiedCheckBox.setSelected(true);

		} catch (Throwable t) {
			CourtFilingUtils.showError(t);
		}
	}

	/**
	 * Static, so the listener passes the dialog in explicitly; every failure on the way is shown
	 * to the user and leaves the checkbox's enabled state unchanged.
	 */
	static void showComparison(CompareAttiDialog dialog, ActionEvent e) 
	{
		try {

			// dati strutturati passati come InputSource

			InputSource inputSrc;
			String sHtml;
	
			inputSrc = new InputSource(new FileInputStream(dialog.datiFile));

			sHtml = XmlUtils.buildHtmlPage(
				inputSrc, 
				null, 
				"<div align=\"center\"><b>Dati strutturati</b> (DatiAtto.xml)</div><hr>",
				null
				);
								
			// createTempFile gives each call a unique name with the given prefix and suffix, so
			// repeated comparisons do not overwrite each other's pages.
			File tmpFileDATIATTO = File.createTempFile("datiatto", ".html");

			FileWriter fw = new java.io.FileWriter(tmpFileDATIATTO, java.nio.charset.StandardCharsets.UTF_8); // la pagina dichiara charset UTF-8
			fw.write(sHtml);
			fw.close();
			
			// Both temporary pages survive until the JVM exits normally, so the opened viewer can
			// still load them.
			tmpFileDATIATTO.deleteOnExit();

			String sAttoPath = dialog.attoFile.getAbsolutePath();

			// Percent-encodes only ';' and '#' in the document path before it goes into the
			// template; for example, C:\a#b.pdf becomes C:\a%23b.pdf.
			sAttoPath = sAttoPath.replace(";", "%3B"); // codifica ';'
			sAttoPath = sAttoPath.replace("#", "%23"); // codifica '#'

			// file html di avvio della comparazione

			final String templateName = "verif_conf.html";	
			
			// String.replace substitutes every occurrence of each placeholder: one with the
			// encoded document path, the other with the data page's absolute path.
			sHtml = CourtFilingUtils.readResourceAsString(templateName);
			sHtml = sHtml.replace("$attoprinc.pdf", sAttoPath);
			sHtml = sHtml.replace("$datiatto.xml", tmpFileDATIATTO.getAbsolutePath());

			File tmpFileMain; 

			tmpFileMain = File.createTempFile("main", ".html");
			fw = new java.io.FileWriter(tmpFileMain);
			fw.write(sHtml);
			fw.close();
			
			tmpFileMain.deleteOnExit();

			CourtFilingUtils.openFile(tmpFileMain);

			// Blocks the calling thread for one second after the page is handed to the system
			// opener, and only then makes the checkbox tickable.
			Thread.sleep(1000);

			dialog.verifiedCheckBox.setEnabled(true);

		} catch (Exception ex) {
			CourtFilingUtils.showError(ex);
		}
	}
}
