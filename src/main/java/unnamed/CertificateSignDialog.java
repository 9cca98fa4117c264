/*
 * Modal dialog that asks for a PKCS#12 keystore file and the password of its private key.
 * showSigningDialog is the entry point: it preloads the last used keystore path from the
 * configuration properties, blocks while the dialog is visible, and saves the chosen path back
 * only when the user confirmed. The confirmed flag is the shared state: the sign button sets it
 * true, cancel and Escape set it false, and each of them hides the dialog to end the modal wait.
 */
package unnamed;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import app.ui.SmallButton;

public final class CertificateSignDialog extends JDialog
{

	SmallButton browseButton = new SmallButton();
	/**
	 * Read-only: its text comes only from the configuration or from the browse chooser, and
	 * getPath returns it unchanged.
	 */
	JTextField pathField = new JTextField();
	private JLabel pathLabel = new JLabel();
	JTextField passwordField = new JPasswordField();
	private JLabel passwordLabel = new JLabel();
	private SmallButton signButton = new SmallButton();
	private SmallButton cancelButton = new SmallButton();
	/**
	 * Result of the last showing; only the sign button sets it true, and only after the file check
	 * passes.
	 */
	boolean confirmed = false;


	/**
	 * Ownerless variant; DEFAULT_MODALITY_TYPE is application modal, so input to the application's
	 * other windows is blocked until the dialog is hidden.
	 */
	public CertificateSignDialog()
	{
		super.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
		this.initialize();
	}



	public CertificateSignDialog(Dialog owner)
	{
		super(owner, true);
		this.initialize();
	}



	/**
	 * Builds a fixed 500 by 220 layout with absolute bounds (no layout manager), wires the button
	 * listeners and chooses the initial focus when the window opens.
	 */
	private void initialize()
	{
		this.getContentPane().setLayout(null);
		this.setSize(new Dimension(500, 220));
		this.setBackground(SystemColor.control);
		this.setTitle("Impostazione certificato digitale");
		this.setResizable(false);


		// CenterScreen ...
		Dimension frameSize = this.getSize();
		// Centering uses the size set just above; on a 1920 by 1080 screen the origin is
		// ((1920-500)/2, (1080-220)/2) = (710, 430).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		this.setLocation(
			(screenSize.width - frameSize.width) / 2,
			(screenSize.height - frameSize.height) / 2);


