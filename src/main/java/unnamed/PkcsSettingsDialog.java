/*
 * Modal dialog that collects a PKCS#11 library path, an optional slot and a smart card PIN before
 * signing. showDialog fills the library combo from the saved configuration and from known install
 * paths, picks an initial selection, then blocks while the dialog is visible. The package-level
 * listeners share the combo, PIN field, Browse button and confirmed flag, and hide the dialog to
 * end the wait. On confirmation the combo contents are written back to the configuration. Callers
 * read the choice through getSelectedFileName, getSlotIndex and getPin after showDialog returns.
 */
package unnamed;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileSystemView;

import app.ui.SmallButton;

//
// Dialog of PKCS#11 dynamic link library file name and smart card pin.
//
public final class PkcsSettingsDialog extends JDialog {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    SmallButton browseButton = new SmallButton();
    /**
     * Package-visible so BrowseListener, SignListener and PkcsInitialFocusListener can read and
     * change the library selection directly.
     */
    JComboBox fileCombo = new JComboBox();
    private JLabel fileLabel = new JLabel();
    /**
     * A password field, so typed characters are masked; it is package-visible so the focus
     * listener can move focus to it.
     */
    JTextField pinField = new JPasswordField();
    private JLabel pinLabel = new JLabel();
    private JComboBox slotCombo = new JComboBox();
    private JLabel slotLabel = new JLabel();
    private SmallButton signButton = new SmallButton();
    private SmallButton cancelButton = new SmallButton();
    /**
     * SignListener sets this true after checking that the chosen file exists, while Cancel and
     * Escape set it false; showDialog returns it and saves settings only when it is true.
     */
    boolean confirmed = false;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public PkcsSettingsDialog() {
        // The dialog without a parent uses the default modality type; showDialog also calls
        // setModal(true) before showing.
        setModalityType(DEFAULT_MODALITY_TYPE);
        initialize();
    }

