/*
 * Validates the options dialog's proxy inputs when the confirm button fires, then copies the
 * settings into CourtFilingUtils' static fields, writes them to the configuration file and hides
 * the dialog. Validation stops at the first failing field, shows a message and moves focus there,
 * leaving the dialog open and nothing saved.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JOptionPane;

final class ConfirmOptionsListener implements ActionListener {
	private OptionsDialog dialog;
	
	ConfirmOptionsListener(OptionsDialog dialog) {
		super();
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		Properties props;
		boolean valid;
		
		//validate proxy
		valid = true;
		// Host and port are required only with the proxy on; when it is off they may be empty and
		// are saved as they are.
		if(dialog.getProxyEnabled().isSelected() == true) {
			if(dialog.getProxyHost().getText().trim().length() == 0) {
				valid = false;
				CourtFilingUtils.showMessage("L'indirizzo del proxy e' un campo obbligatorio", JOptionPane.ERROR_MESSAGE);
				dialog.getProxyHost().requestFocus();
			}
			else if(dialog.getProxyPort().getText().trim().length() == 0) {
				valid = false;
				CourtFilingUtils.showMessage("La porta del proxy e' un campo obbligatorio", JOptionPane.ERROR_MESSAGE);
				dialog.getProxyPort().requestFocus();
			}
			else {
				// The one-element array lets validateInput hand back its message, which is shown
				// from slot 0 when the check fails.
				String[] errMsg = new String[1];
				if(dialog.getProxyPort().validateInput(errMsg) == false) {
					valid = false;
					CourtFilingUtils.showMessage("Porta proxy: " + errMsg[0], JOptionPane.ERROR_MESSAGE);
					dialog.getProxyPort().requestFocus();
				}
			}
		}
		
		if(valid == true) {
			try {
				String settingsPath;
				
				CourtFilingUtils.proxyEnabled = dialog.getProxyEnabled().isSelected();
    			CourtFilingUtils.proxyHost = dialog.getProxyHost().getText();
    			// An empty port yields no value, which is possible when the proxy is off and the
    			// port goes unchecked, so 8080 is stored instead.
    			if(dialog.getProxyPort().getBigDecimalValue() != null) {
    				CourtFilingUtils.proxyPort = dialog.getProxyPort().getBigDecimalValue().intValue();
    			}
    			else {
    				CourtFilingUtils.proxyPort = 8080;
    			}
    			CourtFilingUtils.proxyUser = dialog.getProxyUsername().getText();
    			CourtFilingUtils.proxyPassword = dialog.getProxyPassword().getText();
    			CourtFilingUtils.useDesktopOpen = dialog.getUseDesktopApi().isSelected();
    			// Compared before the static is overwritten below, so the restart warning appears
    			// only when the choice actually changed.
    			if(dialog.getShowAllActs().isSelected() != CourtFilingUtils.showAllActs) {
    				CourtFilingUtils.showMessage("Per rendere effettive le modifiche è necessario chiudere e riaprire SL pct.", JOptionPane.WARNING_MESSAGE);
    			}
    			CourtFilingUtils.showAllActs = dialog.getShowAllActs().isSelected();
    			
    			// Reads the settings file, updates the keys below and writes it back to the same
    			// path.
    			settingsPath = CourtFilingUtils.getConfigPath();
    			props = CourtFilingUtils.loadProperties(settingsPath);
    			props.setProperty("proxy-enabled", CourtFilingUtils.proxyEnabled ? "S" : "N");
    			props.setProperty("proxy-host", CourtFilingUtils.proxyHost);
    			props.setProperty("proxy-port", new Integer(CourtFilingUtils.proxyPort).toString());
    			props.setProperty("proxy-username", CourtFilingUtils.proxyUser);
    			props.setProperty("proxy-password", CourtFilingUtils.encodeString(CourtFilingUtils.proxyPassword));
    			props.setProperty("desktop-api", CourtFilingUtils.useDesktopOpen ? "S" : "N");
    			if(dialog.getShowAllActs().isVisible() == true) {
    				props.setProperty("ElencoAttiCompleto", dialog.getShowAllActs().isSelected() ? "S" : "N");
    			}
    			if(CourtFilingUtils.isWindows == true) {
    				props.setProperty("keystore-pkcs11", dialog.getKeystorePkcs11().isSelected() ? "S" : "N");
	    			CourtFilingUtils.usePkcs11Keystore = dialog.getKeystorePkcs11().isSelected();
    			}
    			
    			CourtFilingUtils.storeProperties(settingsPath, props);
    			// Set before hiding, so whoever opened the modal dialog can see the confirmation
    			// once it returns.
    			dialog.confirmed = true;
    			dialog.setVisible(false);
			}
			catch(Exception ex) {
				// A failure while saving is shown and the dialog stays open, but static fields
				// already assigned above keep their new values.
				CourtFilingUtils.showError(ex);
			}
		}
	}
}
