/*
 * Provides static helpers and shared application state for a desktop tool that prepares court
 * filing envelopes: dialogs, path and file handling, lookup tables, attachment checks, the
 * envelope tree, and update checks and downloads. Most state sits in public static fields that
 * other code sets and these methods read, such as appRoot, outputFolder, sharedFolder, mainActPath
 * and attachments, so callers fill those before calling methods like saveAppState or
 * reloadActTree. Settings live in an ini file that is read and rewritten through loadProperties
 * and storeProperties. Tables are read from pipe-separated files into column-major lists, falling
 * back to bundled class-path resources under resources/. Many failures are reported in modal Swing
 * dialogs rather than thrown.
 */
package unnamed;

import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.module.ModuleDescriptor;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.xml.sax.SAXParseException;

import app.dialog.WaitDialog;
import app.dialog.WindowTracker;
import app.mail.MailPart;
import app.ui.FieldLabel;

public class CourtFilingUtils {

    /**
     * Base address for remote downloads; checkForUpdates appends a subfolder chosen by
     * connectionMode, and downloadActsTable appends the table file name plus a .txt suffix.
     */
    public static String downloadBaseUrl = "https://updates.example/slpct/Area_download/";
    /**
     * Name of the remote text file whose trimmed content checkForUpdates parses as a version
     * string.
     */
    private static String versionFileName = "versioneslpct.txt";
    /**
     * When true, loadActsTable skips downloading a missing acts table and warns that the bundled
     * copy will be read.
     */
    public static boolean testMode = false;
    /**
     * Enables the extra diagnostic dialogs in checkJavaPolicy.
     */
    public static boolean debugMode = false;
    public static boolean logToFile = true;
    public static Level logLevel = Level.INFO;
    /**
     * Shared logger; showError writes full stack traces here at SEVERE level, while the update and
     * PDF checks log warnings.
     */
    public static final Logger logger = Logger.getLogger(CourtFilingUtils.class.getName());
    public static boolean showAllActs = false;
    public static String schemaVersion = "Schema20131120";
    /**
     * Names the schema folder under dataRoot that getXsdBasePath returns when the ini file sets no
     * override.
     */
    public static String currentSchemaVersion = "";
    /**
     * openUrlStream and appendInternetHint use these proxy settings; a proxy applies only when
     * enabled and proxyHost is non-empty, and credentials only when proxyUser is non-empty.
     */
    public static boolean proxyEnabled = false;
    public static String proxyHost = "";
    public static int proxyPort = 8080;
    public static String proxyUser = "";
    public static String proxyPassword = "";
    public static String minJavaVersion = "1.6.0_18";
    public static boolean usePkcs11Keystore = false;
    public static String dialogFontName = "Dialog";
    public static String inputFontName = "DialogInput";
    public static int fontSize = 12;
    public static int fieldHeight = 23;
    public static int windowWidth = 800;
    public static int windowHeight = 600;
    public static int contentPaneWidth = 0;
    public static int contentPaneHeight = 0;
    public static int menuBarHeight = 0;
    /**
     * Platform flags choose the open command in openFileLow, the installer and messages in
     * checkForUpdates and downloadUpdate, and the PKCS#11 rule in hasPkcs11Keystore.
     */
    public static boolean isWindows = false;
    public static boolean isMac = false;
    public static boolean isUnix = false;
    public static String dataRoot = "";
    public static String tempRoot = "";
    public static String appRoot = "";
    /**
     * Output folder for the envelope; it is concatenated directly with file names such as
     * busta.ini and DatiAtto.xml, so it is expected to end with a separator.
     */
    public static String outputFolder = "";
    /**
     * Holds the acts table attiavvocato.tbl; like outputFolder it is joined to file names without
     * adding a separator.
     */
    public static String sharedFolder = "";
    public static String officeCode = "";
    /**
     * Destination folder passed to OfficeCatalog.downloadCertificates.
     */
    public static String certificatesFolder = "";
    public static int envelopeFrameWidth = 790;
    public static int envelopeFrameHeight = 580;
    /**
     * Set by checkForUpdates after each successful check and saved under the last-checkupdate key.
     */
    public static String lastCheckUpdate = "";
    public static String senderFiscalCode = "";
    public static String envelopeId = "";
    public static FolderNaming namingMode = FolderNaming.tdAnnoData;
    /**
     * Selects the Desktop browse path in openFileLow instead of starting a platform command.
     */
    public static boolean useDesktopOpen = false;
    public static boolean siecicAct = false;
    public static boolean introductiveAct = false;
    public static boolean lawyerSectionEnabled = false;
    /**
     * Act code that findCustomWizRow accepts in addition to the generic "-" code.
     */
    public static String currentTypeCode = "";
    public static String currentActName = "";
    public static ArrayList beniMobiliTable = new ArrayList();
    /**
     * Column-major table filled by readCustomWizTable: one inner ArrayList per header column, so
     * get(0) is the act-code column and get(1) the XPath column that findCustomWizRow scans.
     */
    public static ArrayList customWizTable = new ArrayList();
    /**
     * Holds OfficeEntry objects; findOfficeByCode and officeNameByCode scan it linearly by code.
     */
    public static Vector officeList = new Vector();
    public static Vector pendingOffices = new Vector();
    /**
     * Path of the main act; an empty string makes reloadActTree show a placeholder node, and
     * saveAppState copies this file into outputFolder.
     */
    public static String mainActPath = "";
    /**
     * Holds AttachmentInfo objects in display order; their positions become the attachment indexes
     * in the tree nodes and the numbers of the attachN keys in busta.ini.
     */
    public static Vector attachments = new Vector();
    public static Vector lawyers = null;
    public static String rito = "";
    public static String ruoloCode;
    public static String sectionKey = "";
    public static String oggettoCode = "";
    public static String lastOfficeCode = "";
    public static String grado = "";
    public static String ruoloDescription = "";
    public static String oggettoDescription = "";
    public static String officeName = "";
    public static String numeroRuolo = "";
    public static String subProcedimento = "";
    public static String annoRuolo = "";
    public static Vector plaintiffs = new Vector();
    public static Vector defendants = new Vector();
    public static Vector actLawyers = new Vector();
    public static String valoreCausa = "";
    public static boolean hasContributo = false;
    public static String contributo = "";
    public static String tipoParte = "";
    public static String tipoAtto = "";
    /**
     * evoslNone selects the RT update subfolder in checkForUpdates; any other mode selects ES.
     */
    public static EditMode connectionMode = EditMode.evoslNone;

    // tipi di fallimento/procedura di insolvenza
    private static String[][] insolvencyTypes = {
        {"A", "PreFallimentare"},
        {"B", "Fallimentare"},
        {"C", "NuovoFallimentare"},
        {"D", "NuovoConcordatoPreventivo"}};

    // materie (codice, descrizione)
    public static String[][] civilMatterTypes = {
        {"CC", "Contenzioso Civile"},
        {"VG", "Volontaria Giurisdizione"},
        {"LAV", "Diritto del Lavoro"},
        {"EC", "Esecuzioni Mobiliari"},
        {"EI", "Esecuzioni Immobiliari"},
        {"PRCONC", "Procedure Concorsuali"}};

    // registri (codice, descrizione)
    public static String[][] registryTypes = {
        {"SICID", "SICID (tutti gli elementi)"},
        {"ESEC", "Esecuzioni (tutti gli elementi)"},
        {"CONC", "Concorsuali (tutti gli elementi)"}};

    public static String[][] activeRegistryTypes = null;

    // gradi di giudizio
    public static String[] instanceOrder = {"PRIMO", "SECONDO"};

    // chiavi delle sezioni, parallele a sectionIds e sectionNames
    private static String[] sectionKeys = {
        "Speciale",
        "Contenzioso",
        "Lavoro",
        "Agraria",
        "VolontariaGiurisdizione",
        "EsecuzioniCivili",
        "EspropriazioniImmobiliari",
        "",
        "VolontariaGiurisdizione",
        "VolontariaGiurisdizione",
        "VolontariaGiurisdizione",
        "VolontariaGiurisdizione"};

    // Sezioni (o Ruoli Generali) e fallimenti
    public static String[] sectionIds = {
        "0", "1", "2", "3", "4", "5", "6", "7", "A", "B", "C", "D"
    };
    // descrizioni delle sezioni
    public static String[] sectionNames = {
        "PROCEDIMENTI SPECIALI SOMMARI",
        "GENERALE DEGLI AFFARI CIVILI CONTENZIOSI",
        "CONTROVERSIE IN MATERIA DI LAVORO, PREV., ASSIST. OBBLIG.",
        "CONTROVERSIE AGRARIE",
        "GENERALE DEGLI AFFARI DI VOLONTARIA GIURISDIZIONE",
        "GENERALE DELLE ESECUZIONI CIVILI",
        "GENERALE DELLE ESPROPRIAZIONI IMMOBILIARI",
        "GENERALE DEGLI AFFARI AMMINISTRATIVI, STRAGIUDIZIALI E NON CONTENZIOSI",
        "Prefallimentare",
        "Fallimentare (vecchio rito)",
        "Fallimentare (nuovo rito)",
        "Nuovo concordato preventivo"
    };
    /**
     * Parallel to partyTypeNames: both hold 19 entries, and partyTypeDescription maps a code to
     * the name at the same index.
     */
    public static String[] partyTypeCodes = {"PFI", "PGI", "DIM", "SOC", "SOP", "COM", "CON", "ASS", "CND", "COP",
        "ISC", "EIS", "ENP", "EDG", "PAS", "OSE", "PUM", "PAM", "NA"};
    public static String[] partyTypeNames = {"Persona fisica", "Persona giuridica", "Ditta individuale", "Societa'", "Societa' di persone",
        "Comitato", "Consorzio", "Associazione", "Condominio", "Cooperativa",
        "Istituto di Credito", "Ente religioso", "Ente pubblico", "Enti di gestione", "Partito o sindacato",
        "Organizzazione o stato estero", "Pubblico Ministero", "Pubblica amministrazione", "Non specificata"};