    public PkcsSettingsDialog(Dialog parent) {
        super(parent, true);
        initialize();
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    private void initialize() {
        // With a null layout every component is placed with absolute bounds below, so they must
        // all fit the fixed, non-resizable 600 by 260 size.
        getContentPane().setLayout(null);
        setSize(new Dimension(600, 260));
        setBackground(SystemColor.control);
        setTitle("Impostazione file di libreria PKCS#11 e codice PIN della smart card");
        setResizable(false);

        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dlgSize = getSize();
        // Centres the dialog on the screen: for example a 1920 by 1080 screen gives the location
        // (660, 410).
        setLocation((dim.width - dlgSize.width) / 2, (dim.height - dlgSize.height) / 2);

        fileLabel.setText("Selezionare il file di libreria PKCS#11 (.dll, .so, .dylib) :");
        fileLabel.setBounds(new Rectangle(10, 20, 400, 15));
        fileLabel.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
        // Rows are placed relative to the label above: each input sits 20 pixels below its label
        // and each next label 40 pixels below the previous input, giving y = 40, 80, 100, 140 and
        // 160.
        fileCombo.setBounds(new Rectangle(fileLabel.getX(), fileLabel.getY() + 20, 570, 23));
        fileCombo.setFont(new Font(CourtFilingUtils.inputFontName, Font.PLAIN, CourtFilingUtils.fontSize));
        fileCombo.setEditable(false);
        fileCombo.setBackground(SystemColor.control);

        // On macOS the combo is editable, so a path can be typed; elsewhere a path can only come
        // from the list or the Browse button.
        if (CourtFilingUtils.isMac)
            fileCombo.setEditable(true);

        browseButton.setText("Sfoglia");
        // Browse has fixed bounds in the top right, ending at x = 580 just above the end of the
        // 570-pixel-wide combo.
        browseButton.setBounds(new Rectangle(480, 12, 100, 28));
        browseButton.setIcon(CourtFilingUtils.loadImageIcon("images/folder-explore.png"));
        browseButton.addActionListener(new BrowseListener(this));

        slotLabel.setText("Slot:");
        slotLabel.setBounds(new Rectangle(fileLabel.getX(), fileCombo.getY() + 40, 50, 15));
        slotLabel.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
        slotCombo.setBounds(new Rectangle(slotLabel.getX(), slotLabel.getY() + 20, 70, 23));
        slotCombo.setFont(new Font(CourtFilingUtils.inputFontName, Font.PLAIN, CourtFilingUtils.fontSize));
        slotCombo.setEditable(false);
        slotCombo.setBackground(SystemColor.control);

        // Entry 0 is an empty choice, followed by slots 0 to 3, which is why getSlotIndex
        // subtracts one: the empty entry yields -1 and entry 3 yields slot 2.
        slotCombo.addItem("");

        for (int i = 0; i <= 3; i++)
            slotCombo.addItem(i);

        slotCombo.setSelectedIndex(0);

        pinLabel.setText("Digitare il codice PIN per accedere alla smart card:");
        pinLabel.setBounds(new Rectangle(fileLabel.getX(), slotCombo.getY() + 40, 350, 15));
        pinLabel.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
        pinField.setBounds(new Rectangle(pinLabel.getX(), pinLabel.getY() + 20, 200, 23));
        pinField.setFont(new Font(CourtFilingUtils.inputFontName, Font.PLAIN, CourtFilingUtils.fontSize));

        signButton.setText("Firma");
        signButton.setBounds(new Rectangle(370, 190, 100, 28));
        signButton.setIcon(CourtFilingUtils.loadImageIcon("images/document-sign-2.png"));
        signButton.addActionListener(new SignListener(this));

        cancelButton.setText("Annulla");
        // Cancel sits 10 pixels right of Sign on the same row: 370 + 100 + 10 = 480.
        cancelButton.setBounds(new Rectangle((signButton.getX() + signButton.getWidth()) + 10, signButton.getY(), 100, 28));
        cancelButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-cancel-2.png"));
        cancelButton.addActionListener(new PkcsCancelListener(this));

        getContentPane().add(fileLabel, null);
        getContentPane().add(fileCombo, null);
        getContentPane().add(browseButton, null);
        getContentPane().add(pinLabel, null);
        getContentPane().add(pinField, null);
        getContentPane().add(slotLabel, null);
        getContentPane().add(slotCombo, null);
        getContentPane().add(signButton, null);
        getContentPane().add(cancelButton, null);

        // Enter triggers Sign anywhere in the dialog because it is the root pane's default button.
        getRootPane().setDefaultButton(signButton);

        addWindowListener(new PkcsInitialFocusListener(this));
    }

    /**
     * Writes the selected library under the plain key, then every other combo entry under numbered
     * keys from 1 up, in combo order. Example: items A, B, C with B selected store
     * last-PKCS11-file-name=B, last-PKCS11-file-name1=A and last-PKCS11-file-name2=C.
     */
    private void saveSettings() throws IOException {
        String cfgPath = CourtFilingUtils.getConfigPath();
        Properties props = CourtFilingUtils.loadProperties(cfgPath);

        if (fileCombo.getItemCount() > 0) {
            String curFile = (String) fileCombo.getSelectedItem();

            // Save current PKCS#11 file name.
            if ((curFile != null) && (curFile.length() != 0))
                props.setProperty("last-PKCS11-file-name", curFile);

            // Save previous PKCS#11 file names.
            int nameCount = 1;

            // The selected entry is skipped because it is already stored under the plain key; a
            // typed path that is not in the list gives index -1, and then no entry is skipped.
            for (int i = 0; i < fileCombo.getItemCount(); i++) {
                if (i == fileCombo.getSelectedIndex())
                    continue;

                String item = (String) fileCombo.getItemAt(i);
                props.setProperty("last-PKCS11-file-name" + (new Integer(nameCount)), item);
                nameCount++;
            }
        }

        CourtFilingUtils.storeProperties(cfgPath, props);
    }

    //
    // Getter of selected PKCS#11 file name.
    //
    public final String getSelectedFileName() {
        // Never returns null: with no selection the caller gets an empty string.
        String fileName = (String) fileCombo.getSelectedItem();

        if (fileName == null)
            fileName = "";

        return fileName;
    }

    //
    // Getter of typed pin.
    //
    public final String getPin() {
        // getText on the password field returns the PIN as a plain String.
        return pinField.getText();
    }

    //
    // Getter of selected slot index.
    //
    public final int getSlotIndex() {
        return slotCombo.getSelectedIndex() - 1;
    }

    //
    // Creation of root pane to link Escape keypress to escape listener.
    //
    @Override
    protected final JRootPane createRootPane() {
        // JDialog calls this while it is being constructed, before this class's field initializers
        // and initialize run; the listener only stores the reference, so it can be created this
        // early.
        ActionListener listener = new EscapeListener(this);

        JRootPane pane = new JRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes Escape fire whichever component inside the dialog has
        // focus.
        pane.registerKeyboardAction(listener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        return pane;
    }

    //
    // Show the modal dialog.
    //
    public final boolean showDialog() {
        try {
            // If reading the configuration throws IOException, everything up to the catch is
            // skipped, including the built-in paths and the preselection, but the dialog still
            // opens.
            String cfgPath = CourtFilingUtils.getConfigPath();
            Properties props = CourtFilingUtils.loadProperties(cfgPath);

            // Starting with no selection lets the index checks below tell whether an earlier step
            // has already chosen an entry.
            fileCombo.setSelectedIndex(-1);

            // Add previous PKCS#11 file names to combo list.
            int nameCount = 0;

            // Reads the plain key first, then numbered keys, stopping at the first missing or
            // empty value; each name is added to the combo only once.
            for (String fileName = props.getProperty("last-PKCS11-file-name"); (fileName != null) && (fileName.length() > 0);
                    fileName = props.getProperty("last-PKCS11-file-name" + (new Integer(nameCount)))) {
                CourtFilingUtils.addComboItemIfAbsent(fileCombo, fileName);

                // Only the first saved name found becomes the selection; the others are just
                // listed.
                if (fileCombo.getSelectedIndex() < 0)
                    fileCombo.setSelectedItem(fileName);
                nameCount++;
            }

            // Add known paths for PKCS#11 library.
            if (CourtFilingUtils.isMac) {
                // Known library locations are listed whether or not they exist; existence is
                // checked only later, when nothing has been selected yet.
                CourtFilingUtils.addComboItemIfAbsent(fileCombo,
                    "/Volumes/ARUBAKEY/ArubaKey.app/Contents/Resources/libbit4ipki.dylib");
                CourtFilingUtils.addComboItemIfAbsent(fileCombo,
                    "/Volumes/ARUBAKEY/ArubaKey.app/Contents/Resources/libbit4xpki.dylib");
                CourtFilingUtils.addComboItemIfAbsent(fileCombo,
                    "/Applications/ArubaSign2.app/Contents/Resources/libbit4ipki.dylib");
                CourtFilingUtils.addComboItemIfAbsent(fileCombo,
                    "/Volumes/BUSINESSKEY/Mac/DikeXLite.app/Contents/Resources/libbit4ipki.dylib");
                CourtFilingUtils.addComboItemIfAbsent(fileCombo,
                    "/Volumes/BUSINESSKEY/Mac/DikeXLite.app/Contents/Resources/libbit4hipki.dylib");
                CourtFilingUtils.addComboItemIfAbsent(fileCombo,
                    "/Volumes/BUSINESSKEY/Arubakey.app/Contents/Resources/libbit4ipki.dylib");
                CourtFilingUtils.addComboItemIfAbsent(fileCombo, "/lib/libbit4ipki.dylib");
                CourtFilingUtils.addComboItemIfAbsent(fileCombo,
                    "/System/Library/bit4id/libbit4spki.bundle/Contents/MacOS/libbit4spki");
            } else if (CourtFilingUtils.isWindows) {
                String arubaDrive = "";
                FileSystemView fsv = FileSystemView.getFileSystemView();
                File[] disks = File.listRoots();

                // Takes the first root whose display name starts with "aruba" and ends with "key",
                // ignoring case, and uses its path as the prefix, so root "E:\" gives
                // "E:\Main\bit4ipki.dll".
                for (int i = 0; i < disks.length; i++) {
                    String disk = fsv.getSystemDisplayName(new File(disks[i].getAbsolutePath()));

                    if ((disk == null) || !disk.toLowerCase().startsWith("aruba") || !disk.toLowerCase().endsWith("key"))
                        continue;

                    arubaDrive = disks[i].getPath();

                    break;
                }

                // Without such a drive these six candidates are skipped; otherwise only the ones
                // that exist are added, and the first found becomes the selection if none was set
                // yet.
                if ((arubaDrive != null) && (arubaDrive.length() > 0)) {
                    String libName;
                    libName = arubaDrive + "Main" + File.separatorChar + "bit4ipki.dll";

                    if (CourtFilingUtils.fileExists(libName)) {
                        CourtFilingUtils.addComboItemIfAbsent(fileCombo, libName);

                        if (fileCombo.getSelectedIndex() < 0)
                            fileCombo.setSelectedItem(libName);
                    }

                    libName = arubaDrive + "Main" + File.separatorChar + "bit4opki.dll";

                    if (CourtFilingUtils.fileExists(libName)) {
                        CourtFilingUtils.addComboItemIfAbsent(fileCombo, libName);

                        if (fileCombo.getSelectedIndex() < 0)
                            fileCombo.setSelectedItem(libName);
                    }

                    libName = arubaDrive + "Main" + File.separatorChar + "bit4pki.dll";

                    if (CourtFilingUtils.fileExists(libName)) {
                        CourtFilingUtils.addComboItemIfAbsent(fileCombo, libName);

                        if (fileCombo.getSelectedIndex() < 0)
                            fileCombo.setSelectedItem(libName);
                    }

                    libName = arubaDrive + "Windows" + File.separatorChar + "Main" + File.separatorChar + "bit4ipki.dll";

                    if (CourtFilingUtils.fileExists(libName)) {
                        CourtFilingUtils.addComboItemIfAbsent(fileCombo, libName);

                        if (fileCombo.getSelectedIndex() < 0)
                            fileCombo.setSelectedItem(libName);
                    }

                    libName = arubaDrive + "Windows" + File.separatorChar + "Main" + File.separatorChar + "bit4opki.dll";

                    if (CourtFilingUtils.fileExists(libName)) {
                        CourtFilingUtils.addComboItemIfAbsent(fileCombo, libName);

                        if (fileCombo.getSelectedIndex() < 0)
                            fileCombo.setSelectedItem(libName);
                    }

                    libName = arubaDrive + "Windows" + File.separatorChar + "Main" + File.separatorChar + "bit4pki.dll";

                    if (CourtFilingUtils.fileExists(libName)) {
                        CourtFilingUtils.addComboItemIfAbsent(fileCombo, libName);

                        if (fileCombo.getSelectedIndex() < 0)
                            fileCombo.setSelectedItem(libName);
                    }
                }

                // The system-folder library is listed unconditionally, like the macOS and Linux
                // paths.
                CourtFilingUtils.addComboItemIfAbsent(fileCombo, "C:\\Windows\\System32\\bit4ipki.dll");
            } else {
                CourtFilingUtils.addComboItemIfAbsent(fileCombo, "/usr/lib/libbit4hipki.so");
                CourtFilingUtils.addComboItemIfAbsent(fileCombo, "/usr/lib/libbit4spki.so");
            }

            // As a fallback, selects the first listed library that exists on disk, in list order,
            // so saved names are tried before built-in paths.
            if (fileCombo.getSelectedIndex() < 0) {
                for (int i = 0; i < fileCombo.getItemCount(); i++) {
                    String libName = fileCombo.getItemAt(i).toString();

                    if (CourtFilingUtils.fileExists(libName)) {
                        fileCombo.setSelectedItem(libName);

                        break;
                    }
                }
            }

            // The last resort picks entry 0 even if that file does not exist; SignListener checks
            // existence again before confirming.
            if (fileCombo.getSelectedIndex() < 0)
                fileCombo.setSelectedIndex(0);
        } catch (IOException e) {
            // ignore.
        }

        setModal(true);
        // On a modal dialog setVisible(true) blocks here until a listener hides it, and only then
        // is confirmed read.
        setVisible(true);

        try {
            // Settings are saved only after confirmation, and a write failure is ignored so the
            // result is still returned.
            if (confirmed)
                saveSettings();
        } catch (IOException e) {
            // ignore.
        }

        return confirmed;
    }
}
