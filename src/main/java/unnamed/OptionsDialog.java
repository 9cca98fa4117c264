/*
 * Builds the modal settings dialog for proxy, file viewing and keystore options, laid out with
 * absolute coordinates. Each component is created once by its getter, which places it relative to
 * components from earlier getters, so the getters call one another in a chain down the form.
 * initialize adds them to the content pane, seeds them from CourtFilingUtils' static settings and
 * then runs onProxyToggled so the proxy fields match the checkbox. The confirm and cancel
 * listeners receive the dialog and use the package-private getters to validate, apply and save the
 * values.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import app.ui.CheckBoxField;
import app.ui.FieldLabel;
import app.ui.MaxLengthPatternField;
import app.ui.NumberField;
import app.ui.SmallButton;

/**
 * This dialog contains general options such as proxy settings, desktop API usage and
 * keystore options.
 */
public final class OptionsDialog extends BaseDialog {
	
	private CheckBoxField proxyEnabledBox = null;
	
	private MaxLengthPatternField proxyHostField = null;
	
	private NumberField proxyPortField = null;
	
	private MaxLengthPatternField proxyUsernameField = null;
	
	/**
	 * Typed as JTextField but holds a JPasswordField, so callers read the password through
	 * getText.
	 */
	private JTextField proxyPasswordField = null;
	
	/**
	 * The four proxy labels are created directly in initialize rather than by getters, so they
	 * stay null until it has run.
	 */
	private FieldLabel proxyHostLabel = null;
	
	private FieldLabel proxyPortLabel = null;
	
	private FieldLabel proxyUsernameLabel = null;
	
	private FieldLabel proxyPasswordLabel = null;
	
	private CheckBoxField useDesktopApiBox = null;
	
	/**
	 * Created hidden; the confirm listener writes its setting only while it is visible.
	 */
	private CheckBoxField showAllActsBox = null;
	
	/**
	 * Built and added only on Windows, and the confirm listener likewise reads it only there.
	 */
	private CheckBoxField keystorePkcs11Box = null;
	
	private SmallButton confirmButton = null;
	
	private SmallButton cancelButton = null;
	
	
    /**
     * This is the default constructor
     */
    public OptionsDialog() {
        super();
        
        // Set before initialize; with the default modality, showing the dialog blocks its caller
        // until the dialog is hidden or disposed.
        setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        initialize();
    }
	
	final CheckBoxField getProxyEnabled() {
        // Created on first call only; a Throwable during setup is shown and swallowed, so the
        // result may be null or only partly configured.
        if(proxyEnabledBox == null) {
            try {
            	proxyEnabledBox = new CheckBoxField();
            	proxyEnabledBox.setName("edProxyEnabled");
            	proxyEnabledBox.setText("Usa connessione proxy");
            	proxyEnabledBox.setBounds(20, 10, 300, 23);
            	proxyEnabledBox.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
            	
                // Added once here, so each click runs onProxyToggled through the listener.
                proxyEnabledBox.addActionListener(new ProxyToggleListener(this));
            }
            catch(Throwable e) {
                CourtFilingUtils.showError(e);
            }
        }
        return proxyEnabledBox;
    }
    
    public final void onProxyToggled(ActionEvent e) {
    	// Takes the state from the event source, which lets initialize pass a synthetic event
    	// instead of a real click.
    	CheckBoxField src = (CheckBoxField)e.getSource();
    	boolean enabled = src.isSelected();
    	
    	// Needs initialize to have created the labels first, otherwise the label fields are still
    	// null here.
    	proxyHostLabel.setEnabled(enabled);
    	getProxyHost().setEnabled(enabled);
    	proxyPortLabel.setEnabled(enabled);
    	getProxyPort().setEnabled(enabled);
    	proxyUsernameLabel.setEnabled(enabled);
    	getProxyUsername().setEnabled(enabled);
    	proxyPasswordLabel.setEnabled(enabled);
    	getProxyPassword().setEnabled(enabled);
    }
	
	final MaxLengthPatternField getProxyHost() {
        if(proxyHostField == null) {
            try {
                proxyHostField = new MaxLengthPatternField();
                proxyHostField.setName("edProxyHost");
                // Rows are 30 pixels apart: the checkbox sits at y 10, so the host field lands at
                // y 40, port at 70, username at 100 and password at 130.
                proxyHostField.setBounds(120, getProxyEnabled().getY() + 30, 400, 23);
                proxyHostField.setText(CourtFilingUtils.proxyHost);
            }
            catch(Throwable e) {
            	CourtFilingUtils.showError(e);
            }
        }
        return proxyHostField;
    }
	