    // namespace previsti nello schema atti
    public static String actsNamespace = "http://schemi.processotelematico.giustizia.it/tipi/atti";
    public static String[] xmlNamespaces = {"http://schemi.processotelematico.giustizia.it/tipi",
        "http://schemi.processotelematico.giustizia.it/tipi/atti",
        "http://schemi.processotelematico.giustizia.it/tipi/atti/v1",
        "http://schemi.processotelematico.giustizia.it/tipi/anagrafiche",
        "http://schemi.processotelematico.giustizia.it/eventi/parte",
        "http://schemi.processotelematico.giustizia.it/eventi/magistrato",
        "http://schemi.processotelematico.giustizia.it/eventi/udienza",
        "http://schemi.processotelematico.giustizia.it/siecic/tipibase",
        "http://schemi.processotelematico.giustizia.it/siecic/eventi",
        "http://www.w3.org/2001/XMLSchema-instance"};

    /**
     * Parallel to xmlNamespaces, one prefix per namespace; the second and third namespaces both
     * map to pt, so those two share a prefix.
     */
    public static String[] xmlPrefixes = {"bt", "pt", "pt", "at", "evp", "evm", "evu", "st", "evt", "xsi"};
    /**
     * Boxed indexes into xmlNamespaces recorded by getPrefix, each at most once, marking which
     * namespaces have been asked for.
     */
    public static Vector usedPrefixIndexes = new Vector();
    /**
     * Tail of the AppleScript built by openMailDraft, which first sets theSubject, theBody,
     * theAddress and theAttachment and opens the application tell block; the first end tell closes
     * the message block and the second closes that application block.
     */
    private static final String[] mailScriptLines = {
        "activate",
        "set theNewMessage to make new outgoing message with properties {subject:theSubject, content:theBody & return & return, visible:true}",
        "tell theNewMessage",
        "set visibile to true",
        "make new to recipient at end of to recipients with properties {address:theAddress}",
        "make new attachment with properties {file name:theAttachment} at after the last word of the last paragraph",
        "end tell",
        "end tell"
    };

    /**
     * With no owner given, the window reported by WindowTracker owns the dialog, so messages stay
     * attached to the current window.
     */
    private static void showMessage(Component owner, String msg, int icon) {
        if (owner == null) {
            owner = WindowTracker.getCurrentWindow();
        }
        JOptionPane.showMessageDialog(owner, msg, "SL pct", icon);
    }

    public static void showMessage(String msg, int icon) {
        CourtFilingUtils.showMessage(null, msg, icon);
    }

    /*
     * ========================================================================
     *   Messagebox di Conferma
     * ========================================================================
     */
    public static int askConfirm(Component owner, String msg, int mode, int defaultButton) {
        int buttons = 0;
        String[] buttonTitles;
        int ret = -1;
        String captionText = "SL pct";

        if (owner == null) {
            owner = WindowTracker.getCurrentWindow();
        }
        // Because custom button titles are passed, showOptionDialog returns the index of the
        // pressed button (0 Sì, 1 No, 2 Annulla) or -1 when the dialog is closed, which lines up
        // with YES_OPTION, NO_OPTION and CANCEL_OPTION.
        switch (mode) {
            case JOptionPane.YES_NO_OPTION:
                buttonTitles = new String[]{"Sì", "No"};
                // An out-of-range default falls back to the last button, so askConfirmDefault's -1
                // preselects No here and Annulla in the three-button case.
                if (defaultButton < 0 || defaultButton >= buttonTitles.length) {
                    defaultButton = buttonTitles.length - 1;
                }
                ret = JOptionPane.showOptionDialog(owner, msg, captionText, mode, JOptionPane.WARNING_MESSAGE,
                        null, // no custom icon
                        buttonTitles, buttonTitles[defaultButton]);
                break;
            case JOptionPane.YES_NO_CANCEL_OPTION:
                buttonTitles = new String[]{"Sì", "No", "Annulla"};
                if (defaultButton < 0 || defaultButton >= buttonTitles.length) {
                    defaultButton = buttonTitles.length - 1;
                }
                ret = JOptionPane.showOptionDialog(owner, msg, captionText, mode, JOptionPane.WARNING_MESSAGE, null, // no custom icon
                        buttonTitles, buttonTitles[defaultButton]);
                break;
            // Any other mode shows an error and returns -1, the same value as a closed dialog, so
            // callers cannot tell the two apart.
            default:
                showMessage(owner, "AppConfirmDlg: parametro non valido: " + mode, JOptionPane.ERROR_MESSAGE);
                break;
        }
        return ret;
    }

    /**
     * Passes -1 so the default button becomes the last choice, No or Annulla.
     */
    public static int askConfirmDefault(Component owner, String msg, int mode) {
        return CourtFilingUtils.askConfirm(owner, msg, mode, -1);
    }

    /*
     * ========================================================================
     *   Visualizzazione eccezione
     * ========================================================================
     */
    public static void showError(Component owner, Throwable errObj) {
        String err;
        // The full stack trace is captured into a string for the logger and printed again to
        // standard output; the dialog itself shows only the type name and message.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(output);
        errObj.printStackTrace(ps);
        ps.close();
        logger.severe(output.toString());
        errObj.printStackTrace(System.out);
        String typeName = errObj.getClass().getName();
        final String localizedMessage;
        final String newLine = "\r\n";

        if (errObj instanceof SAXParseException) {
            SAXParseException errsxp = (SAXParseException) errObj;
            StringBuilder sb = new StringBuilder();
            final String msg = errsxp.getLocalizedMessage();
            if (errsxp.getPublicId() != null) {
                sb.append("publicId: ").append(errsxp.getPublicId()).append(newLine);
            }
            if (errsxp.getSystemId() != null) {
                sb.append("systemId: ").append(errsxp.getSystemId());
            }
            if (errsxp.getLineNumber() != -1) {
                sb.append("; lineNumber: ").append(errsxp.getLineNumber());
            }
            if (errsxp.getColumnNumber() != -1) {
                sb.append("; columnNumber: ").append(errsxp.getColumnNumber());
            }
            if (msg != null) {
                sb.append(newLine).append(msg);
            }
            localizedMessage = sb.toString();
        } else {
            localizedMessage = errObj.getLocalizedMessage();
        }
        // A throwable without a message shows only its class name.
        if (localizedMessage != null) {
            err = typeName + ":" + newLine + localizedMessage;
        } else {
            err = typeName;
        }
        showMessage(owner, err, JOptionPane.ERROR_MESSAGE);
    }

    // overload
    public static void showError(Throwable errObj) {
        showError(null, errObj);
    }

    /*
     * ========================================================================
     *   Finestra di selezione/salvataggio file
     * ========================================================================
     */
    public static String chooseSaveFile(Component owner, String initialFile) {
        if (owner == null) {
            owner = WindowTracker.getCurrentWindow();
        }
        ApprovalFileChooser chooser = new ApprovalFileChooser(owner);
        // Stays an empty string, not null, when the dialog is cancelled; checkForUpdates relies on
        // that by testing the length.
        String fileName = "";
        // The initial file pre-fills the dialog, e.g. the suggested .app.dmg name in
        // checkForUpdates.
        chooser.setSelectedFile(new File(initialFile));
        if (chooser.showSaveDialog(owner) == JFileChooser.APPROVE_OPTION) {
            fileName = chooser.getSelectedFile().getAbsolutePath();
        }
        return fileName;
    }

    /*
     * ========================================================================
     *   Gestione cursore
     * ========================================================================
     */
    public static void setBusyCursor(boolean setWait, Component c) {
        // Callers set the wait cursor before long work and restore it in a finally block, as the
        // download helpers do.
        if (setWait) {
            c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        } else {
            c.setCursor(Cursor.getDefaultCursor());
        }
    }

    /*
     * ========================================================================
     *   Paths
     * ========================================================================
     */
    public static String withTrailingSeparator(String nomeDir) {
        String ret = nomeDir;
        // Null and empty names are returned unchanged; otherwise one platform separator is
        // appended if missing, e.g. "out" becomes "out/" on Unix-like systems.
        if (nomeDir != null && ret.length() > 0 && !ret.endsWith(Character.toString(File.separatorChar))) {
            ret += File.separatorChar;
        }
        return ret;
    }

    public static String withoutTrailingSeparator(String nomeDir) {
        String ret = nomeDir;
        // Removes a single trailing separator only; a null argument throws NullPointerException
        // since endsWith is called on it.
        if (nomeDir.endsWith(File.separator)) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    // centra una finestra nello schermo
    public static void centerWindow(Window w) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension d = tk.getScreenSize();
        Dimension f = w.getSize();
        // Example: a 1920x1080 screen and an 800x600 window give location (560, 240); a window
        // larger than the screen gets negative coordinates.
        w.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
    }

    /*
     * ========================================================================
     *   Gestione sezioni (chiavi)
     * ========================================================================
     */
    public static String sectionDescription(String sezioneAtto) {
        // dalla chiave di sezione alla descrizione
        if (sezioneAtto != null && sezioneAtto.trim().length() > 0) {
            // Case-insensitive match against sectionKeys; since VolontariaGiurisdizione appears at
            // several positions the first (index 4) always wins, and the empty key at index 7
            // cannot match because blank input is filtered out above. Unknown input is returned as
            // it came.
            for (int i = 0; i < sectionKeys.length; i++) {
                if (sectionKeys[i].toLowerCase().equals(sezioneAtto.toLowerCase())) {
                    return sectionNames[i];
                }
            }
        }
        return sezioneAtto;
    }

    public static String sectionDescriptionById(String sezioneAtto) {
        if (sezioneAtto != null && sezioneAtto.trim().length() > 0) {
            // Same case-insensitive scan over sectionIds, e.g. "a" matches A and yields the
            // Prefallimentare description; unknown ids come back unchanged.
            for (int i = 0; i < sectionIds.length; i++) {
                if (sectionIds[i].toLowerCase().equals(sezioneAtto.toLowerCase())) {
                    return sectionNames[i];
                }
            }
        }
        return sezioneAtto;
    }

    public static String sectionKeyFromId(String ids) {
        if (ids != null && ids.trim().length() > 0) {
            for (int i = 0; i < sectionIds.length; i++) {
                // Unlike the description lookups this match is case-sensitive and gives an empty
                // string, not the input, when nothing matches; id 7 maps to the empty key.
                if (sectionIds[i].equals(ids)) {
                    return sectionKeys[i];
                }
            }
        }
        return "";
    }

    public static String procedureTypeDescription(String sezioneAtto) {
        if (sezioneAtto != null && sezioneAtto.trim().length() > 0) {
            for (int i = 0; i < insolvencyTypes.length; i++) {
                // Case-sensitive match on the one-letter procedure codes A to D; any other value,
                // including blank, gives an empty string.
                if (insolvencyTypes[i][0].equals(sezioneAtto)) {
                    return insolvencyTypes[i][1];
                }
            }
        }
        return "";
    }

