/*
 * Builds the application's main window: a fixed-size frame whose File and ? menus send each item
 * to a method here, plus window icons loaded from class resources. The central ActPanel is created
 * lazily by getMainContentPane and shared by closeApplication, refreshReadOnlyState and
 * openProfessionals. The window's close button, the Esci item and a successful update check all go
 * through closeApplication. That method decides whether to save, calls SLpctToSL.submitDocument,
 * and only then disposes the frame and exits the JVM. Settings, about and professionals dialogs
 * are opened with showDialog and disposed once it returns.
 */
package unnamed;

import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import app.ui.FormPanel;

/**
 * Finestra principale con menu e pannello di gestione del deposito.
 * 
 */
public final class MainFrame extends JFrame {

	/**
	 * Created on the first call to getMainContentPane. It stays null if that construction throws,
	 * so the next call tries again.
	 */
	private ActPanel contentPane = null;
	
	/**
	 * These three items are public fields, unlike the other menu entries, so code outside this
	 * constructor can reach them.
	 */
	public JMenuItem certificatesMenuItem = null;
	public JMenuItem actsMenuItem = null;
	public JMenuItem updatesMenuItem = null;

	public MainFrame() {
		super("SL pct 1.2.1");
		// Closing is left to the listener below, so closeApplication can ask about saving and keep
		// the window open on Cancel.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				closeApplication();
			}
		});

		try {
			setResizable(false);

			///////////////////////////////////////////////
			// Menu
			JMenu menu;
			JMenuItem mi;

			JMenuBar menuBar = new JMenuBar();
			menuBar.setName("menuBar");

			menu = new JMenu();
			menu.setText("File");

			mi = new JMenuItem();
			mi.setText("Professionisti");
			mi.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					openProfessionals();
				}
			});
			menu.add(mi);
			// Kept in a local variable so it can be disabled below once the connection mode has
			// been checked.
			JMenuItem professionalsMenuItem = mi;

			mi = new JMenuItem();
			mi.setText("Impostazioni");
			mi.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					openSettings();
				}
			});
			menu.add(mi);

			certificatesMenuItem = new JMenuItem();
			certificatesMenuItem.setText("Aggiorna certificati");
			certificatesMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					updateCertificates();
				}
			});
			menu.add(certificatesMenuItem);

			actsMenuItem = new JMenuItem();
			actsMenuItem.setText("Aggiorna elenco atti");
			actsMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					updateActsList();
				}
			});
			menu.add(actsMenuItem);
			
			updatesMenuItem = new JMenuItem();
			updatesMenuItem.setText("Controllo presenza aggiornamenti");
			updatesMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					checkForUpdates();
				}
			});
			menu.add(updatesMenuItem);
			
			// With any connection mode other than evoslNone, the Professionisti entry is greyed
			// out; it is still added to the menu.
			if (CourtFilingUtils.connectionMode != EditMode.evoslNone) {
				professionalsMenuItem.setEnabled(false); // inutile aprire i professionisti
			}

			mi = new JMenuItem();
			mi.setText("Esci");
			mi.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					closeApplication();
				}
			});
			menu.add(mi);

			menuBar.add(menu);

			menu = new JMenu();
			menu.setText("?");

			mi = new JMenuItem();
			mi.setText("Informazioni su");
			mi.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					MainFrame.showAbout();
				}
			});
			menu.add(mi);

			menuBar.add(menu);

			setJMenuBar(menuBar);

			///////////////////////////////////////////////
			ArrayList<Image> icons = new ArrayList<>();
			BufferedImage iconImg = null;

			// getResource returns null for a missing file, and ImageIO.read then throws. The catch
			// below reports that error and no icons are set. A null result from read, meaning no
			// reader handles the data, just skips that size.
			if ((iconImg = ImageIO.read(getClass().getResource("images/app1616.png"))) != null) {
				icons.add(iconImg);
			}
			if ((iconImg = ImageIO.read(getClass().getResource("images/app3232.png"))) != null) {
				icons.add(iconImg);
			}
			if ((iconImg = ImageIO.read(getClass().getResource("images/app4848.png"))) != null) {
				icons.add(iconImg);
			}
			if ((iconImg = ImageIO.read(getClass().getResource("images/app6464.png"))) != null) {
				icons.add(iconImg);
			}
			if ((iconImg = ImageIO.read(getClass().getResource("images/app9696.png"))) != null) {
				icons.add(iconImg);
			}
			if ((iconImg = ImageIO.read(getClass().getResource("images/app128128.png"))) != null) {
				icons.add(iconImg);
			}

			setIconImages(icons);
			///////////////////////////////////////////////
		} catch (Throwable e) {
			CourtFilingUtils.showError(e);
		}
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return ActPanel
	 */
	public final ActPanel getMainContentPane() {
		// Any Throwable is reported and contentPane stays null, so callers such as
		// closeApplication receive null in that case.
		if (contentPane == null) {
			try {
				contentPane = new ActPanel(this);
				contentPane.setName("frameContentPane");
			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}

		return contentPane;
	}

	/**
	 * Chiudi programma
	 */
	public final void closeApplication() {
		boolean quit = false;

		// Precedence groups this as (editing && isDataEmpty()) || viewing. An empty edit or a view
		// session quits without asking, and passes true to submitDocument only when the panel is
		// not read-only.
		if (getMainContentPane().editing && getMainContentPane().isDataEmpty() || getMainContentPane().viewing) {
			SLpctToSL.submitDocument(!getMainContentPane().isReadOnly, true);
			quit = true;
		}
		else {
			String msg = "Salvare i dati del deposito inseriti fino a questo momento?";
			// The question changes wording when DatiAtto.xml already exists in the output folder.
			if (CourtFilingUtils.fileExists(CourtFilingUtils.outputFolder + "DatiAtto.xml")) {
				msg = "Salvare eventuali modifiche al deposito effettuate fino a questo momento?";
			}

			int response = CourtFilingUtils.askConfirmDefault(this, msg, JOptionPane.YES_NO_CANCEL_OPTION);
			// Any other response, such as closing the prompt without choosing, matches no case and
			// leaves quit false, just like Cancel.
			switch (response) {
			case JOptionPane.YES_OPTION: // Yes
				// If saveAct returns false, quit stays false and the application remains open.
				if (getMainContentPane().saveAct(false)) {
					// se salvato si puo' depositare
					SLpctToSL.submitDocument(true, true);
					quit = true;
				}
				break;

			case JOptionPane.NO_OPTION: // No
				// No quits without saving and calls submitDocument with false.
				SLpctToSL.submitDocument(false, true);
				quit = true;
				
				break;

			case JOptionPane.CANCEL_OPTION: // Cancel
				break;
			}
		}

		if (quit) {
			CourtFilingUtils.logger.info("Chiusura applicazione\r\n\r\n");

			dispose();

			// After dispose, both standard streams point at one NullOutputStream, so anything
			// printed while the JVM exits is dropped.
			System.setErr(new PrintStream(new NullOutputStream(this)));
			System.setOut(System.err);
			System.exit(0);
		}
	}
	
	/**
	 * Dopo l'invio ripropone la busta in sola lettura
	 */
	public final void refreshReadOnlyState() {
		ActPanel panel = getMainContentPane();
		// The panel's current viewPanel is removed before showEnvelopeView is called on the same
		// panel.
		panel.remove(panel.viewPanel);
		panel.showEnvelopeView();
	}

	/**
	 * Modifica dati persone/professionisti
	 */
	public final void openProfessionals() {
		try {
			// The confirm button is hidden before showing. The dialog's modified flag is read
			// after showDialog returns and before dispose, and decides whether the editor reloads
			// its data.
			AvvocatiDialog profForm = new AvvocatiDialog(null);
			
			profForm.getbtConferma().setVisible(false);
			profForm.showDialog();
			
			boolean changed = profForm.modified; // dialog selection;
			
			profForm.dispose();
			
			if (changed) {
				FormPanel panel = getMainContentPane().editorPanel;
				
				// Only a FilingPanel editor gets loadCodFiscs. Any other FormPanel type, or no
				// editor at all, skips the reload.
				if (panel != null && panel instanceof FilingPanel) {
					((FilingPanel)panel).loadCodFiscs();
				}
			}
			
		} catch (Throwable e) {
			CourtFilingUtils.showError(e);
		}
	}
	
	/**
	 * Modifica impostazioni generali
	 * 
	 */
	public static void openSettings() {
		try {
			OptionsDialog settingsForm = new OptionsDialog();
			
			settingsForm.showDialog();
			settingsForm.dispose();
			
		} catch (Throwable e) {
			CourtFilingUtils.showError(e);
		}
	}

	
	/**
	 * Aggiornamento certificati manuale
	 */
	public final void updateCertificates() {
		// conferma aggiornamento
		int response = CourtFilingUtils.askConfirmDefault(this, "Aggiornare i certificati degli uffici giudiziari?\r\n\r\n" 
		+ "(Se si prosegue per rendere effettive le modifiche sarà poi necessario uscire da SL pct e rientrare)" + "\r\n\r\n", JOptionPane.YES_NO_OPTION);
		if (response == JOptionPane.YES_OPTION) { // Yes
			// The busy cursor is set only around installCertificates and is reset once it returns.
			CourtFilingUtils.setBusyCursor(true, this);

			CourtFilingUtils.installCertificates();

			CourtFilingUtils.setBusyCursor(false, this);
		}
	}
	
	/**
	 * Aggiornamento elenco atti manuale
	 */
	public final void updateActsList() {

		// conferma aggiornamento
		int response = CourtFilingUtils.askConfirmDefault(this, "Aggiornare l'elenco degli atti disponibili?\r\n\r\n" 
		+ "(Se si prosegue per rendere effettive le modifiche sarà poi necessario uscire da SL pct e rientrare)" + "\r\n\r\n", JOptionPane.YES_NO_OPTION);
		if (response == JOptionPane.YES_OPTION) { // Yes
			try {
				// A FileNotFoundException from downloadActsTable gets its own message. Any other
				// exception has appendInternetHint applied to its text, and both kinds are logged
				// as warnings and shown as errors.
				CourtFilingUtils.downloadActsTable();
				
				String msg = "Elenco atti aggiornato con successo.\r\n\r\nComunque per rendere effettive le modifiche è necessario uscire da SL pct e rientrare.";
				CourtFilingUtils.showMessage(msg, JOptionPane.INFORMATION_MESSAGE);	
			} catch (FileNotFoundException fe) {
				String errMsg = fe.toString() + "\r\n\r\n"
						+ "Impossibile controllare la presenza di nuovi atti disponibili.";
				
				CourtFilingUtils.logger.warning(errMsg);
				CourtFilingUtils.showMessage(errMsg, JOptionPane.ERROR_MESSAGE);
			} catch (Exception e) {
				String errMsg = CourtFilingUtils.appendInternetHint(e.toString());

				CourtFilingUtils.logger.warning(errMsg);
				CourtFilingUtils.showMessage(errMsg, JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	public final void checkForUpdates() {
		CourtFilingUtils.setBusyCursor(true, this);
		// When checkForUpdates(true) returns true, closeApplication runs with its usual save
		// prompt. If the user cancels there, the frame stays open and the cursor is restored.
		if (CourtFilingUtils.checkForUpdates(true)) {
			closeApplication();
		}
		CourtFilingUtils.setBusyCursor(false, this);
	}
	
	/**
	 * Static like openSettings, so it needs no frame instance. The dialog is disposed once
	 * showDialog returns.
	 */
	static public void showAbout() {
		try {
			AboutDialog dlg = new AboutDialog();
			
			dlg.showDialog();
			dlg.dispose();
			
		} catch (Throwable e) {
			CourtFilingUtils.showError(e);
		}
	
	}
}