	final NumberField getProxyPort() {
		if(proxyPortField == null) {
            try {
            	proxyPortField = new NumberField(0, ',', '.', 0, 65535);
            	proxyPortField.setAllowNegative(false);
            	proxyPortField.setName("edProxyPort");
            	// Takes x and height from the host field, so moving or resizing that field moves
            	// this one too.
            	proxyPortField.setBounds(getProxyHost().getX(), getProxyHost().getY() + 30, 50, getProxyHost().getHeight());
            	// Seeded from the current static port, which the confirm listener sets to 8080
            	// when the field is left empty.
            	proxyPortField.setValue(CourtFilingUtils.proxyPort);
            }
            catch(Throwable e) {
            	CourtFilingUtils.showError(e);
            }
        }
        return proxyPortField;
    }
	
	final MaxLengthPatternField getProxyUsername() {
		if(proxyUsernameField == null) {
            try {
            	proxyUsernameField = new MaxLengthPatternField();
            	proxyUsernameField.setName("edProxyUsername");
            	proxyUsernameField.setBounds(getProxyHost().getX(), getProxyPort().getY() + 30, 200, getProxyHost().getHeight());
            	proxyUsernameField.setText(CourtFilingUtils.proxyUser);
            }
            catch(Throwable e) {
            	CourtFilingUtils.showError(e);
            }
        }
        return proxyUsernameField;
    }
	
	final JTextField getProxyPassword() {
		if(proxyPasswordField == null) {
            try {
            	proxyPasswordField = new JPasswordField();
            	proxyPasswordField.setName("edProxyPassword");
            	proxyPasswordField.setBounds(getProxyHost().getX(), getProxyUsername().getY() + 30, 200, getProxyHost().getHeight());
            	proxyPasswordField.setText(CourtFilingUtils.proxyPassword);
            }
            catch(Throwable e) {
            	CourtFilingUtils.showError(e);
            }
        }
        return proxyPasswordField;
    }
	
	final CheckBoxField getUseDesktopApi() {
		if(useDesktopApiBox == null) {
            try {
            	useDesktopApiBox = new CheckBoxField();
            	useDesktopApiBox.setName("edUseDesktopAPI");
            	useDesktopApiBox.setText("Usa Desktop API per visualizzare i files");
            	// Leaves a 60-pixel gap after the proxy block: 130 plus 60 gives y 190, then the
            	// hidden box at 220 and the PKCS11 box at 250.
            	useDesktopApiBox.setBounds(getProxyEnabled().getX(), getProxyPassword().getY() + 60, 300, 23);
            	useDesktopApiBox.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
            }
            catch(Throwable e) {
            	CourtFilingUtils.showError(e);
            }
        }
        return useDesktopApiBox;
    }
	
	final CheckBoxField getShowAllActs() {
		if(showAllActsBox == null) {
            try {
            	showAllActsBox = new CheckBoxField();
            	showAllActsBox.setName("edEleAttiCompleto");
            	showAllActsBox.setText("Visualizza tutti gli atti disponibili negli schemi xsd");
            	// Still takes a 30-pixel row although hidden, so the keystore box below keeps its
            	// place.
            	showAllActsBox.setBounds(getProxyEnabled().getX(), getUseDesktopApi().getY() + 30, 400, 23);
            	showAllActsBox.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
            	
            	//hidden option: do not display
            	showAllActsBox.setVisible(false);
            }
            catch(Throwable e) {
            	CourtFilingUtils.showError(e);
            }
        }
        return showAllActsBox;
    }
	
	final CheckBoxField getKeystorePkcs11() {
		if(keystorePkcs11Box == null) {
            try {
            	keystorePkcs11Box = new CheckBoxField();
            	keystorePkcs11Box.setName("edKeystorePKCS11");
            	keystorePkcs11Box.setText("Keystore PKCS11");
            	// Positioned from the hidden box's y, so getShowAllActs is created here even when
            	// only the keystore box is needed.
            	keystorePkcs11Box.setBounds(getProxyEnabled().getX(), getShowAllActs().getY() + 30, 150, 23);
            	keystorePkcs11Box.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
            }
            catch(Throwable e) {
            	CourtFilingUtils.showError(e);
            }
        }
        return keystorePkcs11Box;
    }
	