    /*
     * ========================================================================
     *   Tipi di parte
     * ========================================================================
     */
    public static String partyTypeDescription(String partyType) {
        if (partyType != null && partyType.trim().length() > 0) {
            for (int i = 0; i < partyTypeCodes.length; i++) {
                // Case-insensitive, so "pfi" and "PFI" both give Persona fisica; an unknown code
                // is returned unchanged.
                if (partyTypeCodes[i].toLowerCase().equals(partyType.toLowerCase())) {
                    return partyTypeNames[i];
                }
            }
        }
        return partyType;
    }

    /*
     * ========================================================================
     *   Uffici giudiziari
     * ========================================================================
     */
    public static OfficeEntry findOfficeByCode(String officeCode) {
        OfficeEntry info;
        // Linear scan returning the first entry whose code is exactly equal, or null when none
        // matches, so callers check for null.
        for (int i = 0; i < officeList.size(); i++) {
            info = (OfficeEntry) officeList.elementAt(i);
            if (info.getCode().equals(officeCode)) {
                return info;
            }
        }
        return null;
    }

    public static String officeNameByCode(String officeCode) {
        // dal codice al nome dell'ufficio
        String name = officeCode;
        for (int i = 0; i < officeList.size(); i++) {
            if (((OfficeEntry) officeList.elementAt(i)).getCode().equals(officeCode)) {
                name = ((OfficeEntry) officeList.elementAt(i)).getName();
                break;
            }
        }
        return name;
    }

    public static String getPrefix(String nameSpace) {
        if (nameSpace != null && nameSpace.trim().length() > 0) {
            // Returns the prefix with a colon appended, e.g. the second namespace gives "pt:"; a
            // non-blank but unknown namespace gives an empty string and a null or blank one gives
            // null, so callers can tell the three cases apart.
            for (int i = 0; i < xmlNamespaces.length; i++) {
                if (xmlNamespaces[i].equals(nameSpace)) {
                    final String prefix = xmlPrefixes[i];
                    int j;
                    int found = -1;
                    // The inner scan keeps usedPrefixIndexes free of duplicates: an index is added
                    // only the first time its namespace is requested.
                    for (j = 0; j < usedPrefixIndexes.size(); j++) {
                        if (((Integer) usedPrefixIndexes.elementAt(j)).intValue() == i) {
                            found = j;
                            break;
                        }
                    }
                    if (found == -1) {
                        usedPrefixIndexes.add(new Integer(i));
                    }
                    return prefix + ":";
                }
            }

            return "";
        }
        return null;
    }

    public static String buildActFolderPath(String actFolderId, String[] params, FolderNaming namingMode, String year) {
        String pathSegment = "";
        // Only params[0] is used, as the last path segment; a null array, empty array or empty
        // first element leaves the segment empty.
        if (params != null && params.length > 0 && params[0] != null && params[0].length() > 0) {
            pathSegment = params[0];
        }
        switch (namingMode) {
            case tdAnno:
            case tdAnnoData:
                // For both date-based modes the year argument is replaced by the current year, so
                // the caller's value matters only in other modes.
                Calendar now = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                year = sdf.format(now.getTime());
                if (namingMode == FolderNaming.tdAnnoData) {
                    SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd-");
                    // tdAnnoData prefixes month and day, e.g. "x" becomes "MM-dd-x", and writes
                    // that back into params[0], so the caller's array changes in place.
                    pathSegment = sdf2.format(now.getTime()) + pathSegment;
                    if (params != null && params.length > 0) {
                        params[0] = pathSegment;
                    }
                }
                break;
            default:
                break;
        }
        // Joins appRoot, folder id, year and segment with separators between the last three, e.g.
        // appRoot "/app/", id "atti", segment "x" give "/app/atti/<year>/x"; appRoot gets no
        // separator added, so it is expected to end with one.
        return (appRoot + actFolderId + File.separatorChar + year + File.separatorChar + pathSegment);
    }

    /**
     * Case-insensitive substring test: the namespace must contain introduttivi and must not
     * contain siecic; null gives false.
     */
    public static boolean isIntroductiveAct(String namespace) {
        // atto introduttivo, escluso SIECIC
        if (namespace != null && !namespace.toLowerCase().contains("siecic")
                && namespace.toLowerCase().contains("introduttivi")) {
            return true;
        }
        return false;
    }

    public static int findCustomWizRow(String xpath) {
        if (xpath != null && xpath.length() > 0 && customWizTable.size() > 0) {
            // customWizTable is column-major, so the loop walks the XPath column; a row matches
            // when the given xpath ends with that row's XPath and its act code is "-" or equals
            // currentTypeCode. The first matching row wins, and -1 means an empty table or no
            // match.
            for (int i = 0; i < ((ArrayList) customWizTable.get(1)).size(); i++) {
                if (xpath.endsWith((String) ((ArrayList) customWizTable.get(1)).get(i))) {
                    final String curTypeCode = (String) ((ArrayList) customWizTable.get(0)).get(i);
                    if (curTypeCode.equals("-")) {
                        return i;		// vale per qualsiasi tipo
                    }
                    if (curTypeCode.equals(currentTypeCode)) {
                        return i;		// vale solo per il tipo della tabella caricata
                    }
                }
            }
        }
        return -1;
    }

    public static void readCustomWizTable() {
        final String[] headers = {"COD_ATTO", "XPATH", "NOTE", "HINT", "TOP", "LEFT",
            "WIDTH", "HEIGHT", "MAXLENGTH", "LINKEDTABLE", "DEFVALUE"};
        // Reads eleven columns from customwiz.tbl in dataRoot's res_test folder, or from the
        // bundled resource of that name when the file is absent; the result replaces the contents
        // of customWizTable.
        readTableFile(dataRoot + "res_test", "customwiz.tbl", headers, customWizTable);
    }

    private static int parseIntOrZero(String sz) {
        int ret = 0;
        if (sz != null && sz.length() > 0) {
            try {
                // Any parse failure, such as "12a", leaves the result at 0, so callers cannot tell
                // a literal zero from bad input.
                ret = new Integer(sz).intValue();
            } catch (Exception e) {
                // mantieni il valore 0
            }
        }
        return ret;
    }

    public static String toItalianDecimal(String number) {
        String ret;
        if (number != null && number.length() > 0) {
            // Replaces every dot with a comma, e.g. "12.50" becomes "12,50"; null or empty input
            // yields "0,00".
            ret = number.replace(".", ",");
        } else {
            ret = "0,00";
        }
        return ret;
    }