		pathLabel.setText("Selezionare il file keystore del certificato (.PFX / .P12) :");
		pathLabel.setBounds(new Rectangle(10, 20, 400, 15));
		pathLabel.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
		pathField.setBounds(new Rectangle(10, 40, 365, 23));
		pathField.setFont(new Font(CourtFilingUtils.inputFontName, Font.PLAIN, CourtFilingUtils.fontSize));
		pathField.setEditable(false);
		pathField.setBackground(SystemColor.control);
		browseButton.setText("Sfoglia");
		browseButton.setBounds(new Rectangle(380, 36, 100, 28));
		browseButton.setIcon(CourtFilingUtils.loadImageIcon("images/folder-explore.png"));
		browseButton.addActionListener(new ActionListener()
		{
			@Override
			public final void actionPerformed(ActionEvent e)
			{
				String[] separateExtensions = new String[]{".pfx", ".p12"};
				JFileChooser fileChooser = new JFileChooser();
				// The all-files filter stays available, so any file can still be picked; the sign
				// button later checks only that the file exists.
				fileChooser.addChoosableFileFilter(new ExtensionFileFilter(separateExtensions, "PKCS#12 certificate keystore file with private key (.PFX, .P12)"));
				String path = pathField.getText();
				// For an empty path getParentFile returns null, and the chooser then opens in the
				// user's default directory.
				fileChooser.setCurrentDirectory(new File(path).getParentFile());
				if (fileChooser.showOpenDialog(CertificateSignDialog.this) ==
					JFileChooser.APPROVE_OPTION)
				{
					path = fileChooser.getSelectedFile().getAbsolutePath();
					pathField.setText(path);
				}
			}


		});
		passwordLabel.setText("Digitare la password per la chiave privata:");
		passwordLabel.setBounds(new Rectangle(10, 90, 350, 15));
		passwordLabel.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
		passwordField.setBounds(new Rectangle(10, 110, 200, 23));
		passwordField.setFont(new Font(CourtFilingUtils.inputFontName, Font.PLAIN, CourtFilingUtils.fontSize));
		signButton.setText("Firma");
		signButton.setBounds(new Rectangle(270, 150, 100, 28));
		signButton.setIcon(CourtFilingUtils.loadImageIcon("images/document-sign-2.png"));
		signButton.addActionListener(new ActionListener()
		{
			@Override
			public final void actionPerformed(ActionEvent e)
			{
				String path = pathField.getText();
				// A missing file keeps the dialog open without touching confirmed, so the user can
				// browse again.
				if (!CourtFilingUtils.fileExists(path))
				{
					CourtFilingUtils.showMessage("File \"" + path + "\" non esistente", JOptionPane.ERROR_MESSAGE);
					return;
				}
				confirmed = true;
				// Hiding the dialog returns control from the modal setVisible(true) call in
				// showSigningDialog, which then reads confirmed.
				setVisible(false);
			}
		});
		cancelButton.setText("Annulla");
		cancelButton.setBounds(new Rectangle(380, 150, 100, 28));
		cancelButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-cancel-2.png"));
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public final void actionPerformed(ActionEvent e)
			{
				confirmed = false;
				setVisible(false);
			}
		});


		this.getContentPane().add(pathLabel, null);
		this.getContentPane().add(pathField, null);
		this.getContentPane().add(browseButton, null);
		this.getContentPane().add(passwordLabel, null);
		this.getContentPane().add(passwordField, null);
		this.getContentPane().add(signButton, null);
		this.getContentPane().add(cancelButton, null);

		// Enter in any field triggers the sign button, including its existence check.
		this.getRootPane().setDefaultButton(signButton);
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public final void windowOpened(WindowEvent ev)
			{
				String path;
				// Focus goes to the browse button when no previous path was loaded, otherwise
				// straight to the password.
				if (((path = pathField.getText()) == null) ||
					(path.length() == 0))
				{
					browseButton.requestFocus();
				}
				else
				{
					passwordField.requestFocus();
				}
			}
		});

	}



	public final String getPath()
	{
		return this.pathField.getText();
	}



	public final String getPassword()
	{
		return this.passwordField.getText();
	}



	/**
	 * Called from the JDialog constructor before this class's field initializers run, so it must
	 * not use instance fields here; the Escape handler reads and writes them only later, when the
	 * key is pressed, and acts like the cancel button.
	 */
	@Override
	protected final JRootPane createRootPane()
	{
		JRootPane rootPane = new JRootPane();
		rootPane.registerKeyboardAction(
			new ActionListener()
			{
				@Override
				public final void actionPerformed(ActionEvent ev)
				{
					confirmed = false;
					setVisible(false);
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW
		);
		return rootPane;
	}



	/**
	 * Returns true only when the sign button accepted an existing file; the caller then reads
	 * getPath and getPassword.
	 */
	public final boolean showSigningDialog()
	{
		try
		{
			Properties p;
			String path;
			p = CourtFilingUtils.loadProperties(
				CourtFilingUtils.getConfigPath());
			// A missing key clears the field, so a path from an earlier showing is not reused; if
			// reading the configuration fails, the field keeps its current text.
			if ((path = p.getProperty("last-PFX-file-name")) != null)
				this.pathField.setText(path);
			else
				this.pathField.setText("");
		}
		catch(IOException ioe) {}

		this.setModal(true);
		// Blocks until one of the handlers hides the dialog.
		this.setVisible(true);

		try
		{
			Properties p;
			String configFile;
			// Only a confirmed selection is persisted: the whole property set is loaded, one key
			// is changed, and the set is stored back to the same path.
			if (this.confirmed)
			{
				p = CourtFilingUtils.loadProperties(
					configFile = CourtFilingUtils.getConfigPath());
				p.setProperty("last-PFX-file-name", this.pathField.getText());
				CourtFilingUtils.storeProperties(configFile, p);
			}
		}
		catch (IOException ioe) {}

		return this.confirmed;
	}

}