	private SmallButton getConfirmButton() {
        if(confirmButton == null) {
            try {
            	confirmButton = new SmallButton();
            	confirmButton.setName("btConferma");
            	confirmButton.setText("Conferma");
            	// Fixed at y 290, below the last row at 250 and inside the 360-pixel-high dialog.
            	confirmButton.setBounds(250, 290, 110, 28);
            	confirmButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-ok-2.png"));
                confirmButton.addActionListener(new ConfirmOptionsListener(this));
            }
            catch (Throwable e) {
            	CourtFilingUtils.showError(e);
            }
        }
        return confirmButton;
    }
    
    private SmallButton getCancelButton() {
        if(cancelButton == null) {
            try {
            	cancelButton = new SmallButton();
            	cancelButton.setName("btAnnulla");
            	cancelButton.setText("Esci");
            	// Shares the confirm button's y so the two buttons stay on one row.
            	cancelButton.setBounds(390, getConfirmButton().getY(), 110, 28);
            	cancelButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-cancel-2.png"));
                cancelButton.addActionListener(new CancelOptionsListener(this));
            }
            catch (Throwable e) {
            	CourtFilingUtils.showError(e);
            }
        }
        return cancelButton;
    }
    
    /**
     * Initializes the layout and event handlers of all elements that make up this dialog.
     */
    private void initialize() {
        try {
        	setName("optionsDialog");
            // Closing from the window frame disposes the dialog without running either listener,
            // so no setting is applied that way.
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setSize(new Dimension(540, 360));
            setResizable(false);
            setTitle("Impostazioni");
            // A null layout makes the setBounds calls in the getters the only source of position
            // and size.
            getContentPane().setLayout(null);
            
            getContentPane().add(getProxyEnabled());
            getContentPane().add(getProxyHost());
            getContentPane().add(getProxyPort());
            getContentPane().add(getProxyUsername());
            getContentPane().add(getProxyPassword());
            getContentPane().add(getUseDesktopApi());
            // Selection is set from the static setting after the box is added; the getter does not
            // seed it.
            getUseDesktopApi().setSelected(CourtFilingUtils.useDesktopOpen);
            
            getContentPane().add(getShowAllActs());
            getShowAllActs().setSelected(CourtFilingUtils.showAllActs);
            
            if(CourtFilingUtils.isWindows == true) {
	            getContentPane().add(getKeystorePkcs11());
	            // Initial state comes from hasPkcs11Keystore rather than from the
	            // usePkcs11Keystore flag the confirm listener writes.
	            getKeystorePkcs11().setSelected(CourtFilingUtils.hasPkcs11Keystore());
            }
            
            proxyHostLabel = new FieldLabel();
            proxyHostLabel.setText("Proxy: indirizzo");
            // Offset by 5 so a 15-pixel label sits near the middle of the 23-pixel field: 40 plus
            // 5 gives 45.
            proxyHostLabel.setBounds(20, getProxyHost().getY() + 5, 100, 15);
            proxyHostLabel.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
            // Red marks host and port, the two fields the confirm listener rejects when empty with
            // the proxy on.
            proxyHostLabel.setForeground(Color.RED);
            getContentPane().add(proxyHostLabel);
            
            proxyPortLabel = new FieldLabel();
            proxyPortLabel.setText("Proxy: porta");
            proxyPortLabel.setBounds(proxyHostLabel.getX(), getProxyPort().getY() + 5, 100, 15);
            proxyPortLabel.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
            proxyPortLabel.setForeground(Color.RED);
            getContentPane().add(proxyPortLabel);
            
            proxyUsernameLabel = new FieldLabel();
            proxyUsernameLabel.setText("Proxy: username");
            proxyUsernameLabel.setBounds(20, getProxyUsername().getY() + 5, 100, 15);
            proxyUsernameLabel.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
            getContentPane().add(proxyUsernameLabel);
            
            proxyPasswordLabel = new FieldLabel();
            proxyPasswordLabel.setText("Proxy: password");
            proxyPasswordLabel.setBounds(20, getProxyPassword().getY() + 5, 100, 15);
            proxyPasswordLabel.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
            getContentPane().add(proxyPasswordLabel);
            
            getContentPane().add(getConfirmButton());
            getContentPane().add(getCancelButton());
            
            // Seeds the checkbox, then calls onProxyToggled directly with an event whose source is
            // that box, so the proxy fields start enabled or disabled to match; the labels exist
            // by this point.
            getProxyEnabled().setSelected(CourtFilingUtils.proxyEnabled);
            onProxyToggled(new ActionEvent(proxyEnabledBox, 0, ""));
        }
        catch(Throwable e) {
            // A failure here is shown and swallowed, so the dialog can open with only part of its
            // components.
            CourtFilingUtils.showError(e);
        }
    }
}