    public static String capitalizeFirst(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text);
        if (sb.length() > 0) {
            final char firstChar = sb.charAt(0);
            // Only a lowercase first letter changes: "atto" becomes "Atto", while "1atto" and
            // "Atto" stay as they are.
            if (Character.isLetter(firstChar) && Character.isLowerCase(firstChar)) {
                sb.setCharAt(0, Character.toUpperCase(firstChar));
            }
        }
        return sb.toString();
    }
    /**
     * Chunk length for wrapHtml: each line break goes at the first space at or after this many
     * characters.
     */
    final static int MAX_LABEL_CHARS = 90;

    public static String wrapHtml(String text, int labelWidth) {
        if (text == null) {
            return "";
        }
        final String htmlBreak = "<br>";
        StringBuilder sb = new StringBuilder("<html>");
        // Each pass scans forward from position 90 to the next space and breaks there, the space
        // starting the next chunk; text with no space after position 90 stays in one piece. E.g.
        // 200 characters with spaces at 95 and 185 become chunks of 95, 90 and 15 characters.
        while (text.length() > MAX_LABEL_CHARS) {
            int i = MAX_LABEL_CHARS;
            while (i < text.length() && text.charAt(i) != ' ') {
                ++i;
            }
            sb.append(text.substring(0, i)).append(htmlBreak);
            text = text.substring(i);
        }
        sb.append(text).append("</html>");
        return sb.toString();
    }

    public static String splitCamelCase(String text) {
        if (text == null) {
            return "";
        }
        // Two spellings are normalised first so ControParte stays one word and Datacitazione gets
        // split, e.g. "NomeControParte" becomes "Nome Controparte".
        text = text.replace("ControParte", "Controparte");
        if (text.equals("Datacitazione")) {
            text = "DataCitazione";
        }
        StringBuilder camelCaseRefactory = new StringBuilder(text);

        for (int i = 1; i < camelCaseRefactory.length(); i++) {
            char prev = camelCaseRefactory.charAt(i - 1);
            char cur = camelCaseRefactory.charAt(i);
            // A space goes before each uppercase letter that follows a lowercase letter, and the
            // index skips the inserted space; "DataCitazione" gives "Data Citazione", while runs
            // of capitals like "XML" are not split.
            if (Character.isLetter(prev) && Character.isLowerCase(prev) && Character.isUpperCase(cur)) {
                camelCaseRefactory.insert(i, ' ');
                i++;
            }
        }
        return camelCaseRefactory.toString();
    }

    public static void sortParallelLists(final ArrayList sortedList, final ArrayList linkedIndexList) {
        // Each name is paired with its linked index in a NameComparator holder so sorting moves
        // the pair together, then both lists are overwritten in the new order. The lists must have
        // equal length and the index list must hold Integer values, or the loop throws.
        ArrayList composite = new ArrayList();
        for (int i = 0; i < sortedList.size(); i++) {
            NameComparator nComp = new NameComparator();
            nComp.name = (String) sortedList.get(i);
            nComp.index = (Integer) linkedIndexList.get(i);
            composite.add(nComp);
        }
        // The ordering is the one NameComparator defines; a fresh instance serves only as the
        // comparator.
        Collections.sort(composite, new NameComparator());
        for (int i = 0; i < composite.size(); i++) {
            sortedList.set(i, ((NameComparator) composite.get(i)).name);
            linkedIndexList.set(i, ((NameComparator) composite.get(i)).index);
        }
    }

    public static String getConfigPath() {
        // Ini file shared by saveAppState, checkForUpdates, getXsdBasePath and the keystore
        // checks.
        return appRoot + "slpct.ini";
    }

    public static Properties loadProperties(String fileName) throws IOException {
        Properties props = new Properties();
        // A missing file yields an empty Properties rather than an error, so the first save
        // creates the file from scratch.
        if (fileExists(fileName)) {
            FileInputStream ip = new FileInputStream(fileName);
            try {
                props.load(ip);
            } finally {
                ip.close();
            }
        }
        return props;
    }

    public static void storeProperties(String fileName, Properties props) throws IOException {
        FileOutputStream op = new FileOutputStream(fileName);
        try {
            // Rewrites the whole file; callers load, change one key and store everything back to
            // keep the other keys.
            props.store(op, "");
        } finally {
            op.close();
        }
    }

    public static String getXsdBasePath() {
        // Defaults to the schema folder under dataRoot; an xsd-base-path key in the ini file
        // overrides it, made absolute and given a trailing separator. Any error while reading the
        // ini keeps the default without notice.
        String ret = dataRoot + CourtFilingUtils.currentSchemaVersion + File.separatorChar;
        try {
            String dir;
            Properties props = loadProperties(CourtFilingUtils.getConfigPath());
            dir = props.getProperty("xsd-base-path");
            if (dir != null) {
                ret = dir;
                File f = new File(ret);
                ret = f.getAbsolutePath() + File.separatorChar;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public static InputStream getResourceAsStream(String resourceName) {
        final String resourceRoot = "resources/";
        // Resource names are resolved under resources/ on the class path; a missing resource or a
        // failed open gives null instead of throwing.
        resourceName = resourceRoot + resourceName;
        ClassLoader cl = CourtFilingUtils.class.getClassLoader();
        URL resUrl = cl.getResource(resourceName);

        try {
            return resUrl != null ? resUrl.openStream() : null;
        } catch (IOException ex) {
        }
        return null;
    }

    public static ImageIcon loadImageIcon(String iconName) {
        ClassLoader cl = CourtFilingUtils.class.getClassLoader();
        // Unlike getResourceAsStream, the name is used as given without the resources/ prefix;
        // null means not found.
        URL resUrl = cl.getResource(iconName);
        if (resUrl != null) {
            return new ImageIcon(resUrl);
        }
        return null;
    }

    private static void readTableStream(InputStream stream, String[] columns, ArrayList data, boolean hasHeader) {
        try {
            // Lines are decoded as windows-1252, and each non-blank trimmed line is split on '|'
            // into one value per column, appended to the column-major lists in data.
            BufferedReader br = new BufferedReader(new InputStreamReader(stream, Charset.forName("windows-1252")));
            // A stream that reports no ready data is rejected before data is cleared, so the
            // previous contents survive in that case.
            if (!br.ready()) {
                throw (new IOException());
            }
            // From here the old contents are gone: data is reset to one empty list per column
            // name.
            data.clear();
            for (int i = 0; i < columns.length; i++) {
                data.add(new ArrayList());
            }

            String tmpLine;
            String[] fields;
            int lineCount = 0;

            while ((tmpLine = br.readLine()) != null) {
                // With hasHeader set the first physical line is skipped; lineCount also counts
                // blank lines so error messages name the real file line.
                if (!hasHeader || lineCount > 0) {
                    tmpLine = tmpLine.trim();
                    if (tmpLine.length() > 0) {
                        fields = tmpLine.split("\\|");
                        // A wrong field count aborts reading with the 1-based line number;
                        // String.split drops trailing empty fields, so a line ending in '|' also
                        // counts as short. Rows read before the error stay in data.
                        if (fields.length != columns.length) {
                            throw new IOException("Errore alla riga " + (lineCount + 1));
                        }
                        for (int i = 0; i < fields.length; i++) {
                            ((ArrayList) data.get(i)).add(fields[i]);
                        }
                    }
                }
                lineCount++;
            }
            br.close();
        } catch (IOException exc) {
            CourtFilingUtils.showError(null, exc);
        }
    }

    private static void readTableResource(String fileName, String[] columns, ArrayList data, boolean hasHeader) {
        try {
            InputStream stream = CourtFilingUtils.getResourceAsStream(fileName);
            // A missing resource returns quietly and leaves data unchanged.
            if (stream == null) {
                return;
            }
            readTableStream(stream, columns, data, false);
            stream.close();
        } catch (IOException exc) {
            CourtFilingUtils.showError(null, exc);
        }
    }

    public static void readTableResource(String fileName, String[] columns, ArrayList data) {
        readTableResource(fileName, columns, data, false);
    }

    static void readTableFile(String dirName, String fileName, String[] columns, ArrayList data) {
        // Prefers the file on disk when both the directory and file exist; otherwise the bundled
        // resource of the same name is read.
        if (CourtFilingUtils.directoryExists(dirName)
                && CourtFilingUtils.fileExists(dirName + File.separatorChar + fileName)) {
            try {
                final String fullName = dirName + File.separatorChar + fileName;
                InputStream stream = new FileInputStream(fullName);
                readTableStream(stream, columns, data, false);
                stream.close();
            } catch (IOException exc) {
                CourtFilingUtils.showError(null, exc);
            }
        } else {
            readTableResource(fileName, columns, data, false);
        }
    }

    private static byte[] readAllBytes(InputStream inp) throws IOException {
        final int kb = 1024, blockSize = 4 * kb;

        // guess appropriate initial size
        int initialSize = blockSize;
        try {
            // available() only sizes the initial buffer; the loop still reads byte by byte to end
            // of stream, so the estimate never limits the result.
            initialSize = inp.available();
        } catch (IOException ex) {
        }
        ByteArrayOutputStream outp = new ByteArrayOutputStream(initialSize);

        int value;
        while ((value = inp.read()) != -1) {
            outp.write(value);
        }
        return outp.toByteArray();
    }

    public static String readStreamAsString(InputStream stream) {
        String ret = "";

        // A null stream, as getResourceAsStream returns for a missing resource, gives an empty
        // string.
        if (stream == null) {
            return ret;
        }

        try {
            BufferedInputStream inp = null;
            final int kb = 1024, blockSize = 64 * kb;
            ByteArrayOutputStream outp = new ByteArrayOutputStream(blockSize);

            try {
                inp = new BufferedInputStream(stream);
                byte[] buffer = new byte[blockSize];

                int k = 0;
                while ((k = inp.read(buffer)) != -1) {
                    outp.write(buffer, 0, k);
                }
                // Bytes are decoded with the platform default charset; on an IOException the error
                // dialog appears and the empty default is returned, never partial text.
                ret = outp.toString();
            } finally {
                if (inp != null) {
                    // Closing the buffered wrapper also closes the caller's stream, so the caller
                    // must not reuse it.
                    inp.close();
                }
            }
        } catch (IOException ex) {
            CourtFilingUtils.showError(null, ex);
        }
        return ret;
    }

    public static String readResourceAsString(String resourceName) {
        InputStream stream = CourtFilingUtils.getResourceAsStream(resourceName);
        return CourtFilingUtils.readStreamAsString(stream);
    }

    public static void writeTextFile(String fileName, String outputText) {
        try {
            BufferedWriter bw = null;
            try {
                // FileWriter uses the platform default charset and truncates any existing file.
                bw = new BufferedWriter(new FileWriter(fileName));
                bw.write(outputText);
            } finally {
                if (bw != null) {
                    bw.close();
                }
            }
        } catch (IOException exc) {
            CourtFilingUtils.showError(null, exc);
        }
    }

    public static void copyResourceToFile(String resourceName, String fileName) {
        try {
            InputStream stream = CourtFilingUtils.getResourceAsStream(resourceName);
            // A missing resource becomes an exception so it reaches the same error dialog as I/O
            // failures; copyStream closes both streams when done.
            if (stream == null) {
                throw (new Exception("Impossibile trovare la risorsa '" + resourceName + "'"));
            }
            FileOutputStream outp = new FileOutputStream(new File(fileName));
            CourtFilingUtils.copyStream(stream, outp);
        } catch (Exception exc) {
            CourtFilingUtils.showError(null, exc);
        }
    }

    /*
     * ========================================================================
     *   File utilities
     * ========================================================================
     */
    public static boolean fileExists(String fileName) {
        File f = new File(fileName);
        return f.exists();
    }

    public static boolean directoryExists(String dirName) {
        // Strips one trailing separator before testing; only existence is checked, so a regular
        // file of that name also counts.
        if (dirName.endsWith(File.separator)) {
            dirName = dirName.substring(0, dirName.length() - 1);
        }
        File f = new File(dirName);
        return f.exists();
    }

    public static boolean deleteFile(String fileName) {
        File f = new File(fileName);
        // Returns false when the file is absent or cannot be deleted; no exception is thrown.
        return f.delete();
    }

    private static void openFileLow(File f, String fileName) {
        /*
         *  Apertura del file in base al so
         */
        try {
            // With useDesktopOpen set and desktop support present, the file's URI is handed to the
            // default browser; otherwise a platform command is started.
            if (CourtFilingUtils.useDesktopOpen && Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (f == null) {
                    if (fileName != null && fileName.length() > 0) {
                        f = new File(fileName);
                    } else {
                        // In this branch a missing name is an error shown to the user, while the
                        // command branch below returns silently for the same input.
                        throw (new IOException("Errore in openFileLow: nomeFile non specificato"));
                    }
                }
                URI u = f.toURI();
                try {
                    desktop.browse(u);
                } catch (Exception ex) {
                    throw (new IOException(ex.toString()));
                }
            } else {
                Process p = null;
                if (f != null) {
                    fileName = f.getAbsolutePath();
                }
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                if (CourtFilingUtils.isWindows) {
                    // The path is wrapped in doubled quotes so that cmd /c keeps a path with
                    // spaces as one argument.
                    String s = "\"\"" + fileName + "\"\"";
                    String[] st = {"cmd", "/c", s};
                    p = Runtime.getRuntime().exec(st);
                } else if (CourtFilingUtils.isMac) {
                    // osx
                    String[] st = {"open", fileName};
                    p = Runtime.getRuntime().exec(st);
                } else {
                    // Linux - ammesso che lo standard freedesktop.org sia rispettato e xdg-open sia presente
                    String[] cmd = {"xdg-open", fileName};
                    p = Runtime.getRuntime().exec(cmd);
                }
                if (p != null) {
                    String line, errmsg = "";
                    BufferedReader err = null;

                    // legge eventuali messaggi di errore del comando
                    err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                    while ((line = err.readLine()) != null) {
                        errmsg += ((line) + "\n");
                    }
                    if (errmsg.length() > 0) {
                        throw (new IOException(errmsg));
                    }
                }
            }
        } catch (IOException ex) {
            // Failures are reported in a dialog and never reach the caller.
            CourtFilingUtils.showMessage("Errore nella visualizzazione del file:\n" + ex.toString(), JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void openFileByPath(String fileName) {
        // usato anche da openUrlInBrowser
        CourtFilingUtils.openFileLow((File) null, fileName);
    }

    public static void openFile(File f) {
        CourtFilingUtils.openFileLow(f, (String) null);
    }

    public static void copyStream(InputStream stream, OutputStream outStream) throws IOException {
        // Both streams are closed in every case, even when the other is null, so the caller hands
        // over ownership of both.
        if (stream == null || outStream == null) {
            if (stream != null) {
                stream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
            return;
        }
        try {
            final int kb = 1024, blockSize = 64 * kb;
            byte[] buffer = new byte[blockSize];
            // Copies in 64 KB blocks until read returns -1.
            int k = stream.read(buffer);

            while (k != -1) {
                outStream.write(buffer, 0, k);
                k = stream.read(buffer);
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        }
    }

    public static boolean copyFile(String sourceFileName, String destFileName) {
        // Identical path strings are refused without copying and report false.
        if (sourceFileName.equals(destFileName)) {
            return false;
        }

        boolean ret = false;

        try {
            File src, dest;
            dest = new File(destFileName);
            src = new File(sourceFileName);
            // An existing destination is deleted before the copy starts.
            if (dest.exists()) {
                dest.delete();
            }
            FileChannel source = null;
            FileChannel destination = null;
            try {
                source = new FileInputStream(src).getChannel();
                destination = new FileOutputStream(dest).getChannel();
                // Transfers from offset 0 for the source's size; both channels are closed in
                // finally, and any error becomes a dialog with false returned.
                source.transferTo(0, source.size(), destination);
            } finally {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            }
            ret = true;
        } catch (Exception ex) {
            CourtFilingUtils.showMessage("Errore nella copia del file " + sourceFileName + ":\r\n" + ex.toString(), JOptionPane.ERROR_MESSAGE);
        }
        return ret;
    }

    public static String getFileName(String fileName) {
        File f = new File(fileName);
        return f.getName();
    }

    public static long getFileSize(String fileName) {
        File f = new File(fileName);
        return f.length();
    }

    public static String formatFileSize(long fileSize) {
        DecimalFormat df = new DecimalFormat("#.##");
        // Sizes above 1 MiB are shown in MB and the rest in KB, with up to two decimals in the
        // default locale: 1572864 gives 1.5 MB (1,5 in an Italian locale), 2048 gives 2 KB, and
        // exactly 1048576 gives 1024 KB.
        if (fileSize > 1048576L) {
            return df.format(fileSize / 1048576.0) + " MB";
        } else {
            return df.format(fileSize / 1024.0) + " KB";
        }
    }

    public static String formatFileSizeOf(String fileName) {
        long fileSize = getFileSize(fileName);
        return formatFileSize(fileSize);
    }

    public static void saveAppState() throws IOException {
        // Order matters: the ini is updated first, then the main act and attachments are copied
        // into outputFolder, and busta.ini is written last so it lists files already in place.
        // Copy failures are shown by copyFile but do not stop the later steps.
        String fileName = getConfigPath();
        Properties props = CourtFilingUtils.loadProperties(fileName);
        // salva l'ufficio corrente
        if (lastOfficeCode == null) {
            // Null office values become empty strings, since Properties rejects null values.
            lastOfficeCode = "";
        }
        if (officeName == null) {
            officeName = "";
        }
        props.setProperty("last-uff-cod", CourtFilingUtils.lastOfficeCode);
        storeProperties(fileName, props);
        // copia l'atto principale e gli allegati
        String fileSource, fileDest;
        fileSource = CourtFilingUtils.mainActPath;
        fileDest = CourtFilingUtils.outputFolder + CourtFilingUtils.getFileName(fileSource);
        CourtFilingUtils.copyFile(fileSource, fileDest);

        for (int i = 0; i < CourtFilingUtils.attachments.size(); i++) {
            AttachmentInfo info = (AttachmentInfo) CourtFilingUtils.attachments.elementAt(i);
            fileSource = info.filePath;
            fileDest = CourtFilingUtils.outputFolder + CourtFilingUtils.getFileName(fileSource);

            // A signed .p7m already in outputFolder is kept, so saving again does not overwrite it
            // with the source file.
            if (info.signed && fileDest.toLowerCase().endsWith(".p7m")
                    && CourtFilingUtils.fileExists(fileDest)) {
                ;// il file firmato è già presente nella cartella di destinazione
            } else {
                CourtFilingUtils.copyFile(fileSource, fileDest);
            }
        }

        saveBustaIni();
    }

    private static void saveBustaIni() throws IOException {
        String buffer, fileType, changed;
        final String separatore = "|";
        final String iniName = outputFolder + "busta.ini";
        Properties props = new Properties();

        // busta.ini starts from a fresh Properties object, so earlier keys are discarded rather
        // than merged.
        props.setProperty("attoprinc",
                // nome dell'atto principale
                getFileName(CourtFilingUtils.mainActPath));
        for (int i = 0; i < CourtFilingUtils.attachments.size(); i++) {
            AttachmentInfo info = (AttachmentInfo) CourtFilingUtils.attachments.elementAt(i);
            buffer = CourtFilingUtils.getFileName(info.filePath);
            // Each attachN value is name|type|flag with an optional |description, e.g.
            // "doc.pdf|<type>|N", which is why checkFileName rejects '|' in names; the flag is S
            // when the attachment is signed.
            buffer += separatore + info.type.toString();
            // allegato modificato?
            if (info.signed) {
                changed = "S";
            } else {
                changed = "N";
            }
            buffer += separatore + changed;

            // descrizione dell'allegato
            if (info.description != null && info.description.length() > 0) {
                buffer += separatore + info.description;
            }
            // Keys are numbered from attach0 in the order of the attachments vector.
            props.setProperty("attach" + new Integer(i).toString(), buffer);
        }
        storeProperties(iniName, props);
    }

    public static boolean hasAllowedExtension(File f, String[] extensions) {
        boolean valid = false;
        // A file that does not exist is invalid; with no extension list existence is enough,
        // otherwise the name must end with one of the extensions ignoring case, e.g. "Atto.PDF"
        // matches ".pdf".
        valid = f.exists();
        if (valid && extensions != null && extensions.length > 0) {
            valid = false;
            String fileName = f.getName().toLowerCase();
            for (int i = 0; !valid && i < extensions.length; i++) {
                valid = fileName.endsWith(extensions[i].toLowerCase());
            }
        }
        return valid;
    }

    public static boolean deleteDirectoryContents(String dirName) {
        dirName = CourtFilingUtils.withoutTrailingSeparator(dirName);
        File dir = new File(dirName);
        File[] list;
        // Only plain files directly inside the directory are deleted; subdirectories and their
        // contents stay. A directory that cannot be listed counts as success.
        list = dir.listFiles();
        if (list == null) {
            return true;
        }
        boolean succeded = true;
        for (int i = 0; i < list.length; i++) {
            if (!list[i].isDirectory()) {
                if (!list[i].delete()) {
                    // nuovo tentativo dopo una pausa
                    try {
                        // A failed delete is retried once after two seconds; a second failure or
                        // an interrupted sleep returns false at once, leaving later files
                        // untouched.
                        Thread.sleep(2000);
                        if (!list[i].delete()) {
                            return false;
                        }
                    } catch (Exception ex) {
                        return false;
                    }
                }
            }
        }
        return succeded;
    }

    public static FieldLabel createFormField(String fieldName, String label, int leftX, int topY, int fldWidth) {
        FieldLabel form = null;
        try {
            // Uses the shared dialog font and fieldHeight; any failure is shown and null is
            // returned, so callers must handle a missing field.
            form = new FieldLabel(label);
            form.setName(fieldName);
            form.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
            form.setAlignmentX(.0f);
            form.setBounds(leftX, topY, fldWidth, CourtFilingUtils.fieldHeight);
        } catch (Throwable t) {
            showError(null, t);
        }
        return form;
    }

    public static void addComboItemIfAbsent(JComboBox combo, String item) {
        int idx = -1;
        // Compares each existing item with equals so a value already present is not added twice.
        for (int j = 0; j < combo.getItemCount(); j++) {
            if (combo.getItemAt(j).equals(item)) {
                idx = j;
                break;
            }
        }
        if (idx < 0) {
            combo.addItem(item);
        }
    }

    private static void setTreeExpanded(JTree tree, TreePath path, boolean expand) {
        // Recurses down to the leaves first and expands or collapses each path on the way back up,
        // so the whole subtree ends in the requested state.
        TreeNode node = (TreeNode) path.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            Enumeration e = node.children();
            while (e.hasMoreElements()) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath p = path.pathByAddingChild(n);
                setTreeExpanded(tree, p, expand);
            }
        }
        if (expand) {
            tree.expandPath(path);
        } else {
            tree.collapsePath(path);
        }
    }

    private static ItemNode createActNode(P7mSigner signer, String fileName, String description, ItemType type, int attNumber, String attDescription) {
        // legge l'elenco dei firmatari
        Vector names = signer.getSignerNames(P7mSigner.toP7mPath(fileName));
        ItemNode actNode = new ItemNode(fileName, description, type, attNumber, attDescription);
        // crea l'elenco dei firmatari
        for (int j = 0; j < names.size(); j++) {
            String sName = (String) names.elementAt(j);
            SignerNode signerNode = new SignerNode(sName, "");
            actNode.add(signerNode);
        }
        return actNode;
    }

    public static void reloadActTree(JTree tree) {
        try {
            P7mSigner signer = new P7mSigner();
            // The tree is rebuilt from scratch: a node for DatiAtto.xml in outputFolder, then the
            // main act, then one per attachment, so child positions are 0, 1 and 2 onward;
            // selectActNodeAt relies on this order.
            LabelNode root = (LabelNode) tree.getModel().getRoot();
            root.removeAllChildren();
            String description;
            // crea la voce atti
            root.add(createActNode(signer, outputFolder + "DatiAtto.xml",
                    "",
                    ItemType.tfDatiAtto, -1, ""));
            // crea la voce atto principale
            description = "";
            // With no main act set the node still appears, carrying a placeholder prompt as its
            // description.
            if (mainActPath.length() == 0) {
                description = "<IMPOSTARE L'ATTO PRINCIPALE>";
            }
            root.add(createActNode(signer, mainActPath, description, ItemType.tfAttoPrinc, -1, ""));
            // crea la lista delle voci allegati
            for (int i = 0; i < attachments.size(); i++) {
                AttachmentInfo info = (AttachmentInfo) attachments.elementAt(i);
                // Attachments carry their vector index and a type description looked up by enum
                // ordinal; the other two nodes use index -1.
                root.add(createActNode(signer, info.filePath, info.description,
                        ItemType.tfAttach, i, AttachmentConstants.attachmentDescriptions[info.type.ordinal()]));
            }
        } catch (Exception ex) {
            showError(null, ex);
        }
        ((DocumentTreeModel) tree.getModel()).reload();
        // espande l'albero
        boolean expand = true;
        // After the model reload the tree is expanded from the root, even when building stopped
        // part-way and the error dialog appeared.
        TreePath path = new TreePath(tree.getModel().getRoot());
        setTreeExpanded(tree, path, expand);
    }

    public static void selectActNode(JTree tree, ItemNode source) {
        LabelNode root = (LabelNode) tree.getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            ItemNode aNode = (ItemNode) root.getChildAt(i);
            // A node matches when type and index both agree, so an attachment is found by its
            // position and the main act or data node by index -1.
            if (aNode.getType() == source.getType()) {
                if (aNode.getIndex() == source.getIndex()) {
                    TreePath path = new TreePath(aNode.getPath());
                    tree.setSelectionPath(path);
                    tree.scrollPathToVisible(path);
                    break;
                }
            }
        }
    }

    public static void selectActNodeAt(JTree tree, int index) {
        LabelNode root = (LabelNode) tree.getModel().getRoot();
        // Out-of-range indexes are ignored; index 0 is the data node, 1 the main act, 2 onward the
        // attachments.
        if (index >= 0 && index < root.getChildCount()) {
            ItemNode aNode = (ItemNode) root.getChildAt(index);
            TreePath path = new TreePath(aNode.getPath());
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
    }

    private static String extractPdfText(PdfReader pdfReader) throws IOException {
        StringBuilder textContent = new StringBuilder();
        // crea un extractor
        PdfTextExtractor ex = new PdfTextExtractor(pdfReader);

        int numPages = pdfReader.getNumberOfPages();

        // PDF page numbers start at 1; each page's text is followed by CRLF, so even an empty page
        // adds two characters to the total.
        for (int i = 1; i <= numPages; i++) {
            String s = ex.getTextFromPage(i);
            textContent.append(s);
            textContent.append("\r\n");
        }
        return textContent.toString();
    }

    // counts number of PdfImageObjects in the PDF document.
    private static int countPdfImages(PdfReader pdfReader) {
        int imgCount = 0;

        // Walks every slot of the cross-reference table and counts streams whose Subtype is Image;
        // empty slots return null and are skipped. Objects are counted, not placements, so an
        // image reused on several pages counts once.
        for (int i = 0; i < pdfReader.getXrefSize(); i++) {
            PdfObject object = pdfReader.getPdfObject(i);

            if (object != null && object.isStream()) {
                PdfStream stream = (PdfStream) object;
                PdfObject pdfSubtype = stream.get(PdfName.SUBTYPE);

                if (pdfSubtype != null) {
                    final String subtypeName = pdfSubtype.toString();
                    if (subtypeName.equals(PdfName.IMAGE.toString())) {
                        ++imgCount;
                    }
                }
            }
        }
        return imgCount;
    }

    public static boolean checkPdfContent(String filePath) {
        try {
            FileInputStream inputStream = null;
            PdfReader pdfReader = null;
            String textContent;
            int imgCount;

            try {
                inputStream = new FileInputStream(filePath);
                pdfReader = new PdfReader(inputStream);
                textContent = extractPdfText(pdfReader);
                imgCount = countPdfImages(pdfReader);
            } finally {
                if (pdfReader != null) {
                    pdfReader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            // A file passes only with no image objects and at least 100 characters of extracted
            // text; e.g. a scanned page holding one image, or a text PDF of 80 characters, is
            // rejected with a warning.
            if (imgCount > 0 || textContent.length() < 100) {
                StringBuilder errstring = new StringBuilder();
                errstring.append("ATTENZIONE\r\n\r\n");
                errstring.append("Il PDF dell'atto principale NON deve essere acquisito con lo scanner.\r\n");
                errstring.append("L'atto principale deve essere ottenuto dalla trasformazione di un documento di solo testo.");
                showMessage(null, errstring.toString(), JOptionPane.WARNING_MESSAGE);
                return false;
            }
            return true;
        } catch (Throwable t) {
            String err = "pdfCheckContent: file " + filePath + "\r\n" + t.getMessage() + "\r\n";
            logger.warning(err);
            return true;
        }
    }

    public static boolean checkFileName(String fileName) {
        // '|' is refused because it separates fields in busta.ini and in the table files.
        if (fileName.contains("|")) {
            showMessage(null, "Nome del file " + fileName + " contenente il carattere '|' non consentito.", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (fileName.toLowerCase().endsWith(".p7m")) {
            boolean found = false;
            // For a .p7m name the part before the suffix must end with an allowed extension, e.g.
            // "atto.pdf.p7m" is checked as "atto.pdf"; the name is lowercased, so the allowed
            // entries are expected in lowercase.
            final String fileNameP7m = fileName.substring(0, fileName.length() - 4).toLowerCase();

            for (int j = 0; j < AttachmentConstants.allowedExtensions.length; j++) {
                if (fileNameP7m.endsWith(AttachmentConstants.allowedExtensions[j])) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                showMessage(null, "Nome del file " + fileName + " avente estensione non consentita.",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    public static boolean checkAttachment(String attachFileName, AttachType attType) {
        boolean valid = CourtFilingUtils.checkFileName(attachFileName);
        if (!valid) {
            return false;
        }

        // After the name check the attachment type selects the content rule; a rejected file shows
        // a message and returns false, while an exception during a signature check only reports
        // the error and lets the file through.
        switch (attType) {
            case taNIR:
                // la nota di iscrizione a ruolo deve essere un pdf
                try {
                    // Checks the file's leading bytes against the PDF signature rather than
                    // relying on the extension.
                    final byte[][] whiteList = new byte[][]{FileSignatures.pdfSignature};
                    valid = FileSignatures.hasAnySignature(new File(attachFileName), whiteList);
                    if (!valid) {
                        showMessage(null, "La nota di iscrizione a ruolo deve essere in formato PDF valido.", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                } catch (Exception ex) {
                    String err = "Errore durante la verifica della validit\u00e0 dell'allegato\r\n" + attachFileName + ":\r\n" + ex.toString();
                    showMessage(null, err, JOptionPane.ERROR_MESSAGE);
                    valid = true;
                }
                break;

            case taProcuraLiti:
                // la procura alle liti può essere xml, txt, pdf o un'immagine
                try {
                    // .xml and .txt pass by extension alone; any other file must start with one of
                    // the listed signatures.
                    if (attachFileName.toLowerCase().endsWith(".xml") || attachFileName.toLowerCase().endsWith(".txt")) {
                        valid = true;
                    } else {
                        final byte[][] whiteList = new byte[][]{FileSignatures.pdfSignature,
                            FileSignatures.jpegSignature,
                            FileSignatures.gifSignature,
                            FileSignatures.tiffSignature
                        };
                        valid = FileSignatures.hasAnySignature(new File(attachFileName), whiteList);
                    }
                    if (!valid) {
                        String msg = "Formato dell'allegato " + attachFileName + "\r\n";
                        msg += "non consentito per la procura alle liti.";
                        showMessage(null, msg, JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                } catch (Exception ex) {
                    String err = "Errore durante la verifica della validit\u00e0 dell'allegato\r\n" + attachFileName + ":\r\n" + ex.toString();
                    showMessage(null, err, JOptionPane.ERROR_MESSAGE);
                    valid = true;
                }
                break;
            case taRicTelematica:
                // l'attestato di pagamento deve essere un .xml o un .xml.p7m: analisi basata sull'estensione
                valid = false;
                // Decided by extension only, with no content check; "ricevuta.XML.P7M" passes
                // because the name is lowercased first.
                if (attachFileName.toLowerCase().endsWith(".xml") || attachFileName.toLowerCase().endsWith(".xml.p7m")) {
                    valid = true;
                } else {
                    final String errmsg = "Formato dell'allegato " + attachFileName + "\r\n"
                            + "non consentito per la ricevuta di pagamento telematico:" + "\r\n"
                            + "deve essere in formato xml o xml firmato (xml.p7m)";
                    showMessage(null, errmsg, JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                break;

            // tipo di file libero
            default:
                try {
                    // Other types accept .xml, .txt and .p7m names outright and otherwise require
                    // one of eight document, image or archive signatures.
                    if (attachFileName.toLowerCase().endsWith(".xml")
                            || attachFileName.toLowerCase().endsWith(".txt")
                            || attachFileName.toLowerCase().endsWith(".p7m")) {
                        valid = true;
                    } else {
                        final byte[][] whiteList = new byte[][]{FileSignatures.pdfSignature,
                            FileSignatures.jpegSignature,
                            FileSignatures.gifSignature,
                            FileSignatures.tiffSignature,
                            FileSignatures.rtfSignature,
                            FileSignatures.zipSignature,
                            FileSignatures.rarSignature,
                            FileSignatures.arjSignature
                        };
                        valid = FileSignatures.hasAnySignature(new File(attachFileName), whiteList);
                    }
                    if (!valid) {
                        String msg = "Formato dell'allegato " + attachFileName + " non consentito.";
                        showMessage(null, msg, JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                } catch (Exception ex) {
                    String err = "Errore durante la verifica della validit\u00e0 dell'allegato\r\n" + attachFileName + ":\r\n" + ex.toString();
                    showMessage(null, err, JOptionPane.ERROR_MESSAGE);
                    valid = true;
                }
                break;
        }
        // Every path that reaches here accepts the file; rejections have already returned false.
        return true;
    }

    private static InputStream openUrlStream(String fileURL) throws IOException {
        URL url = new URL(fileURL);
        URLConnection conn;
        InputStream inputStream;
        // The JVM-wide default authenticator is reset on every call, so credentials from an
        // earlier proxy setup are not reused; it is set again below only when a proxy user is
        // configured.
        Authenticator.setDefault(null);

        // A proxy is used only when enabled with a non-empty host; otherwise the connection
        // bypasses any system proxy.
        if (CourtFilingUtils.proxyEnabled && CourtFilingUtils.proxyHost.length() > 0) {
            InetSocketAddress proxyAddr = new InetSocketAddress(CourtFilingUtils.proxyHost, CourtFilingUtils.proxyPort);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
            conn = url.openConnection(proxy);
            if (CourtFilingUtils.proxyUser != null && CourtFilingUtils.proxyUser.length() > 0) {
                Authenticator.setDefault(new CredentialsAuthenticator(CourtFilingUtils.proxyUser,
                        CourtFilingUtils.proxyPassword));
            }
        } else {
            conn = url.openConnection(Proxy.NO_PROXY);
        }
        // Opening the input stream performs the request; an HTTP 404 surfaces as
        // FileNotFoundException, which callers handle separately.
        inputStream = conn.getInputStream();

        return inputStream;
    }

    public static void downloadFile(String fileURL, String destinationFile)
            throws IOException {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        File saveFile = new File(destinationFile);

        try {
            inputStream = openUrlStream(fileURL);

            // The old file is deleted only after the remote stream opened, so a failed request
            // leaves the existing file in place.
            if (inputStream != null && saveFile.exists()) {
                saveFile.delete();
            }

            // opens an output stream to save into file
            outputStream = new FileOutputStream(saveFile);

            int bytesRead;
            // Copies one byte at a time; both streams are closed in finally even when the transfer
            // fails.
            while ((bytesRead = inputStream.read()) != -1) {
                outputStream.write(bytesRead);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    // verifica presenza del plugin jce
    public static boolean checkJavaPolicy() throws IOException {
        final String java_home = System.getProperty("java.home");
        // Looks for the policy jar under the running JRE's lib/security; when it is absent the
        // check passes, with a warning only in debug mode.
        final File policyJar = new File(java_home + "/lib/security", "local_policy.jar");
        if (!policyJar.exists()) {
            if (CourtFilingUtils.debugMode) {
                CourtFilingUtils.showMessage(null, "file " + policyJar.getAbsolutePath() + " non presente", JOptionPane.WARNING_MESSAGE);
            }
            return true;
        }
        JarFile localJar = new JarFile(policyJar);
        ZipEntry entry = localJar.getEntry("default_local.policy");
        String scontent = new String(CourtFilingUtils.readAllBytes(localJar.getInputStream(entry)));

        localJar.close();

        // Searches the policy text for CryptoAllPermission, whose presence means unlimited
        // cryptographic strength is granted.
        if (scontent.contains("javax.crypto.CryptoAllPermission")) {
            return true;
        }
        if (CourtFilingUtils.debugMode) {
            CourtFilingUtils.showMessage(null, "javax.crypto.CryptoAllPermission non presente", JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    // aggiunge al testo di errore la stringa di suggerimento "controlla se è attiva la connessione internet"
    public static String appendInternetHint(String errorText) {
        String ret = errorText;
        // The hint is added only when no proxy is configured, since it tells the user to set one
        // up.
        if (!CourtFilingUtils.proxyEnabled || CourtFilingUtils.proxyHost.length() <= 0) {
            ret += "\r\n\r\n"
                    + "- Verificare che la connessione internet sia attiva." + "\r\n"
                    + "- Inoltre, se si sta utilizzando una connessione proxy, è prima necessario"
                    + "\r\n"
                    + "impostare i parametri di tale connessione dal menu File - " + "Impostazioni" + ".";
        }
        return ret;
    }

    public static void downloadActsTable() throws IOException {
        WaitDialog dlg = new WaitDialog();
        dlg.show(true, "Aggiornamenti elenco atti in corso ...");
        CourtFilingUtils.setBusyCursor(true, dlg);

        try {
            // Nothing is downloaded when the shared folder is missing; the finally block still
            // restores the cursor and closes the dialog.
            if (!CourtFilingUtils.directoryExists(CourtFilingUtils.sharedFolder)) {
                return;
            }
            // The remote copy carries an extra .txt suffix but is saved under the plain table
            // name.
            downloadFile(downloadBaseUrl + "attiavvocato.tbl" + ".txt",
                    CourtFilingUtils.sharedFolder + "attiavvocato.tbl");
        } finally {
            CourtFilingUtils.setBusyCursor(false, dlg);
            dlg.dispose();
        }
    }

    public static void loadActsTable(ArrayList actsDatas) {
        // carica l'elenco atti
        if (!CourtFilingUtils.fileExists(CourtFilingUtils.sharedFolder + "attiavvocato.tbl")) {
            // When the table is missing locally, test mode warns that the bundled copy will be
            // read; otherwise a download is tried and its failures are only logged.
            if (CourtFilingUtils.testMode) {
                CourtFilingUtils.showMessage("ATTENZIONE (TEST_MODE)\r\nattiavvocato.tbl viene letto dalle risorse", JOptionPane.WARNING_MESSAGE);
            } else {
                try {
                    downloadActsTable();
                } catch (Exception ex) {
                    final String err = ex.toString();
                    logger.warning(err);
                }
            }
        }
        // Eight columns, matching the pipe-separated layout of the acts table.
        final String[] cols = {"REGISTRO",
            "MATERIA",
            "GRADO",
            "FASE",
            "COD_ATTO",
            "NOME_ATTO",
            "NS_ATTO",
            "NOMEFILE"
        };
        // The presence check is repeated because the download above may have created the file; if
        // not, the bundled resource is read.
        if (CourtFilingUtils.fileExists(CourtFilingUtils.sharedFolder + "attiavvocato.tbl")) {
            CourtFilingUtils.readTableFile(CourtFilingUtils.sharedFolder, "attiavvocato.tbl", cols, actsDatas);
        } else {
            CourtFilingUtils.readTableResource("attiavvocato.tbl", cols, actsDatas);
        }
    }

    public static void installCertificates() {
        boolean onlyTelematic = false;

        // NO_OPTION (1) is passed as the default index, preselecting No; the reply is compared
        // with YES_OPTION, which equals index 0 of the custom buttons.
        int mode = CourtFilingUtils.askConfirm(null, "Scaricare solo gli uffici che consentono\r\nil deposito telematico della busta?",
                JOptionPane.YES_NO_OPTION, JOptionPane.NO_OPTION);
        if (mode == JOptionPane.YES_OPTION) {
            onlyTelematic = true;
        }

        try {
            WaitDialog dlg = new WaitDialog();
            dlg.show(true, "Installazione certificati in corso ...");
            CourtFilingUtils.setBusyCursor(true, dlg);
            int nCerts;

            try {
                // The returned count decides the message: zero is reported as an error, more as
                // information.
                nCerts = OfficeCatalog.downloadCertificates(CourtFilingUtils.certificatesFolder, onlyTelematic);
            } finally {
                CourtFilingUtils.setBusyCursor(false, dlg);
                dlg.dispose();
            }
            if (nCerts > 0) {
                final String msg = nCerts + " certificati installati";
                CourtFilingUtils.showMessage(null, msg, JOptionPane.INFORMATION_MESSAGE);
            } else {
                final String msg = "Nessun certificato installato";
                CourtFilingUtils.showMessage(null, msg, JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            CourtFilingUtils.showError(null, ex);
        }
    }

    public static void loadOfficeList() {
        try {
            WaitDialog dlg = new WaitDialog();
            dlg.show(true, "Lettura uffici giudiziari in corso ...");
            CourtFilingUtils.setBusyCursor(true, dlg);
            // crea l'elenco degli uffici disponibili

            try {
                // The office list is built while the wait dialog is shown; any exception ends up
                // in showError after the dialog closes.
                OfficeCatalog.buildOfficeList(null, true, false);
            } finally {
                CourtFilingUtils.setBusyCursor(false, dlg);
                dlg.dispose();
            }

        } catch (Exception ex) {
            CourtFilingUtils.showError(null, ex);
        }
    }

    private static void downloadUpdate(String downloadUrl, String fileName, String remoteVersion) {
        try {
            WaitDialog dlg = new WaitDialog();
            dlg.show(true, "Download nuovo aggiornamento in corso ...");
            CourtFilingUtils.setBusyCursor(true, dlg);

            try {
                downloadFile(downloadUrl, fileName);
            } finally {
                CourtFilingUtils.setBusyCursor(false, dlg);
                dlg.dispose();
            }
            // forza il rinnovo della tabella attiavvocato
            CourtFilingUtils.deleteFile(CourtFilingUtils.sharedFolder + "attiavvocato.tbl");
            // On macOS the user must open the downloaded file; elsewhere only a restart is
            // requested.
            if (CourtFilingUtils.isMac) {
                StringBuilder msg = new StringBuilder();
                msg.append("Scaricato un nuovo aggiornamento di ").append("SL pct").append(" (versione ").append(remoteVersion).append(").");
                msg.append("\r\n");
                msg.append("Chiudere ").append("SL pct").append(" e aprire il file").append("\r\n").append(fileName).append("\r\n");
                msg.append("ora scaricato per copiarlo nelle applicazioni di questo computer.");
                CourtFilingUtils.showMessage(null, msg.toString(), JOptionPane.INFORMATION_MESSAGE);
            } else {
                StringBuilder msg = new StringBuilder();
                msg.append("Scaricato un nuovo aggiornamento di ").append("SL pct").append(" (versione ").append(remoteVersion).append(").").append("\r\n");
                msg.append("Per renderlo effettivo è necessario chiudere e riaprire ");
                msg.append("SL pct").append(".");
                CourtFilingUtils.showMessage(null, msg.toString(), JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (FileNotFoundException fe) {
            final String excMsg = fe.toString();
            String err;
            // A FileNotFoundException naming the URL means the remote file is missing; otherwise
            // the local file could not be created, reported as a likely permission problem.
            if (excMsg.contains(downloadUrl)) {
                err = excMsg + "\r\n\r\n" + "Impossibile trovare il file del nuovo aggiornamento da scaricare.";
            } else {
                err = excMsg + "\r\n\r\n" + "E' presente un nuovo aggiornamento di " + "SL pct" + "\r\n"
                        + "ma risulta impossibile installarlo (probabile assenza di permessi)." + "\r\n"
                        + "Provare ad eseguire questo programma come Amministratore di sistema.";
            }
            CourtFilingUtils.showMessage(null, err, JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            // Other failures are treated as network problems and get the connection hint.
            String msg = CourtFilingUtils.appendInternetHint(ex.toString());
            CourtFilingUtils.showMessage(null, msg, JOptionPane.ERROR_MESSAGE);
        }
    }

    public static boolean checkForUpdates(boolean showIfNone) {
        String remoteVersion;
        // The update folder depends on connectionMode, RT for evoslNone and ES otherwise; the
        // version file and all three installers come from it.
        String fileURL = (CourtFilingUtils.connectionMode == EditMode.evoslNone) ? downloadBaseUrl + "RT/" : downloadBaseUrl + "ES/";
        String distroSetupPath = fileURL + "SetupSLpct.exe";
        String distroSetupMac = fileURL + "SLpct_mac.bin";
        String distroSetupLinux = fileURL + "SLpct_linux.tar.gz";
        boolean updatesPresent = false;
        final String WaitMsg = "Controllo presenza aggiornamenti in corso ...";
        InputStream inputStream = null;

        try {

            // download del file di versione
            WaitDialog dlg = new WaitDialog();
            dlg.show(true, WaitMsg);
            CourtFilingUtils.setBusyCursor(true, dlg);

            try {
                remoteVersion = "";
                inputStream = openUrlStream(fileURL + versionFileName);
                remoteVersion = readStreamAsString(inputStream);

                if (remoteVersion != null && remoteVersion.length() > 0) {
                    remoteVersion = remoteVersion.trim();
                    // The remote version is compared with the fixed version 1.2.1 by module
                    // version ordering, so "1.10" is newer and "1.2.1" is not; an empty file means
                    // no update, and an unparsable one throws and is reported with the connection
                    // hint.
                    if (ModuleDescriptor.Version.parse(remoteVersion).compareTo(ModuleDescriptor.Version.parse("1.2.1")) > 0) {
                        updatesPresent = true;
                    }
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                CourtFilingUtils.setBusyCursor(false, dlg);
                dlg.dispose();
            }
        } catch (FileNotFoundException fe) {
            // file di versione non trovato
            String excMsg = fe.toString();
            String msg = excMsg
                    + "\r\n\r\n"
                    + "Impossibile controllare la presenza di nuovi aggiornamenti di " + "SL pct" + ".";
            logger.warning(msg);
            CourtFilingUtils.showMessage(null, msg, JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (Exception ex) {
            String excMsg = ex.toString();
            String msg = CourtFilingUtils.appendInternetHint(excMsg);

            logger.warning(msg);
            CourtFilingUtils.showMessage(null, msg, JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // aggiorna la data di ultimo controllo aggiornamenti
        try {
            // The check date is saved even when no update is found; a failure here is only logged.
            CourtFilingUtils.lastCheckUpdate = MailPart.todayCompact();
            String fileName = getConfigPath();
            Properties props = CourtFilingUtils.loadProperties(fileName);

            props.setProperty("last-checkupdate", CourtFilingUtils.lastCheckUpdate);
            storeProperties(fileName, props);
        } catch (Exception ex) {
            logger.warning("checkUpdateSLpct: " + ex.toString());
        }
        // test sulle versioni
        boolean cancelled;

        if (updatesPresent) {
            if (CourtFilingUtils.isMac) {
                StringBuilder msg = new StringBuilder();
                msg.append("E' presente un nuovo aggiornamento di ").append("SL pct").append(" (versione ").append(remoteVersion).append(").");
                msg.append("\r\n");
                msg.append("Scaricarlo adesso?");
                // A closed dialog (-1) counts as cancel, like No.
                cancelled = (CourtFilingUtils.askConfirm(null, msg.toString(), JOptionPane.YES_NO_OPTION, -1) == JOptionPane.YES_OPTION) ? false : true;
                if (!cancelled) {
                    final String mac_ext = ".dmg";
                    final String macAppName = "SLpct" + ".app" + mac_ext;
                    // The installer is saved where the user chooses; an empty path from a
                    // cancelled dialog skips the download.
                    String saveTo = chooseSaveFile(null, macAppName);
                    if (saveTo != null && saveTo.length() > 0) {
                        downloadUpdate(distroSetupMac, saveTo, remoteVersion);
                    }
                }
            } else {
                // On the other platforms the installer is opened in the browser rather than
                // downloaded here, and true is returned so the caller can exit.
                String setupUrl = isWindows ? distroSetupPath : distroSetupLinux;
                StringBuilder msg = new StringBuilder();
                msg.append("E' presente un nuovo aggiornamento di ").append("SL pct").append(" (versione ").append(remoteVersion).append(").");
                msg.append("\r\n");
                msg.append("Scaricarlo adesso?");
                msg.append("\r\n\r\n");
                msg.append("(Per eseguire l'aggiornamento").append("SL pct")
                        .append(" sarà chiuso automaticamente").append("\r\n");
                msg.append("e potrà essere riaperto dopo aver eseguito il setup)");
                cancelled = (CourtFilingUtils.askConfirm(null, msg.toString(), JOptionPane.YES_NO_OPTION, -1) == JOptionPane.YES_OPTION) ? false : true;

                if (!cancelled) {
                    // effettua il download
                    CourtFilingUtils.openUrlInBrowser(setupUrl);
                    CourtFilingUtils.deleteFile(CourtFilingUtils.sharedFolder + "attiavvocato.tbl");
                    return true;	// richiede l'uscita immediata
                }
            }
        } else if (showIfNone) {
            CourtFilingUtils.showMessage(null, "Nessun nuovo aggiornamento presente per SL pct.", JOptionPane.INFORMATION_MESSAGE);
        }

        // false tells the caller to keep running: no update, a cancel, a macOS download, or an
        // error.
        return false;
    }

    public static boolean hasP12Keystore() {
        boolean hasP12 = false;
        try {
            String fileName = CourtFilingUtils.getConfigPath();
            String usep12 = "";
            Properties props = CourtFilingUtils.loadProperties(fileName);
            usep12 = props.getProperty("keystore-p12");
            // Only the exact value S enables the option; a missing key or unreadable ini gives
            // false.
            if (usep12 != null && usep12.equals("S")) {
                hasP12 = true;
            }
        } catch (IOException ex) {
        }
        return hasP12;
    }

    public static boolean hasPkcs11Keystore() {
        boolean hasPkcs11 = false;

        // Only Windows consults the keystore-pkcs11 key; every other platform reports PKCS#11 as
        // available.
        if (CourtFilingUtils.isWindows) {
            try {
                String fileName = CourtFilingUtils.getConfigPath();
                String usePkcs11 = "";
                Properties props = CourtFilingUtils.loadProperties(fileName);
                usePkcs11 = props.getProperty("keystore-pkcs11");
                if (usePkcs11 != null && usePkcs11.equals("S")) {
                    hasPkcs11 = true;
                }
            } catch (IOException ex) {
            }
        } else {
            hasPkcs11 = true;
        }
        return hasPkcs11;
    }

    public static String encodeString(String src) {
        if (src == null || src.length() <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < src.length(); i++) {
            final char chr = src.charAt(i);
            // Each character becomes the decimal of 255 minus its code, e.g. 'A' (65) becomes
            // "190"; decodeString reads the digits back in groups of three.
            final int cod = 'ÿ' - chr;    // 0-255 --> 255-0
            sb.append(new Integer(cod).toString());
        }
        return sb.toString();
    }

    public static String decodeString(String src) {
        // Input whose length is not a multiple of three is rejected as a whole with an empty
        // result.
        if (src == null || src.length() <= 0 || src.length() % 3 != 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < src.length(); i += 3) {
            String num = src.substring(i, i + 3);
            int val = parseIntOrZero(num);
            // Groups outside 0..255, such as "300" or "-12", are dropped; a valid group v yields
            // the character 255 - v, so "190" gives 'A'.
            if (val < 0 || val > 255) {
                // valore fuori intervallo: ignorato
            } else {
                sb.append((char) ('ÿ' - val));  // 255-0 --> 0-255
            }
        }
        return sb.toString();
    }

    public static void openMailDraft(String subject, String address, String attachment) {
        Vector linesBuffer = new Vector();
        StringBuilder scriptText = new StringBuilder();
        // Each value is escaped before going inside AppleScript string quotes, and the script
        // reaches osascript as one -e argument, so no shell parses it.
        linesBuffer.add("set theSubject to \"" + escapeAppleScript(subject) + "\"");
        linesBuffer.add("set theBody to \"\"");
        linesBuffer.add("set theAddress to \"" + escapeAppleScript(address) + "\"");
        linesBuffer.add("set theAttachment to \"" + escapeAppleScript(attachment) + "\"");
        linesBuffer.add("tell application \"Mail\"");
        linesBuffer.addAll(Arrays.asList(mailScriptLines));
        try {
            for (int i = 0; i < linesBuffer.size(); i++) {
                scriptText.append(linesBuffer.elementAt(i)).append("\n");
            }
            String[] cmd = {"osascript", "-e", scriptText.toString()};
            Process p = Runtime.getRuntime().exec(cmd);
            String errmsg = "";

            // As in openFileLow, any text on the error stream counts as failure.
            BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String line;

            while ((line = err.readLine()) != null) {
                errmsg += ((line) + "\n");
            }
            if (errmsg.length() > 0) {
                throw (new Exception(errmsg));
            }
        } catch (Throwable t) {
            // Any throwable, checked or not, is rethrown unchanged without being declared.
            throw rethrowUnchecked(t);
        }
    }

    // protegge un valore inserito in una stringa AppleScript tra virgolette
    private static String escapeAppleScript(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before each quote would be doubled too. E.g. a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void openUrlInBrowser(String url) {
        // Without desktop support the URL goes to openFileByPath, which passes it to the platform
        // open command.
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception ex) {
                showError(null, ex);
            }

        } else {
            openFileByPath(url);
        }
    }

    // chiede conferma prima di sovrascrivere un file esistente
    static int confirmOverwrite(Component owner, File file) {
        Object[] options = {"Sì", "No"};
        // No (index 1) is the default; the result is 0 for Sì, 1 for No and -1 when the dialog is
        // closed.
        return JOptionPane.showOptionDialog(owner,
                "File \"" + file.getAbsolutePath() + "\" gia' esistente. Sovrascriverlo?", "SL pct",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
    }

    // rilancia un'eccezione controllata senza dichiararla
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable passes through unchanged while the
        // compiler treats it as unchecked; the RuntimeException return type only lets callers
        // write throw, and the method never returns normally.
        throw (T) thrown;
    }
}
