/*
 * Dialog that edits an AttachmentInfo's type and description and can let the user pick files. The
 * combo lists AttachmentConstants descriptions in AttachType declaration order, so combo index and
 * enum ordinal convert both ways. Confirm writes back into the passed object and sets confirmed.
 * Browse fills selectedFiles and lastDirectory, which the caller reads after the dialog closes.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import app.ui.FieldLabel;
import app.ui.SmallButton;

/**
 * Finestra per impostare tipo e descrizione di un allegato (e, in inserimento, i file)
 */
public final class AttachmentDialog extends BaseDialog {
	private AttachmentInfo attachment = null;
	private JComboBox typeCombo = null;
	private JTextField descriptionField = null;
	private SmallButton browseButton = null;

	/**
	 * Starting folder for the file chooser; after an approved selection it holds the chooser's
	 * last folder so the caller can keep it.
	 */
	public String lastDirectory = "";
	/**
	 * Empty until the user approves a selection in handleBrowse; each approval replaces it rather
	 * than appending.
	 */
	public File[] selectedFiles = new File[0];

	/**
	 * @param insert: i file sono scelti dal chiamante dopo la conferma (solo il tipo)
	 */
	public AttachmentDialog(boolean insert, RowEditType editType, AttachmentInfo attachment, String lastPath) {
		this.attachment = attachment;
		this.lastDirectory = lastPath;

		this.setSize(new Dimension(480, 200));
		this.setResizable(false);
		this.getContentPane().setLayout(null);

		this.getContentPane().add(CourtFilingUtils.createFormField("lbTipo", "Tipo", 20, 15, 90));
		typeCombo = new JComboBox(AttachmentConstants.attachmentDescriptions);
		typeCombo.setName("cbTipo");
		// Index equals ordinal because the description array follows the enum order, e.g.
		// taProcuraLiti (ordinal 1) selects "Procura alle liti".
		typeCombo.setSelectedIndex(attachment.type.ordinal());
		typeCombo.setBounds(110, 15, 340, CourtFilingUtils.fieldHeight);
		this.getContentPane().add(typeCombo);

		FieldLabel descriptionLabel = CourtFilingUtils.createFormField("lbDescrizione", "Descrizione", 20, 50, 90);
		// In insert mode only the type is shown; the description row is hidden.
		descriptionLabel.setVisible(!insert);
		this.getContentPane().add(descriptionLabel);
		descriptionField = new JTextField(attachment.description);
		descriptionField.setName("edDescrizione");
		descriptionField.setBounds(110, 50, 340, CourtFilingUtils.fieldHeight);
		descriptionField.setVisible(!insert);
		this.getContentPane().add(descriptionField);

		browseButton = new SmallButton();
		browseButton.setName("btSfoglia");
		browseButton.setText("File...");
		browseButton.setBounds(20, 110, 110, 28);
		browseButton.setIcon(CourtFilingUtils.loadImageIcon("images/folder-explore.png"));
		// Shown only outside insert mode and when the row edit is an insertion.
		browseButton.setVisible(!insert && editType == RowEditType.tiInserimento);
		browseButton.addActionListener(new BrowseFilesListener(this));
		this.getContentPane().add(browseButton);

		SmallButton confirmButton = new SmallButton();
		confirmButton.setName("btConferma");
		confirmButton.setText("Conferma");
		confirmButton.setBounds(220, 110, 110, 28);
		confirmButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-ok-2.png"));
		confirmButton.addActionListener(new ConfirmListener(this));
		this.getContentPane().add(confirmButton);

		SmallButton cancelButton = new SmallButton();
		cancelButton.setName("btAnnulla");
		cancelButton.setText("Annulla");
		cancelButton.setBounds(340, 110, 110, 28);
		cancelButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-cancel-2.png"));
		cancelButton.addActionListener(new CancelListener(this));
		this.getContentPane().add(cancelButton);
	}

	public final SmallButton getBrowseButton() {
		return browseButton;
	}

	/**
	 * Conferma: tipo e descrizione nell'allegato
	 */
	final void handleConfirm(ActionEvent e) {
		// Converts the combo index back to the enum by ordinal, the reverse of the constructor's
		// mapping.
		attachment.type = AttachType.values()[typeCombo.getSelectedIndex()];
		// The field is read even when hidden, in which case it still holds the text the dialog
		// started with, now trimmed.
		attachment.description = descriptionField.getText().trim();

		confirmed = true;
		setVisible(false);
	}

	/**
	 * Scelta dei file da allegare
	 */
	final void handleBrowse(ActionEvent e) {
		FilteredFileChooser chooser = new FilteredFileChooser(AttachmentConstants.allowedExtensions,
				AttachmentConstants.allowedExtensionsText);

		chooser.setMultiSelectionEnabled(true);

		// A null or empty last directory leaves the chooser at its default folder.
		if (lastDirectory != null && lastDirectory.length() > 0)
			chooser.setCurrentDirectory(new File(lastDirectory));

		// On cancel the previous selection and directory stay unchanged.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			selectedFiles = chooser.getSelectedFiles();
			lastDirectory = chooser.getCurrentDirectory().getAbsolutePath();
		}
	}
}
