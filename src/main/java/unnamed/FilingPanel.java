/*
 * Provides the Swing form where a filing is set up: the sender's fiscal code, how the deposit
 * folder is named, the envelope id, then registry, role, subject, instance level and the act to
 * file. The constructor reads the lookup tables and builds the components through getPanel.
 * Selections cascade: onRegistroChanged refills the role codes, loadOggetti refills the subjects,
 * and loadAtti with refreshAttiList rebuilds the act list, each through parallel code vectors
 * indexed like the combo items. loadSettings and saveSettings restore and store these choices in
 * the envelope's INI file, and prepareDeposit validates them and resolves the act's XSD schema.
 * Most results are shared through static fields of CourtFilingUtils, and resetPending records
 * whether the next deposit must start from empty data.
 */
package unnamed;

import com.sun.xml.xsom.parser.SchemaDocument;
import com.sun.xml.xsom.parser.XSOMParser;
import com.sun.xml.xsom.util.DomAnnotationParserFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

import app.ui.ComboBoxField;
import app.ui.FieldLabel;
import app.ui.FormPanel;
import app.ui.MaxLengthPatternField;
import app.ui.SmallButton;

/**
 * Form panel laid out with absolute positions inside one content panel; every combo handler below
 * relies on combo indices lining up with the code vectors and tables held here.
 */
public final class FilingPanel
    extends FormPanel {
    /**
     * Font settings are static, so the constructor's change of fontSize to 11 off Windows applies
     * to every component built afterwards, including those of any later instance.
     */
    private static String fontName = "Dialog";
    private static int fontSize = 12;
    private static int rowHeight = 20;
    /**
     * Requested size of the panel; getPanel sizes the content panel with it and uses the width and
     * height to size the act list.
     */
    private int panelWidth = 0, panelHeight = 0;
    /**
     * Directory, ending in a separator, where the act XSD files are looked up as attiDirectory +
     * file name + ".xsd"; it is rebuilt whenever the current schema version changes.
     */
    private String attiDirectory = "";
    /**
     * attoCodes, attoNames, attoNamespaces, attoRootNames and attoFileNames are parallel vectors
     * filled by loadAtti, so element i of each describes row i of attiList; every lookup by the
     * list's selected index depends on this alignment.
     */
    private Vector attoCodes = new Vector();
    private Vector attoNames = new Vector();
    private Vector attoNamespaces = new Vector();
    private Vector attoRootNames = new Vector();
    private Vector attoFileNames = new Vector();
    /**
     * Role codes parallel to the ruoloCombo items, which show only the description of each code,
     * so the selected index is needed to get the code back.
     */
    Vector ruoloCodes = new Vector();
    /**
     * Subject codes parallel to the oggettoCombo items, which show "code - description".
     */
    Vector oggettoCodes = new Vector();
    /**
     * Set by loadOggetti to a fixed code only for the PRCONC and CONC registries, otherwise empty;
     * onOggettoButton passes it to the search dialog.
     */
    String prconcCode = "";
    /**
     * Column-wise tables as the code reads them: materieTable list 0 holds role codes and list 1
     * subject-group codes; oggettiTable list 0 holds subject codes and list 1 descriptions.
     */
    private ArrayList materieTable = new ArrayList();
    private ArrayList oggettiTable = new ArrayList();
    /**
     * Act table filled by loadActsTable, read by column: 0 registry, 1 role, 2 instance level, 3
     * label prefix, 4 act code, 5 root-name label, 6 "{namespace}:root" string, 7 XSD file name.
     */
    private ArrayList attoTable = new ArrayList();

    /**
     * True means the next successful prepareDeposit reports resetAll as true; loadAtti, resetForm,
     * onApri and onReloadAtto set it, and prepareDeposit clears it. While it is true, resetForm
     * and onApri skip the confirmation about losing edits.
     */
    boolean resetPending = true;

    private FormPanel contentPanel = null;
    ComboBoxField registroCombo = null;
    private FieldLabel ruoloLabel = null;
    ComboBoxField ruoloCombo = null;
    ComboBoxField oggettoCombo = null;
    private SmallButton oggettoButton = null;
    private FieldLabel gradoLabel = null;
    private ComboBoxField gradoCombo = null;
    private JList attiList = null;
    private FieldLabel tipoParteLabel = null;
    private ComboBoxField tipoParteCombo = null;
    private FieldLabel tipoAttoLabel = null;
    private ComboBoxField tipoAttoCombo = null;
    private FieldLabel codFiscSenderLabel = null;
    public ComboBoxField codFiscSenderCombo = null;
    private FieldLabel cartellaLabel = null;
    public ComboBoxField cartellaCombo = null;
    private FieldLabel idBustaLabel = null;
    public MaxLengthPatternField idBustaField = null;
    private SmallButton nuovoButton = null;
    private SmallButton apriButton = null;
    private SmallButton reloadButton = null;

    /**
     * Listeners are kept in fields so they can be detached while combos and the list are refilled
     * in code and attached again afterwards; cartellaListener is not private because onApri
     * detaches it.
     */
    ActionListener cartellaListener = new CartellaActionListener(this);
    private ActionListener ruoloListener = new RuoloActionListener(this);
    private ActionListener oggettoListener = new OggettoActionListener(this);
    private ActionListener gradoListener = new GradoActionListener(this);
    private ListSelectionListener attoSelectionListener = new AttoSelectionListener(this);

    /**
     * Sets the static display and registry state, loads the tables and builds the panel; the
     * tables must be read before getPanel, since getPanel ends with resetForm and fills combos
     * whose refill methods read them.
     */
    public FilingPanel(int width, int height) {
        panelWidth = width;
        panelHeight = height;
        // Runs before any component exists, so every label and combo created later gets the
        // smaller size.
        if (!CourtFilingUtils.isWindows)
            fontSize = 11;
        // Modification mode always lists every act, including those hidden otherwise.
        if (CourtFilingUtils.connectionMode == EditMode.evoslModifica &&
            ! CourtFilingUtils.showAllActs)
            CourtFilingUtils.showAllActs = true;
        // With all acts shown, the registry list is the civil matter types followed by the other
        // registry types. For example, 3 civil rows and 4 others give 7 rows, the civil ones at
        // 0..2 and the others at 3..6. Each row holds a code at [0] and a description at [1], and
        // registroCombo's indices map straight onto these rows.
        if (CourtFilingUtils.showAllActs) {
            CourtFilingUtils.activeRegistryTypes = new String[CourtFilingUtils.civilMatterTypes.
                                                      length +
                                                      CourtFilingUtils.
                                                      registryTypes.length][2];
            for (int i = 0; i < CourtFilingUtils.civilMatterTypes.length; i++)
                CourtFilingUtils.activeRegistryTypes[i] = CourtFilingUtils.
                    civilMatterTypes[i];
            int offset = CourtFilingUtils.civilMatterTypes.length;
            for (int i = 0; i < CourtFilingUtils.registryTypes.length; i++)
                CourtFilingUtils.activeRegistryTypes[i + offset] = CourtFilingUtils.
                    registryTypes[i];
        }
        else
            CourtFilingUtils.activeRegistryTypes = CourtFilingUtils.civilMatterTypes;
        // Default act directory under the XSD base path; loadSettings and resetForm may point it
        // at another schema version.
        attiDirectory = CourtFilingUtils.getXsdBasePath() + "Atti" +
            File.separatorChar;
        // The column names are passed in the order later read by index, so list 0 of materieTable
        // is the role and list 1 the subject group.
        CourtFilingUtils.readTableResource("materie.tbl",
                                           new String[] {"RUOLO", "MATERIA",
                                           "DESCRIZIONE"}, materieTable);
        CourtFilingUtils.readTableResource("oggetti.tbl",
                                           new String[] {"CODOGGETTO",
                                           "DESCOGGETTO"}, oggettiTable);
        // Act table and custom wizard table are loaded before the panel is built, since the first
        // registry selection triggers act filtering.
        CourtFilingUtils.loadActsTable(attoTable);
        CourtFilingUtils.readCustomWizTable();
        // The content panel fills this panel through BorderLayout while its own children are
        // placed absolutely.
        setLayout(new BorderLayout());
        add(getPanel());
        setSize(new Dimension(panelWidth, panelHeight));
    }

    /**
     * Scans column 4 of attoTable and compares each code, upper-cased, with acr as given, so acr
     * must already be upper case; saveSettings writes codes upper-cased, which keeps this match
     * working. Returns -1 when nothing matches, including for an empty table.
     */
    private int findAttoIndex(String acr) {
        for (int i = 0; i < ((ArrayList) attoTable.get(0)).size(); i++) {
            String s = (String) ( (ArrayList) attoTable.get(4)).get(i);
            if (s.toUpperCase().equals(acr))
                return i;
        }
        return -1;
    }

    /**
     * Restores the last choices, preferring the envelope's own DatiAtto.ini in outputFolder and
     * falling back to the global config. Selections are applied in cascade order, registry, role,
     * subject, level, act, because each later lookup searches the code vectors filled for the
     * earlier choices. Returns false only when an act was requested and could not be located; IO
     * errors propagate.
     */
    public final boolean loadSettings() throws IOException {
        String configFilePath = "";
        // The envelope INI exists only for a deposit already saved by saveSettings; a new deposit
        // reads the shared configuration instead.
        if (CourtFilingUtils.fileExists(CourtFilingUtils.outputFolder +
                                        "DatiAtto.ini"))
            configFilePath = CourtFilingUtils.outputFolder + "DatiAtto.ini";
        else
            configFilePath = CourtFilingUtils.getConfigPath();
        Properties config = CourtFilingUtils.loadProperties(configFilePath);
        // Only modification mode takes the stored sender code; in other modes the sender stays as
        // already set.
        if (CourtFilingUtils.connectionMode == EditMode.evoslModifica) {
            String slFisc = config.getProperty("last-codfisc-sender");
            if (slFisc != null && slFisc.length() > 0)
                CourtFilingUtils.senderFiscalCode = slFisc;
        }
        String registroCod = config.getProperty("last-registro-cod");
        String ruoloCod = config.getProperty("last-ruolo-cod");
        String oggettoCod = config.getProperty("last-oggetto-cod");
        String grado = config.getProperty("last-grado");
        String attoCod = config.getProperty("last-atto-cod");
        String attoRootNs = config.getProperty("last-atto-rootns");
        String attoDes = config.getProperty("last-atto-des");
        String tipoParte = config.getProperty("last-tipo-parte");
        // Stored part and act types are applied only when present; the combos are set from them
        // near the end of this method.
        if (tipoParte != null)
            CourtFilingUtils.tipoParte = tipoParte;
        String tipoAtto = config.getProperty("last-tipo-atto");
        if (tipoAtto != null)
            CourtFilingUtils.tipoAtto = tipoAtto;
        // The schema version first goes back to the default, so an INI without VersioneSchema
        // never inherits a version chosen for an earlier deposit.
        if (!CourtFilingUtils.currentSchemaVersion.equals(CourtFilingUtils.schemaVersion)) {
            CourtFilingUtils.currentSchemaVersion = CourtFilingUtils.schemaVersion;
            attiDirectory = CourtFilingUtils.dataRoot +
                            CourtFilingUtils.currentSchemaVersion + File.separatorChar +
                "Atti" + File.separatorChar;
        }
        String versioneSchema = config.getProperty("VersioneSchema");
        // Two older schema-version names are mapped to a single newer one before comparison, so
        // INI files naming either are treated as that version.
        if (versioneSchema != null && versioneSchema.length() > 0) {
            if (versioneSchema.equals("Schema20131024"))
                versioneSchema = "Schema20131120";
            if (versioneSchema.equals("Schema20131113"))
                versioneSchema = "Schema20131120";
            // When the INI names another version, an envelope that already has Atto.enc adopts it
            // without asking; otherwise the user decides. The switch happens only if that
            // version's directory exists under dataRoot, and if not, an error reports that
            // attiDirectory is unchanged.
            if (! versioneSchema.equals(CourtFilingUtils.schemaVersion)) {
                boolean usaVersione = false;
                if (CourtFilingUtils.fileExists(CourtFilingUtils.outputFolder +
                                                "Atto.enc"))
                    usaVersione = true;
                else
                    usaVersione = CourtFilingUtils.askConfirm(this,
                        "Versione schemi del file DatiAtto.xml selezionato differente da quella corrente.\r\n" +
                        "Utilizzare la versione degli schemi del file DatiAtto.xml selezionato?",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.NO_OPTION) ==
                        JOptionPane.YES_OPTION;
                if (usaVersione)
                    if (CourtFilingUtils.directoryExists(CourtFilingUtils.
                        dataRoot + versioneSchema)) {
                        CourtFilingUtils.currentSchemaVersion = versioneSchema;
                        attiDirectory = CourtFilingUtils.dataRoot +
                            CourtFilingUtils.currentSchemaVersion + File.separatorChar +
                            "Atti" + File.separatorChar;
                    }
                    else
                        CourtFilingUtils.showMessage("Impossibile trovare il percorso " +
                            CourtFilingUtils.dataRoot + versioneSchema + ":\r\n" +
                            "la cartella degli schemi è rimasta " +
                            attiDirectory,
                            JOptionPane.ERROR_MESSAGE);
            }
        }
        // In insert mode, missing codes are filled from values handed in from outside, so a new
        // deposit can start on the right registry.
        if (CourtFilingUtils.connectionMode == EditMode.evoslInserimento) {
            if (registroCod == null)
                registroCod = "";
            if (ruoloCod == null)
                ruoloCod = "";
            if (oggettoCod == null)
                oggettoCod = "";
            // A six-character subject code handed in is used when the INI has none, and its first
            // character becomes the role. For example, a code starting with "2" gives role "2",
            // which the next block turns into registry "LAV".
            if (oggettoCod.length() == 0 && CourtFilingUtils.oggettoCode != null &&
                CourtFilingUtils.oggettoCode.length() == 6)
                oggettoCod = CourtFilingUtils.oggettoCode;
            if (ruoloCod.length() == 0 && oggettoCod.length() == 6)
                ruoloCod = oggettoCod.substring(0, 1);
            // The external registry name is mapped to a registry code; any name not listed leaves
            // the code empty so the role-based rule below can still apply.
            if (registroCod.length() == 0 && SLpctToSL.praPwReg != null &&
                SLpctToSL.praPwReg.length() > 0) {
                if (SLpctToSL.praPwReg.equals("SICC"))
                    registroCod = "CC";
                else if (SLpctToSL.praPwReg.equals("SIVG"))
                    registroCod = "VG";
                else if (SLpctToSL.praPwReg.equals("SIL"))
                    registroCod = "LAV";
                else if (SLpctToSL.praPwReg.equals("SIESM"))
                    registroCod = "EC";
                else if (SLpctToSL.praPwReg.equals("SIESIM"))
                    registroCod = "EI";
                else if (SLpctToSL.praPwReg.equals("SIFALL"))
                    registroCod = "PRCONC";
            }
            // Role-to-registry mapping that matches the role lists built in onRegistroChanged:
            // "0", "1" and "3" give CC, "4" VG, "2" LAV, "5" EC and "6" EI. Other roles, such as
            // "A" to "D", derive no registry.
            if (registroCod.length() == 0 && ruoloCod != null &&
                ruoloCod.length() > 0) {
                if (ruoloCod.equals("0") || ruoloCod.equals("1") ||
                    ruoloCod.equals("3"))
                    registroCod = "CC";
                else if (ruoloCod.equals("4"))
                    registroCod = "VG";
                else if (ruoloCod.equals("2"))
                    registroCod = "LAV";
                else if (ruoloCod.equals("5"))
                    registroCod = "EC";
                else if (ruoloCod.equals("6"))
                    registroCod = "EI";
            }
        }
        // A code missing from activeRegistryTypes leaves the registry combo as it was.
        if (registroCod != null && registroCod.length() > 0) {
            for (int i = 0; i < CourtFilingUtils.activeRegistryTypes.length; i++)
                if (CourtFilingUtils.activeRegistryTypes[i][0].equals(registroCod)) {
                    registroCombo.setSelectedIndex(i);
                    break;
                }
        }
        // Role and subject are matched against the code vectors, not the displayed text, so the
        // combo descriptions don't matter.
        if (ruoloCod != null && ruoloCod.length() > 0) {
            for (int i = 0; i < ruoloCodes.size(); i++)
                if ( ( (String) ruoloCodes.elementAt(i)).equals(ruoloCod)) {
                    ruoloCombo.setSelectedIndex(i);
                    break;
                }
        }
        if (oggettoCod != null && oggettoCod.length() > 0) {
            for (int i = 0; i < oggettoCodes.size(); i++)
                if ( ( (String) oggettoCodes.elementAt(i)).equals(oggettoCod)) {
                    oggettoCombo.setSelectedIndex(i);
                    break;
                }
        }
        // Levels are compared by upper-casing each combo item, matching the upper-case value
        // saveSettings stores.
        if (grado != null && grado.length() > 0) {
            for (int i = 0; i < gradoCombo.getItemCount(); i++)
                if ( ( (String) gradoCombo.getItemAt(i)).toUpperCase().equals(
                    grado)) {
                    gradoCombo.setSelectedIndex(i);
                    break;
                }
        }
        // Only the first non-empty key is tried, in the order code, then "{namespace}:root", then
        // description; if a code is stored but not found, the other keys are not tried.
        if ( (attoCod != null && attoCod.length() > 0) ||
            (attoRootNs != null && attoRootNs.length() > 0) ||
            (attoDes != null && attoDes.length() > 0)) {
            int newind = -1;
            if (attoCod != null && attoCod.length() > 0) {
                for (int i = 0; i < attoCodes.size(); i++)
                    if ( ( (String) attoCodes.elementAt(i)).toUpperCase().
                        equals(attoCod)) {
                        newind = i;
                        break;
                    }
            }
            else if (attoRootNs != null && attoRootNs.length() > 0) {
                String s = "";
                for (int i = 0; i < attoRootNames.size(); i++) {
                    // Builds the same "{namespace}:root" form that saveSettings writes under
                    // last-atto-rootns.
                    s = "{" + attoNamespaces.elementAt(i).toString() + "}:" +
                        attoRootNames.elementAt(i).toString();
                    if (s.equals(attoRootNs)) {
                        newind = i;
                        break;
                    }
                }
            }
            else if (attoDes != null && attoDes.length() > 0) {
                for (int i = 0; i < attoNames.size(); i++) {
                    if ( ( (String) attoNames.elementAt(i)).toUpperCase().equals(
                        attoDes)) {
                        newind = i;
                        break;
                    }
                }
            }
            // When hidden acts are filtered out, the code is looked up in the full act table. If
            // that act's registry is not SICID, ESEC or CONC and is one of the active registries,
            // the registry combo is switched to it and attoCodes is searched again for the code.
            if (newind < 0 && ! CourtFilingUtils.showAllActs) {
                if (attoCod != null && attoCod.length() > 0) {
                    int k = findAttoIndex(attoCod);
                    if (k >= 0) {
                        String registro = ( (String) ( (ArrayList) attoTable.
                            get(0)).get(k)).toUpperCase();
                        if (! (registro.equals("SICID") ||
                               registro.equals("ESEC") ||
                               registro.equals("CONC"))) {
                            for (int i = 0;
                                 i < CourtFilingUtils.activeRegistryTypes.length; i++) {
                                if (CourtFilingUtils.activeRegistryTypes[i][0].equals(
                                    registro)) {
                                    registroCod = registro;
                                    registroCombo.setSelectedIndex(i);
                                    break;
                                }
                            }
                            for (int i = 0; i < attoCodes.size(); i++)
                                if ( ( (String) attoCodes.elementAt(i)).
                                    toUpperCase().equals(attoCod)) {
                                    newind = i;
                                    break;
                                }
                        }
                    }
                }
            }
            // Builds the error text from whichever key was used, adds the registry when known,
            // logs it and shows it. The method returns before the part and act types or the
            // attachments are touched.
            if (newind < 0) {
                String errmsg = null;
                if (attoCod != null && attoCod.length() > 0)
                    errmsg = "Atto con codice \"" + attoCod + "\" non ritrovato";
                else {
                    if (attoRootNs != null && attoRootNs.length() > 0)
                        errmsg = "Atto relativo all'elemento\r\n" +
                            "\"" + attoRootNs + "\"\r\n" +
                            "non ritrovato.";
                    else if (attoDes != null && attoDes.length() > 0)
                        errmsg = "Atto con nome \"" + attoDes + "\" non ritrovato.";
                    // The extra contact line is added only on the namespace and description paths,
                    // and only when hidden acts are filtered out; with a non-empty code the
                    // message is set earlier and gets no such line.
                    if (! CourtFilingUtils.showAllActs)
                        errmsg += "\r\n\r\n" + "Contattare Acme Labs.";
                }
                if (errmsg != null) {
                    if (registroCod != null && registroCod.length() > 0)
                        errmsg = "Registro \"" + registroCod + "\":\r\n" + errmsg;
                    CourtFilingUtils.logger.warning(errmsg + "\r\n");
                    CourtFilingUtils.showMessage(errmsg,
                                                 JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
            // Selecting the row goes through the list's selection listener; scrolling brings the
            // restored act into view in long lists.
            attiList.setSelectedIndex(newind);
            attiList.scrollRectToVisible(attiList.getCellBounds(newind,
                newind));
            // Modification mode needs the act name at once, before prepareDeposit would set it.
            if (CourtFilingUtils.connectionMode == EditMode.evoslModifica)
                CourtFilingUtils.currentActName = attoNames.elementAt(newind).
                    toString();
        }
        // Part type "A" maps to index 0 and "C" to 1; anything else, including empty, gives -1 and
        // clears the combo. prepareDeposit maps the indices back to the same letters.
        int i = -1;
        String s = "";
        if (CourtFilingUtils.tipoParte.equals("A"))
            i = 0;
        else if (CourtFilingUtils.tipoParte.equals("C"))
            i = 1;
        tipoParteCombo.setSelectedIndex(i);
        // Act type "R", "C" and "A" map to indices 0, 1 and 2, the order of the tipiAtto items in
        // getPanel; other values clear the combo.
        i = -1;
        if (CourtFilingUtils.tipoAtto.equals("R"))
            i = 0;
        else if (CourtFilingUtils.tipoAtto.equals("C"))
            i = 1;
        else if (CourtFilingUtils.tipoAtto.equals("A"))
            i = 2;
        tipoAttoCombo.setSelectedIndex(i);
        // The office code and name are restored only from an envelope INI, never from the global
        // configuration.
        if (CourtFilingUtils.fileExists(CourtFilingUtils.outputFolder +
                                        "DatiAtto.ini")) {
            s = config.getProperty("last-uff-cod");
            if (s != null)
                CourtFilingUtils.lastOfficeCode = s;
            s = config.getProperty("last-uff-des");
            if (s != null)
                CourtFilingUtils.officeName = s;
        }
        // Attachments are reloaded last, only once the act has been resolved.
        loadBustaAttachments();
        return true;
    }

    /**
     * Rebuilds the main act path and attachment list from busta.ini in outputFolder. Both are
     * cleared first, so a missing file leaves them empty. Entries are read from attach0, attach1
     * and so on, and reading stops at the first missing or empty key, so later entries after a gap
     * are ignored.
     */
    private static void loadBustaAttachments() throws IOException {
        String SEPARATOR = "|";
        CourtFilingUtils.mainActPath = "";
        CourtFilingUtils.attachments.clear();
        String busta = CourtFilingUtils.outputFolder + "busta.ini";
        if (!CourtFilingUtils.fileExists(busta))
            ;
        else {
            String s = "";
            Properties p = CourtFilingUtils.loadProperties(busta);
            // The main act path is stored relative to the output folder and becomes absolute here.
            s = p.getProperty("attoprinc");
            if (s != null && s.length() > 0)
                CourtFilingUtils.mainActPath = CourtFilingUtils.outputFolder +
                    s;
            int i = 0;
            s = p.getProperty("attach" + (new Integer(0)).toString());
            while (s != null && s.length() > 0) {
                // Defaults used when an entry carries only a file name: no description, plain
                // type, not signed.
                AttachmentInfo ai = new AttachmentInfo();
                ai.filePath = CourtFilingUtils.outputFolder + s;
                ai.description = "";
                ai.type = AttachType.taSemplice;
                ai.signed = false;
                // entry format: file|type|changed|description ("," also accepted as separator)
                int k = s.indexOf(SEPARATOR);
                if (k <= 0)
                    k = s.indexOf(",taSemplice,");
                if (k <= 0)
                    k = s.indexOf(",taProcuraLiti,");
                if (k <= 0)
                    k = s.indexOf(",taNIR,");
                if (k <= 0)
                    k = s.indexOf(",taRicPagContribUni,");
                if (k <= 0)
                    k = s.indexOf(",taRicTelematica,");
                // If no separator is found, the whole entry stays as the file path.
                if (k > 0) {
                    ai.filePath = CourtFilingUtils.outputFolder +
                                  s.substring(0, k);
                    String s1 = s.substring(k + 1);
                    int j = s1.indexOf(SEPARATOR);
                    if (j <= 0)
                        j = s1.indexOf(",");
                    // Without a second separator the type field is not parsed and the entry keeps
                    // the plain type; unknown type names keep it as well.
                    if (j > 0) {
                        String s2 = s1.substring(0, j);
                        if (s2.equals("taProcuraLiti"))
                            ai.type = AttachType.taProcuraLiti;
                        else if (s2.equals("taNIR"))
                            ai.type = AttachType.taNIR;
                        else if (s2.equals("taRicPagContribUni"))
                            ai.type = AttachType.taRicPagContribUni;
                        else if (s2.equals("taRicTelematica"))
                            ai.type = AttachType.taRicTelematica;
                        // The description is everything after the third separator, so it may
                        // itself contain "|" or commas.
                        s2 = s1.substring(j + 1);
                        int l = s2.indexOf(SEPARATOR);
                        if (l <= 0)
                            l = s2.indexOf(",");
                        if (l > 0) {
                            String s3 = s2.substring(0, l);
                            if (s3.equals("S"))
                                ai.signed = true;
                            s3 = s2.substring(l + 1);
                            if (s3.length() > 0)
                                ai.description = s3;
                        }
                        else if (s2.equals("S"))
                            ai.signed = true;
                    }
                }
                if (CourtFilingUtils.fileExists(ai.filePath))
                    CourtFilingUtils.formatFileSizeOf(ai.filePath);
                // Each entry is added even when its file is not found.
                CourtFilingUtils.attachments.addElement(ai);
                s = p.getProperty("attach" + (new Integer(++i)).toString());
            }
        }
    }

    /**
     * Writes the current choices into the envelope's DatiAtto.ini, loading it first so keys not
     * set here survive. Registry, role, subject and level must all be selected: an index of -1
     * would make the array and elementAt lookups throw before anything is stored.
     */
    public final void saveSettings() throws IOException {
        String iniFile = CourtFilingUtils.outputFolder + "DatiAtto.ini";
        Properties config = CourtFilingUtils.loadProperties(iniFile);
        config.setProperty("last-codfisc-sender", CourtFilingUtils.senderFiscalCode);
        config.setProperty("VersioneSchema", CourtFilingUtils.currentSchemaVersion);
        String registroCode = CourtFilingUtils.activeRegistryTypes[registroCombo.
            getSelectedIndex()][0];
        String ruoloCode = (String) ruoloCodes.elementAt(ruoloCombo.
            getSelectedIndex());
        String oggettoCode = (String) oggettoCodes.elementAt(oggettoCombo.
            getSelectedIndex());
        String grado = gradoCombo.getSelectedItem().toString().toUpperCase();
        config.setProperty("last-registro-cod", registroCode);
        config.setProperty("last-ruolo-cod", ruoloCode);
        config.setProperty("last-oggetto-cod", oggettoCode);
        config.setProperty("last-grado", grado);
        config.setProperty("last-tipo-parte", CourtFilingUtils.tipoParte);
        config.setProperty("last-tipo-atto", CourtFilingUtils.tipoAtto);
        String uri = "";
        // With no act selected, all three act keys are stored empty, and loadSettings then skips
        // act restoration.
        int i = attiList.getSelectedIndex();
        if (i >= 0) {
            uri = attoCodes.elementAt(i).toString().toUpperCase();
            // A code of "-" marks an act without its own code and is stored empty, so loadSettings
            // falls back to the "{namespace}:root" key for it.
            if (uri == null || uri.equals("-"))
                uri = "";
        }
        config.setProperty("last-atto-cod", uri);
        uri = "";
        if (i >= 0)
            uri = "{" + attoNamespaces.elementAt(i).toString() + "}:" +
                attoRootNames.elementAt(i).toString();
        config.setProperty("last-atto-rootns", uri);
        uri = "";
        if (i >= 0)
            uri = attoNames.elementAt(i).toString().toUpperCase();
        config.setProperty("last-atto-des", uri);
        // Nulls become empty strings because Properties, being a Hashtable, rejects null values.
        if (CourtFilingUtils.lastOfficeCode == null)
            CourtFilingUtils.lastOfficeCode = "";
        if (CourtFilingUtils.officeName == null)
            CourtFilingUtils.officeName = "";
        config.setProperty("last-uff-cod", CourtFilingUtils.lastOfficeCode);
        config.setProperty("last-uff-des", CourtFilingUtils.officeName);
        CourtFilingUtils.storeProperties(iniFile, config);
    }

    /**
     * Sizes the label to its text plus two spaces in the panel font, one row high. Any failure is
     * shown to the user, and the returned label may then be null or only partly set up.
     */
    private static FieldLabel createLabel(String id, String txt, int x, int y) {
        FieldLabel lbl = null;
        try {
            lbl = new FieldLabel(txt);
            lbl.setName(id);
            lbl.setFont(new Font(fontName, Font.PLAIN, fontSize));
            lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
            FontMetrics fm = lbl.getFontMetrics(lbl.getFont());
            lbl.setBounds(x, y, fm.stringWidth(lbl.getText() + "  "), rowHeight);
        }
        catch (Throwable ex) {
            CourtFilingUtils.showError(ex);
        }
        return lbl;
    }

    /**
     * Creates a one-row combo showing v1 when its first entry is non-empty, otherwise v, otherwise
     * no items. For the registry, v holds the codes and v1 the descriptions, so descriptions are
     * shown. A negative sel leaves a non-empty combo with no selection; failures are shown and may
     * yield null.
     */
    private static ComboBoxField createCombo(String id,
                                             int x,
                                             int y,
                                             int w,
                                             Vector v,
                                             Vector v1,
                                             int sel) {
        ComboBoxField cbo = null;
        try {
            if (v1 != null && v1.size() > 0 &&
                ( (String) v1.elementAt(0)).length() > 0)
                cbo = new ComboBoxField(v1);
            else if (v != null)
                cbo = new ComboBoxField(v);
            else
                cbo = new ComboBoxField();
            cbo.setName(id);
            cbo.setFont(new Font(fontName, Font.PLAIN, fontSize));
            cbo.setBounds(x, y, w, rowHeight);
            if (cbo.getItemCount() > 0) {
                if (sel >= 0)
                    cbo.setSelectedIndex(sel);
                else
                    cbo.setSelectedIndex( -1);
            }
        }
        catch (Throwable ex) {
            CourtFilingUtils.showError(ex);
        }
        return cbo;
    }

    /**
     * Creates a single-selection list over an empty DefaultListModel, wraps it in a scroll pane
     * and adds the pane, not the list, to the panel. refreshAttiList casts the model back to
     * DefaultListModel, so the model type must stay as is.
     */
    private static JList createList(JComponent panel,
                                    String id,
                                    int x,
                                    int y,
                                    int w,
                                    int h) {
        JList lst = null;
        try {
            DefaultListModel v = new DefaultListModel();
            lst = new JList(v);
            lst.setName(id);
            lst.setFont(new Font(fontName, Font.PLAIN, fontSize));
            lst.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            lst.setLayoutOrientation(javax.swing.JList.VERTICAL);
            // A visible row count of -1 lets the scroll pane's height decide how many rows show.
            lst.setVisibleRowCount( -1);
            JScrollPane jsp = new JScrollPane(lst);
            jsp.setBounds(20, y, w, h);
            panel.add(jsp);
        }
        catch (Throwable ex) {
            CourtFilingUtils.showError(ex);
        }
        return lst;
    }

    /**
     * Covers only the filing choices; the sender, folder and envelope fields are enabled or
     * disabled separately by resetForm and onApri.
     */
    public final void setFieldsEnabled(boolean flag) {
        registroCombo.setEnabled(flag);
        ruoloCombo.setEnabled(flag);
        oggettoCombo.setEnabled(flag);
        oggettoButton.setEnabled(flag);
        gradoCombo.setEnabled(flag);
        tipoParteCombo.setEnabled(flag);
        tipoAttoCombo.setEnabled(flag);
        attiList.setEnabled(flag);
    }

    /**
     * Creates the "Nuovo" button on first use, placed right of cartellaCombo, so cartellaCombo
     * must exist before the first call; getPanel creates it first. Its action resets the form for
     * a new deposit.
     */
    public final SmallButton getNuovoButton() {
        if (nuovoButton == null) {
            try {
                nuovoButton = new SmallButton();
                nuovoButton.setName("btNuovo");
                nuovoButton.setText("Nuovo");
                nuovoButton.setToolTipText(
                    "Chiude l'atto aperto e consente di creare un nuovo deposito");
                nuovoButton.setBounds(cartellaCombo.getX() +
                                      cartellaCombo.getWidth() + 5,
                                      cartellaCombo.getY() - 5,
                                      90,
                                      25);
                nuovoButton.setIcon(CourtFilingUtils.loadImageIcon(
                    "images/mail-generic-2.png"));
                nuovoButton.addActionListener(new NuovoDepositoActionListener(this));
            }
            catch (Throwable ex) {
                CourtFilingUtils.showError(ex);
            }
        }
        return nuovoButton;
    }

    /**
     * Starts a new deposit. If a parent ActPanel holds data and no reset is pending, the user must
     * confirm, and the data is cleared; declining returns with nothing changed. Then the sender,
     * folder and envelope fields are re-enabled, the schema version goes back to the default, and
     * the registry is set back to the first entry.
     */
    final void resetForm() {
        Container p = getParent();
        if (!resetPending && p != null && p instanceof ActPanel &&
            !((ActPanel)p).isDataEmpty()) {
            if (CourtFilingUtils.askConfirmDefault(this,
                    "ATTENZIONE\r\n" +
                    "Proseguendo si perderanno le eventuali modifiche all'atto corrente.\r\n" +
                    "Proseguire comunque?", JOptionPane.YES_NO_OPTION) ==
                JOptionPane.YES_OPTION)
                ((ActPanel)p).clearData();
            else
                return;
        }
        resetPending = true;
        // Clearing the selection before setValue makes the combo show the stored sender even when
        // it is not one of the items.
        codFiscSenderCombo.setSelectedIndex( -1);
        codFiscSenderCombo.setValue(CourtFilingUtils.senderFiscalCode);
        codFiscSenderCombo.setEnabled(true);
        cartellaCombo.setEnabled(true);
        idBustaField.setEnabled(true);
        idBustaField.setText("");
        getNuovoButton().setVisible(false);
        if (!CourtFilingUtils.currentSchemaVersion.equals(CourtFilingUtils.schemaVersion)) {
            CourtFilingUtils.currentSchemaVersion = CourtFilingUtils.schemaVersion;
            attiDirectory = CourtFilingUtils.dataRoot +
                            CourtFilingUtils.currentSchemaVersion + File.separatorChar +
                "Atti" + File.separatorChar;
        }
        // The folder listener is attached again because onApri detaches it while showing an opened
        // deposit's folder name.
        cartellaCombo.addActionListener(cartellaListener);
        // Inverse of onCartellaChanged: free naming, by year, and by year and date select items 0,
        // 1 and 2. Any other mode, such as tdNone, leaves no selection, which validateBusta then
        // rejects.
        switch (CourtFilingUtils.namingMode) {
        case tdLibera:
            cartellaCombo.setSelectedIndex(0);
            break;
        case tdAnno:
            cartellaCombo.setSelectedIndex(1);
            break;
        case tdAnnoData:
            cartellaCombo.setSelectedIndex(2);
            break;
        default:
            cartellaCombo.setSelectedIndex( -1);
            break;
        }
        setFieldsEnabled(true);
        // The parent panel is told to start again in editable mode with first-time handling.
        if ( (p = getParent()) != null && p instanceof ActPanel) {
            ((ActPanel)p).isReadOnly = false;
            ((ActPanel)p).firstTime = true;
        }
        // Insert mode keeps a part type set from outside; every other mode clears it, while the
        // act type is always cleared.
        if (CourtFilingUtils.connectionMode != EditMode.evoslInserimento)
            CourtFilingUtils.tipoParte = "";
        CourtFilingUtils.tipoAtto = "";
        tipoParteCombo.setSelectedIndex( -1);
        tipoAttoCombo.setSelectedIndex( -1);
        // Reselecting the first registry starts the cascade again for role, subject and acts.
        registroCombo.setSelectedIndex(0);
        CourtFilingUtils.mainActPath = "";
        CourtFilingUtils.attachments.clear();
        codFiscSenderCombo.requestFocus();
    }

    /**
     * Creates the "Apri" button on first use, aligned with the "Nuovo" button and level with
     * idBustaField, so both must exist before the first call.
     */
    private SmallButton getApriButton() {
        if (apriButton == null) {
            try {
                apriButton = new SmallButton();
                apriButton.setName("btApri");
                apriButton.setText("Apri");
                apriButton.setToolTipText("Apre un deposito creato precedentemente");
                apriButton.setBounds(getNuovoButton().getX(),
                                      idBustaField.getY() - 2, getNuovoButton().getWidth(), getNuovoButton().getHeight());
                apriButton.setIcon(CourtFilingUtils.loadImageIcon(
                    "images/folder-explore.png"));
                apriButton.addActionListener(new ApriDepositoActionListener(this));
            }
            catch (Throwable ex) {
                CourtFilingUtils.showError(ex);
            }
        }
        return apriButton;
    }

    /**
     * Maps the folder combo index to a naming mode: 1 by year, 2 by year and date, and anything
     * else, including -1, free naming. Free naming makes the combo editable so a folder name can
     * be typed. If the editor still shows the first item's description, it is cleared. The other
     * modes lock the combo and move focus to the envelope id.
     */
    public final void onCartellaChanged() {
        int i = cartellaCombo.getSelectedIndex();
        switch (i) {
        case 1:
            CourtFilingUtils.namingMode = FolderNaming.tdAnno;
            break;
        case 2:
            CourtFilingUtils.namingMode = FolderNaming.tdAnnoData;
            break;
        default:
            CourtFilingUtils.namingMode = FolderNaming.tdLibera;
            break;
        }
        if (CourtFilingUtils.namingMode == FolderNaming.tdLibera) {
            if (! cartellaCombo.isEditable()) {
                cartellaCombo.setEditable(true);
                cartellaCombo.setToolTipText((String)cartellaCombo.getItemAt(0));
            }
            if (cartellaCombo.getDisplayValue() != null &&
                cartellaCombo.getDisplayValue().equals(cartellaCombo.getItemAt(0))) {
                cartellaCombo.setValue("");
                return;
            }
        } else {
            cartellaCombo.setEditable(false);
            cartellaCombo.setToolTipText("");
            idBustaField.requestFocus();
        }
    }

    /**
     * Builds the content panel once, placing each row below the previous one from its y position.
     * Creation order matters: the "Nuovo" button needs cartellaCombo, the "Apri" button needs
     * idBustaField, and the closing resetForm needs every combo. Outside standalone mode the
     * folder and envelope controls are hidden, because prepareDeposit then takes the output folder
     * from the work directory. Any failure is shown and a partly built panel is returned.
     */
    private FormPanel getPanel() {
        if (contentPanel == null) {
            try {
                contentPanel = new FormPanel();
                contentPanel.setLayout(null);
                contentPanel.setSize(new Dimension(panelWidth, panelHeight));
                FieldLabel lblAppLogo = new FieldLabel();
                lblAppLogo.setBounds(580, 40, 64, 64);
                lblAppLogo.setIcon(CourtFilingUtils.loadImageIcon(
                    "images/app6464.png"));
                contentPanel.add(lblAppLogo);
                ImageIcon logo = null;
                FieldLabel lblLogo = null;
                // The extra logo appears only in standalone mode and only if its image loads;
                // otherwise the application logo moves 40 pixels to the right instead.
                if (CourtFilingUtils.connectionMode == EditMode.evoslNone) {
                    int l = lblAppLogo.getX();
                    lblLogo = new FieldLabel();
                    if ((logo = CourtFilingUtils.loadImageIcon("images/logoRegToscana.png")) != null) {
                        lblLogo.setBounds(l + 90, 10, 86, 128);
                    }
                }
                if (logo != null) {
                    lblLogo.setIcon(logo);
                    lblLogo.addMouseListener(new ExtraLinkListener());
                    lblLogo.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    contentPanel.add(lblLogo);
                }
                else {
                    final Rectangle r = lblAppLogo.getBounds();
                    r.x = r.x + 40;
                    lblAppLogo.setBounds(r);
                }
                codFiscSenderLabel = createLabel("lbCodFiscSender",
                    "Codice fiscale del mittente", 20, 10);
                contentPanel.add(codFiscSenderLabel);
                codFiscSenderCombo = createCombo("cbCodFiscSender",
                                                 175, codFiscSenderLabel.getY(),
                                                 230, null, null, -1);
                // The combo starts empty and is filled with sender lawyers before the stored
                // sender code is shown.
                loadCodFiscs();
                codFiscSenderCombo.setValue(CourtFilingUtils.senderFiscalCode);
                contentPanel.add(codFiscSenderCombo);
                cartellaLabel = createLabel("lbCartella",
                    "Cartella",
                    20, codFiscSenderCombo.getY() + 25);
                contentPanel.add(cartellaLabel);
                // Item order must match the indices onCartellaChanged and resetForm use for the
                // naming modes.
                Vector v1 = new Vector();
                v1.add("libera (es. pratica o cliente)");
                v1.add("suddivisione automatica per anno");
                v1.add("suddivisione automatica per anno e data");
                cartellaCombo = createCombo("edCartella",
                                            codFiscSenderCombo.getX(),
                                            cartellaLabel.getY(),
                                            265, v1, v1, -1);
                ((JTextField)cartellaCombo.getEditor().getEditorComponent()).setDocument(new FolderNameDocument(this,
                    30,
                    false));
                // The folder combo stays read-only until free naming is chosen in
                // onCartellaChanged.
                cartellaCombo.setEditable(false);
                contentPanel.add(cartellaCombo);
                idBustaLabel = createLabel("lbIdBusta",
                    "Identificativo busta",
                    20, cartellaCombo.getY() + 25);
                contentPanel.add(idBustaLabel);
                idBustaField = new MaxLengthPatternField(64, false, null);
                idBustaField.setName("edIdBusta");
                idBustaField.setToolTipText(
                    "Nome della sottocartella in cui vengono memorizzati i files del deposito (es. Ricorso Rossi-Bianchi)");
                idBustaField.setBounds(codFiscSenderCombo.getX(),
                                       idBustaLabel.getY(),
                                       cartellaCombo.getWidth(), rowHeight);
                idBustaField.setDocument(new FolderNameDocument(this, 60, false));
                contentPanel.add(idBustaField);
                contentPanel.add(getNuovoButton());
                contentPanel.add(getApriButton());
                // Registry codes go in v and descriptions in v1, so the combo shows descriptions
                // while its index still points at the matching activeRegistryTypes row.
                Vector v = new Vector();
                v1 = new Vector();
                for (int i = 0; i < CourtFilingUtils.activeRegistryTypes.length; i++) {
                    v.add(CourtFilingUtils.activeRegistryTypes[i][0]);
                    v1.add(CourtFilingUtils.activeRegistryTypes[i][1]);
                }
                registroCombo = createCombo("",
                                            95,
                                            idBustaLabel.getY() + 30,
                                            440, v, v1, 0);
                // Twelve visible rows let the combined registry list open with little or no
                // scrolling.
                registroCombo.setMaximumRowCount(12);
                registroCombo.addActionListener(new RegistroActionListener(this));
                contentPanel.add(registroCombo);
                contentPanel.add(createLabel("",
                    "Registro",
                    20, registroCombo.getY()));
                ruoloCombo = createCombo("", registroCombo.getX(),
                                         registroCombo.getY() + 30,
                                         registroCombo.getWidth(), null, null,
                                         -1);
                ruoloCombo.addActionListener(ruoloListener);
                contentPanel.add(ruoloCombo);
                ruoloLabel = createLabel("",
                                         "Ruolo",
                                         20, ruoloCombo.getY());
                contentPanel.add(ruoloLabel);
                oggettoCombo = createCombo("", ruoloCombo.getX(),
                                           ruoloCombo.getY() + 30,
                                           653, null, null, -1);
                oggettoCombo.addActionListener(oggettoListener);
                contentPanel.add(oggettoCombo);
                contentPanel.add(createLabel("",
                    "Oggetto",
                    20, oggettoCombo.getY()));
                // onOggettoButton only acts when linkedComponent is a ComboBoxField, and gives it
                // focus back afterwards.
                oggettoButton = new SmallButton();
                oggettoButton.linkedComponent = oggettoCombo;
                oggettoButton.setName("btOggetto");
                oggettoButton.setBounds(oggettoCombo.getX() + oggettoCombo.getWidth(),
                                        oggettoCombo.getY() - 1,
                                        rowHeight + 2, rowHeight + 2);
                oggettoButton.setToolTipText("Oggetto");
                oggettoButton.setIcon(CourtFilingUtils.loadImageIcon(
                    "images/folder-explore.png"));
                oggettoButton.addActionListener(new OggettoButtonActionListener(this));
                contentPanel.add(oggettoButton);
                // The reload button exists only with debug mode on in standalone mode;
                // onReloadAtto marks the current act for reset.
                if (CourtFilingUtils.debugMode &&
                    CourtFilingUtils.connectionMode == EditMode.evoslNone) {
                    reloadButton = new SmallButton();
                    reloadButton.linkedComponent = getApriButton();
                    reloadButton.setName("btReloadAtto");
                    reloadButton.setBounds(getApriButton().getX() + getApriButton().getWidth(),
                                           getApriButton().getY() + 1,
                                           rowHeight + 2, rowHeight + 2);
                    reloadButton.setToolTipText("Reload atto");
                    reloadButton.setIcon(CourtFilingUtils.loadImageIcon(
                        "images/tag.png"));
                    reloadButton.addActionListener(new ReloadAttoActionListener(this));
                    contentPanel.add(reloadButton);
                }
                // Level items come from instanceOrder and the first is selected; saveSettings and
                // prepareDeposit store the item text upper-cased.
                v1 = new Vector();
                for (int i = 0; i < CourtFilingUtils.instanceOrder.length; i++)
                    v1.add(CourtFilingUtils.instanceOrder[i]);
                gradoCombo = createCombo("", oggettoCombo.getX(),
                                         oggettoCombo.getY() + 30,
                                         100, v1, v1, 0);
                gradoCombo.addActionListener(gradoListener);
                contentPanel.add(gradoCombo);
                gradoLabel = createLabel("",
                                         "Grado",
                                         20, gradoCombo.getY());
                contentPanel.add(gradoLabel);
                // The order of these items defines the codes used by prepareDeposit and
                // loadSettings: part index 0 is "A" and 1 is "C"; act index 0 is "R", 1 is "C" and
                // 2 is "A".
                String[] parts = {
                    "Attore - Appellante - Ricorrente",
                    "Convenuto - Appellato - Resistente"
                };
                String[] tipiAtto = {
                    "Ricorso",
                    "Citazione",
                    "Altro"
                };
                Vector vparte = new Vector();
                for (int i = 0; i < parts.length; i++)
                    vparte.add(parts[i]);
                tipoParteLabel = createLabel("",
                                             "Tipo Parte",
                                             20,
                                             gradoCombo.getY() + 30);
                contentPanel.add(tipoParteLabel);
                tipoParteCombo = createCombo("",
                    gradoCombo.getX(),
                    tipoParteLabel.getY(),
                    250, vparte, vparte, -1);
                contentPanel.add(tipoParteCombo);
                Vector vatto = new Vector();
                for (int i = 0; i < tipiAtto.length; i++)
                    vatto.add(tipiAtto[i]);
                tipoAttoLabel = createLabel("",
                                            "Tipo Atto",
                                            tipoParteCombo.getX() +
                                            tipoParteCombo.getWidth() + 20,
                                            tipoParteLabel.getY());
                contentPanel.add(tipoAttoLabel);
                tipoAttoCombo = createCombo("",
                    tipoAttoLabel.getX() + 65,
                    tipoParteLabel.getY(),
                    100, vatto, vatto, -1);
                contentPanel.add(tipoAttoCombo);
                // The act list takes the remaining height below the level row, about 80 pixels
                // down.
                attiList = createList(contentPanel,
                                      "",
                                      20,
                                      gradoCombo.getY() + 80,
                                      panelWidth - 50,
                                      contentPanel.getHeight() - gradoCombo.getY() -
                                      80);
                // The label's position comes from the scroll pane, which is the parent of the
                // list's viewport, so it sits one row above the visible list.
                contentPanel.add(createLabel("",
                    "Atti",
                    20,
                    attiList.getParent().getParent().getY() - rowHeight));
                // Puts the new form in its starting state; resetPending is true at this point, so
                // no confirmation is asked.
                resetForm();
                if (CourtFilingUtils.connectionMode != EditMode.evoslNone) {
                    cartellaLabel.setVisible(false);
                    cartellaCombo.setVisible(false);
                    idBustaLabel.setVisible(false);
                    idBustaField.setVisible(false);
                    getNuovoButton().setVisible(false);
                    getApriButton().setVisible(false);
                }
            }
            catch (Throwable ex) {
                CourtFilingUtils.showError(ex);
            }
        }
        return contentPanel;
    }

    /**
     * Appends the fiscal code of each lawyer marked as sender, unless an item already equals it
     * once the item is upper-cased. Repeated calls and duplicate lawyers therefore add nothing
     * new, and existing items are never removed.
     */
    public final void loadCodFiscs() {
        for (int i = 0; i < CourtFilingUtils.lawyers.size(); i++) {
            Avvocato av =
                (Avvocato)CourtFilingUtils.lawyers.elementAt(i);
            if (av.mittente) {
                String fisc = av.codiceFiscale;
                int i1 = -1;
                for (int j = 0; j < codFiscSenderCombo.getItemCount(); j++) {
                    String s = (String)codFiscSenderCombo.getItemAt(j);
                    if (s.toUpperCase().equals(fisc)) {
                        i1 = j;
                        break;
                    }
                }
                if (i1 == -1)
                    codFiscSenderCombo.insertItemAt(fisc,
                                                    codFiscSenderCombo.getItemCount());
            }
        }
    }

    /**
     * Rebuilds role codes for the selected registry, switches the label between "Rito" and
     * "Ruolo", and hides the level for SICID, ESEC and CONC. The role listener is detached while
     * items are added, so filling the list doesn't reload subjects per item; subjects are then
     * loaded once for the first role. A registry matching no branch leaves the role combo empty
     * and subjects untouched.
     */
    public final void onRegistroChanged() {
        String reg = CourtFilingUtils.activeRegistryTypes[registroCombo.
            getSelectedIndex()][0];
        ruoloCodes.clear();
        ruoloCombo.removeAllItems();
        if (reg.equals("CC")) {
            ruoloCodes.add("0");
            ruoloCodes.add("1");
            ruoloCodes.add("3");
        }
        else if (reg.equals("VG"))
            ruoloCodes.add("4");
        else if (reg.equals("LAV"))
            ruoloCodes.add("2");
        else if (reg.equals("EC"))
            ruoloCodes.add("5");
        else if (reg.equals("EI"))
            ruoloCodes.add("6");
        else if (reg.equals("PRCONC")) {
            ruoloCodes.add("A");
            ruoloCodes.add("B");
            ruoloCodes.add("C");
            ruoloCodes.add("D");
        }
        else if (reg.equals("SICID")) {
            ruoloCodes.add("0");
            ruoloCodes.add("1");
            ruoloCodes.add("2");
            ruoloCodes.add("3");
            ruoloCodes.add("4");
        }
        else if (reg.equals("ESEC")) {
            ruoloCodes.add("5");
            ruoloCodes.add("6");
        }
        else if (reg.equals("CONC")) {
            ruoloCodes.add("A");
            ruoloCodes.add("B");
            ruoloCodes.add("C");
            ruoloCodes.add("D");
        }
        if (reg.equals("PRCONC") || reg.equals("CONC"))
            ruoloLabel.setText("Rito");
        else
            ruoloLabel.setText("Ruolo");
        // A hidden level combo makes prepareDeposit store an empty level, though loadAtti still
        // filters on its selected item.
        if (reg.equals("SICID") || reg.equals("ESEC") || reg.equals("CONC")) {
            gradoLabel.setVisible(false);
            gradoCombo.setVisible(false);
        }
        else {
            gradoLabel.setVisible(true);
            gradoCombo.setVisible(true);
        }
        if (ruoloCodes.size() > 0) {
            ruoloCombo.removeActionListener(ruoloListener);
            for (int i = 0; i < ruoloCodes.size(); i++)
                ruoloCombo.addItem(CourtFilingUtils.
                                        sectionDescriptionById( (String) ruoloCodes.elementAt(i)));
            ruoloCombo.setSelectedIndex(0);
            ruoloCombo.addActionListener(ruoloListener);
            loadOggetti( (String) ruoloCodes.elementAt(0));
        }
    }

    /**
     * The null check skips events fired while the combo is emptied.
     */
    public final void onRuoloChanged() {
        if (ruoloCombo.getSelectedItem() == null)
            return;
        loadOggetti( (String) ruoloCodes.elementAt(ruoloCombo.getSelectedIndex()));
    }

    /**
     * Collects subject-code prefixes and then lists every subject whose code starts with one of
     * them, grouped in prefix order. PRCONC and CONC use the single prefix "4" + prconcCode. Other
     * registries use the role plus each subject group stored for that role; for example, role "2"
     * with groups "A" and "B" gives prefixes "2A" and "2B". With no prefixes, the subject combo
     * and codes stay empty.
     */
    private void loadOggetti(String ruolo) {
        Vector v = new Vector();
        prconcCode = "";
        String reg = CourtFilingUtils.activeRegistryTypes[registroCombo.
            getSelectedIndex()][0];
        if (reg.equals("PRCONC") || reg.equals("CONC")) {
            prconcCode = "71";
            v.clear();
            v.add("4" + prconcCode);
        }
        else {
            for (int i = 0; i < ((ArrayList)materieTable.get(0)).size(); i++) {
                String s = (String)((ArrayList)materieTable.get(0)).get(i);
                if (s.equals(ruolo))
                    v.add(ruolo + ((ArrayList)materieTable.get(1)).get(i));
            }
        }
        oggettoCodes.clear();
        oggettoCombo.removeAllItems();
        // The listener is attached again before selecting index 0, so only that final selection
        // reaches it and the act list is rebuilt once.
        if (v.size() > 0) {
            oggettoCombo.removeActionListener(oggettoListener);
            for (int i = 0; i < v.size(); i++) {
                String pfx = (String)v.elementAt(i);
                for (int j = 0; j < ((ArrayList)oggettiTable.get(0)).size(); j++) {
                    String s = (String)((ArrayList)oggettiTable.get(0)).get(j);
                    if (s.startsWith(pfx)) {
                        String desc = (String)((ArrayList)oggettiTable.get(1)).get(j);
                        oggettoCombo.addItem(s + " - " + desc);
                        oggettoCodes.add(s);
                    }
                }
            }
            oggettoCombo.addActionListener(oggettoListener);
            oggettoCombo.setSelectedIndex(0);
        }
    }

    /**
     * Both the subject and the level change rebuild the act vectors and the list; errors are shown
     * rather than passed to Swing.
     */
    public final void onOggettoChanged() {
        if (oggettoCombo.getSelectedItem() == null)
            return;
        try {
            loadAtti(attoCodes, attoNames, attoNamespaces, attoRootNames, attoFileNames);
            refreshAttiList();
        }
        catch (Throwable ex) {
            CourtFilingUtils.showError(ex);
        }
    }

    public final void onGradoChanged() {
        if (gradoCombo.getSelectedItem() == null)
            return;
        try {
            loadAtti(attoCodes, attoNames, attoNamespaces, attoRootNames, attoFileNames);
            refreshAttiList();
        }
        catch (Throwable ex) {
            CourtFilingUtils.showError(ex);
        }
    }

    /**
     * The part and act type fields are needed only for introductive acts, as isIntroductiveAct
     * judges by the selected act's namespace.
     */
    public final void onAttoSelected() {
        int i = attiList.getSelectedIndex();
        if (i < 0)
            return;
        String uri = attoNamespaces.elementAt(i).toString();
        if (CourtFilingUtils.isIntroductiveAct(uri)) {
            tipoParteLabel.setEnabled(true);
            tipoParteCombo.setEnabled(true);
            tipoAttoLabel.setEnabled(true);
            tipoAttoCombo.setEnabled(true);
        }
        else {
            tipoParteLabel.setEnabled(false);
            tipoParteCombo.setEnabled(false);
            tipoAttoLabel.setEnabled(false);
            tipoAttoCombo.setEnabled(false);
        }
    }

    /**
     * Refills the list as "name - (root)" from the act vectors, with the type fields disabled
     * until a selection enables them. The selection listener is attached again only when there are
     * rows, right before row 0 is selected, so that selection triggers the type check. An empty
     * list leaves the listener detached until the next refill that has rows.
     */
    private void refreshAttiList() {
        tipoParteLabel.setEnabled(false);
        tipoParteCombo.setEnabled(false);
        tipoAttoLabel.setEnabled(false);
        tipoAttoCombo.setEnabled(false);
        attiList.removeListSelectionListener(attoSelectionListener);
        DefaultListModel v = (DefaultListModel) attiList.getModel();
        v.clear();
        for (int i = 0; i < attoNames.size(); i++)
            v.addElement(attoNames.elementAt(i).toString() + " - (" +
                         attoRootNames.elementAt(i).toString() + ')');
        if (v.getSize() > 0) {
            attiList.addListSelectionListener(attoSelectionListener);
            attiList.setSelectedIndex(0);
            attiList.requestFocus();
        }
    }

    /**
     * Fills the five parallel vectors with the acts matching the selected registry, role and
     * level, and sets resetPending, so any rebuilt list forces a reset on the next prepareDeposit.
     * The role key is the first three characters of the subject code, which must be at least three
     * long; PRCONC and CONC use the role code instead.
     */
    private void loadAtti(Vector codes,
                          Vector names,
                          Vector namespaces,
                          Vector rootNames,
                          Vector fileNames) {
        int i = 0;
        String registro =
            CourtFilingUtils.activeRegistryTypes[registroCombo.getSelectedIndex()][0].
            toUpperCase();
        String ruolo = ((String) (oggettoCodes.elementAt(
            oggettoCombo.getSelectedIndex()))).substring(0, 3);
        String grado = gradoCombo.getSelectedItem().toString().
            toUpperCase();
        if (registro.equals("PRCONC") || registro.equals("CONC"))
            ruolo = (String) (ruoloCodes.elementAt(ruoloCombo.getSelectedIndex()));
        resetPending = true;
        codes.clear();
        names.clear();
        namespaces.clear();
        rootNames.clear();
        fileNames.clear();
        for (i = 0; i < ((ArrayList) (attoTable.get(0))).size(); i++) {
            String attoRegistro, attoRuolo, attoGrado, prefix = "";
            boolean visibile, okRuolo = true, okRegistro, okGrado = true;
            visibile = true;
            attoRegistro = ((String) (((ArrayList) (attoTable.get(0))).get(i))).
                toUpperCase();
            attoRuolo = ((String) (((ArrayList) (attoTable.get(1))).get(i))).
                toUpperCase();
            attoGrado = ((String) (((ArrayList) (attoTable.get(2))).get(i))).
                toUpperCase();
            String acr = (String) ( (ArrayList) (attoTable.get(4))).get(i);
            // Acts coded "-" are shown only when all acts are shown, and then with a "(*) "
            // prefix.
            if (acr.equals("-")) {
                if (CourtFilingUtils.showAllActs) {
                    prefix = "(*) ";
                    visibile = true;
                }
                else
                    visibile = false;
            }
            okRegistro = attoRegistro.equals(registro);
            // A role of "-" matches any role; a one-character act role is compared with the first
            // character of the key, and longer ones with the full key. For example, key "ABC"
            // matches act roles "A" and "ABC" but not "ABD".
            if (!attoRuolo.equals("-")) {
                if (attoRuolo.length() == 1)
                    okRuolo = attoRuolo.equals(ruolo.substring(0, 1));
                else
                    okRuolo = attoRuolo.equals(ruolo);
            }
            if (!attoGrado.equals("-"))
                okGrado = attoGrado.equals(grado);
            if (visibile && okRegistro && okRuolo && okGrado) {
                String ns = (String) (((ArrayList) (attoTable.get(3))).get(i));
                String rn = (String) (((ArrayList) (attoTable.get(5))).get(i));
                codes.add(acr);
                // The label is prefix + column 3 + " - " + column 5; a column 3 of "-" or blank
                // adds nothing, and surrounding spaces are trimmed.
                if (ns != null && ns.trim().length() > 0) {
                    if (ns.equals("-"))
                        ns = "";
                    else
                        ns = ns.trim() + " - ";
                }
                if (rn != null)
                    rn = rn.trim();
                names.add(prefix + ns + rn);
                String str = (String) (((ArrayList) (attoTable.get(6))).get(i));
                // The "{namespace}:root" string is split at "}:" and the leading brace dropped;
                // for example "{urn:x}:Root" gives namespace "urn:x" and root "Root". A value
                // without "}:" would make sa[1] throw.
                String[] sa = str.split("}\\:");
                ns = sa[0];
                if (ns.startsWith("{"))
                    ns = ns.substring(1, ns.length());
                rn = sa[1];
                namespaces.add(ns);
                rootNames.add(rn);
                String fileName = (String) (((ArrayList) (attoTable.get(7))).get(i));
                fileNames.add(fileName);
            }
        }
    }

    /**
     * Checks the envelope fields and shows a message, moving focus, at the first problem. A sender
     * code is always required. The remaining checks apply only in standalone mode: a naming mode
     * must be chosen, free naming needs a folder name, and the envelope id must be non-blank. The
     * resulting folder must not exist yet, so a new deposit never reuses the folder of an earlier
     * one.
     */
    private boolean validateBusta() {
        if (codFiscSenderCombo.getDisplayValue() == null ||
            codFiscSenderCombo.getDisplayValue().length() <= 0) {
            CourtFilingUtils.showMessage(
                "Il codice fiscale del mittente e' un campo obbligatorio",
                JOptionPane.ERROR_MESSAGE);
            codFiscSenderCombo.requestFocus();
            return false;
        }
        if (CourtFilingUtils.connectionMode != EditMode.evoslNone)
            return true;
        if (CourtFilingUtils.namingMode == FolderNaming.tdNone) {
            CourtFilingUtils.showMessage(
                "Specificare in che modo impostare il nome della cartella",
                JOptionPane.ERROR_MESSAGE);
            cartellaCombo.requestFocus();
            return false;
        }
        if (CourtFilingUtils.namingMode == FolderNaming.tdLibera &&
            (cartellaCombo.getDisplayValue() == null ||
             cartellaCombo.getDisplayValue().trim().length() == 0)) {
            CourtFilingUtils.showMessage(
                "Specificare un nome di cartella", JOptionPane.ERROR_MESSAGE);
            cartellaCombo.requestFocus();
            return false;
        }
        if (idBustaField.getText() == null ||
            idBustaField.getText().trim().length() <= 0) {
            CourtFilingUtils.showMessage(
                "L'identificativo della busta e' un campo obbligatorio", JOptionPane.ERROR_MESSAGE);
            idBustaField.requestFocus();
            return false;
        }
        String stmp = codFiscSenderCombo.getDisplayValue();
        String[] skey = new String[1];
        skey[0] = idBustaField.getText().trim();
        stmp = CourtFilingUtils.buildActFolderPath(stmp, skey,
            CourtFilingUtils.namingMode, cartellaCombo.getDisplayValue());
        File f = new File(stmp);
        if (f.exists()) {
            CourtFilingUtils.showMessage("Il percorso della busta '" + stmp +
                           "' è già stato utilizzato:\r\n" +
                           "utilizzare eventualmente 'Apri' per aprire una busta fatta in precedenza",
                           JOptionPane.ERROR_MESSAGE);
            idBustaField.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Checks the selection and sets the shared deposit state, then resolves the act's XSD file and
     * its target namespace. Results go into the first element of each out-array. Problems the user
     * can correct show a message and return false, as does an XSD parse error. A missing XSD or a
     * namespace mismatch is thrown unchecked through sneakyThrow.
     */
    public final boolean prepareDeposit(String[] xsdPath,
                                        String[] namespace,
                                        String[] rootName,
                                        boolean[] resetAll) {
        try {
            if (attoNames.isEmpty()) {
                CourtFilingUtils.showMessage("Nessun atto disponibile al momento per il registro, ruolo e grado selezionati",
                               JOptionPane.ERROR_MESSAGE);
                return false;
            }
            int i = attiList.getSelectedIndex();
            if (i < 0)
                return false;
            // In standalone mode a new deposit, whose envelope field is still enabled, gets its
            // output folder from sender, id and naming mode. An opened deposit, whose field onApri
            // disabled, keeps the folder already set.
            if (CourtFilingUtils.connectionMode == EditMode.evoslNone) {
                if (idBustaField.isEnabled()) {
                    if (!validateBusta())
                        return false;
                    CourtFilingUtils.senderFiscalCode =
                        codFiscSenderCombo.getDisplayValue();
                    String[] skey = new String[1];
                    skey[0] = idBustaField.getText().trim();
                    CourtFilingUtils.outputFolder = CourtFilingUtils.
                        buildActFolderPath(CourtFilingUtils.senderFiscalCode, skey,
                             CourtFilingUtils.namingMode,
                             cartellaCombo.getDisplayValue()) + File.separatorChar;
                    CourtFilingUtils.envelopeId = skey[0];
                }
            }
            else {
                if (CourtFilingUtils.connectionMode == EditMode.evoslInserimento) {
                    if (!validateBusta()) {
                        // An empty sender combo in insert mode means no lawyer is registered yet,
                        // so a warning explaining how to add lawyers follows the validation
                        // message.
                        if (codFiscSenderCombo.getItemCount() <= 0)
                            CourtFilingUtils.showMessage("Per proseguire è necessario prima inserire gli avvocati\r\n" +
                                           "negli archivi di Acme Desk, dal menu Tabelle - Avvocati ed Operatori,\r\n" +
                                           "impostando a ciascuno di essi almeno il cognome, nome e codice fiscale",
                                           JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                    CourtFilingUtils.senderFiscalCode =
                        codFiscSenderCombo.getDisplayValue();
                }
                // Outside standalone mode the output folder is the shared work directory and there
                // is no envelope id.
                CourtFilingUtils.outputFolder = SLpctToSL.workDir;
                CourtFilingUtils.envelopeId = "";
            }
            String ns = attoNamespaces.elementAt(i).toString();
            String rn = attoRootNames.elementAt(i).toString();
            String fn = attoFileNames.elementAt(i).toString();
            // Choosing another act type than the current one forces a reset, even if the act list
            // was not rebuilt.
            if (!resetPending) {
                if (CourtFilingUtils.currentTypeCode != null &&
                    CourtFilingUtils.currentTypeCode.length() > 0 &&
                    !CourtFilingUtils.currentTypeCode.equals(attoCodes.
                    elementAt(i).toString()))
                    resetPending = true;
            }
            CourtFilingUtils.currentTypeCode = attoCodes.elementAt(i).
                toString();
            CourtFilingUtils.currentActName = attoNames.elementAt(i).toString();
            if (ruoloCombo.getSelectedItem() == null)
                return false;
            CourtFilingUtils.ruoloCode =
                            (String)ruoloCodes.elementAt(ruoloCombo.getSelectedIndex());
            if (oggettoCombo.getSelectedItem() == null)
                return false;
            CourtFilingUtils.oggettoCode =
                (String)oggettoCodes.elementAt(oggettoCombo.
                                                     getSelectedIndex());
            CourtFilingUtils.rito = "";
            String reg = CourtFilingUtils.activeRegistryTypes[registroCombo.
                getSelectedIndex()][0];
            // The procedure description is set only for PRCONC and CONC, from the role code;
            // otherwise it stays empty.
            if (reg.equals("PRCONC") || reg.equals("CONC"))
                CourtFilingUtils.rito =
                    CourtFilingUtils.procedureTypeDescription(
                        CourtFilingUtils.ruoloCode);
            CourtFilingUtils.sectionKey =
                CourtFilingUtils.sectionKeyFromId(
                    CourtFilingUtils.ruoloCode);
            if (gradoCombo.isVisible()) {
                CourtFilingUtils.grado =
                    gradoCombo.getSelectedItem().toString().
                    toUpperCase();
            }
            else
                CourtFilingUtils.grado = "";
            // Introductive acts require both the part type and the act type; an index of -1 stops
            // with a message.
            if (CourtFilingUtils.isIntroductiveAct(ns)) {
                switch (tipoParteCombo.getSelectedIndex()) {
                case 0:
                    CourtFilingUtils.tipoParte = "A";
                    break;
                case 1:
                    CourtFilingUtils.tipoParte = "C";
                    break;
                default:
                    CourtFilingUtils.showMessage("E' necessario specificare un tipo parte (Attore / Convenuto)",
                                   JOptionPane.ERROR_MESSAGE);
                    tipoParteCombo.requestFocus();
                    return false;
                }
                switch (tipoAttoCombo.getSelectedIndex()) {
                case 0:
                    CourtFilingUtils.tipoAtto = "R";
                    break;
                case 1:
                    CourtFilingUtils.tipoAtto = "C";
                    break;
                case 2:
                    CourtFilingUtils.tipoAtto = "A";
                    break;
                default:
                    CourtFilingUtils.showMessage("E' necessario specificare un tipo di atto (Ricorso / Citazione / Altro)",
                                   JOptionPane.ERROR_MESSAGE);
                    tipoAttoCombo.requestFocus();
                    return false;
                }
            } else {
                // For other acts, attachments of type taNIR are removed. j advances only when
                // nothing is removed, so adjacent entries are not skipped: [NIR, NIR, plain] loses
                // both NIR entries and keeps the plain one.
                int j = 0;
                while (j < CourtFilingUtils.attachments.size()) {
                    AttachmentInfo ai =
                        (AttachmentInfo)CourtFilingUtils.attachments.elementAt(j);
                    if (ai.type == AttachType.taNIR)
                        CourtFilingUtils.attachments.remove(j);
                    else
                        j++;
                }
            }
            // The sender and naming mode are saved to the global configuration so the next new
            // deposit starts from them.
            String configFilePath = CourtFilingUtils.getConfigPath();
            Properties config = CourtFilingUtils.loadProperties(configFilePath);
            config.setProperty("last-codfisc-sender", CourtFilingUtils.senderFiscalCode);
            config.setProperty("last-tipo-des-cartella", CourtFilingUtils.namingMode.toString());
            config.remove("VersioneES");
            CourtFilingUtils.storeProperties(configFilePath, config);
            String xsdFile = attiDirectory + fn + ".xsd";
            if (!CourtFilingUtils.fileExists(xsdFile))
                throw new Exception("Impossibile trovare il file\r\n" +
                                    '\'' + xsdFile + "':\r\n" +
                                    "impossibile continuare.");
            String targetNs = "";
            // Parses the act schema with XSOM and finds the main document by system id, built as
            // "file:" plus the path with forward slashes and a leading slash; for example
            // "C:\x\A.xsd" gives "file:/C:/x/A.xsd". Its target namespace is used, and a
            // referenced document ending in "/tipi-atti.xsd" replaces the default acts namespace.
            XSOMParser sp = new XSOMParser();
            sp.setErrorHandler(new PrintingErrorHandler(System.out));
            sp.setAnnotationParser(new DomAnnotationParserFactory());
            CourtFilingUtils.actsNamespace =
                "http://schemi.processotelematico.giustizia.it/tipi/atti";
            try {
                sp.parse(new File(xsdFile));
                String s1 = xsdFile.replace('\\', '/');
                if (!s1.startsWith("/"))
                    s1 = "/" + s1;
                s1 = "file:" + s1;
                Set docs = sp.getDocuments();
                for (Iterator iter = docs.iterator(); iter.hasNext(); ) {
                    SchemaDocument doc1 = (SchemaDocument)iter.next();
                    String systemId = doc1.getSystemId();
                    if (systemId.equals(s1)) {
                        targetNs = doc1.getTargetNamespace();
                        Set docs1 = doc1.getReferencedDocuments();
                        for (Iterator iter1 = docs1.iterator();
                             iter1.hasNext(); ) {
                            SchemaDocument doc2 = (SchemaDocument)iter1.
                                                    next();
                            systemId = doc2.getSystemId();
                            if (systemId.endsWith("/tipi-atti.xsd")) {
                                CourtFilingUtils.actsNamespace = doc2.
                                    getTargetNamespace();
                                break;
                            }
                        }
                        break;
                    }
                }
            } catch (Throwable ex) {
                CourtFilingUtils.showError(ex);
                return false;
            }
            // The schema's namespace must equal the one listed for the act, except that two
            // specific schema versions accept two fixed namespace pairs as equivalent.
            if (!targetNs.equals(ns)) {
                boolean okNs = false;
                if (CourtFilingUtils.currentSchemaVersion.equals("Schema20090710") ||
                    CourtFilingUtils.currentSchemaVersion.equals("Schema20130906"))
                {
                    okNs = targetNs.equals("http://schemi.processotelematico.giustizia.it/atti/Introduttivi") &&
                           ns.equals("http://schemi.processotelematico.giustizia.it/sicid/introduttivi/v1");
                    if (!okNs)
                        okNs = targetNs.equals("http://schemi.processotelematico.giustizia.it/siecic/concorsuali/curatore/v1") &&
                           ns.equals("http://schemi.processotelematico.giustizia.it/siecic/concorsuali/curatore/v2");
                }
                if (!okNs)
                    throw new Exception("Impossibile trovare il namespace\r\n" +
                                    '\'' + ns + "':\r\n" +
                                    "impossibile continuare.");
            }
            xsdPath[0] = xsdFile;
            namespace[0] = targetNs;
            rootName[0] = rn;
            // resetAll reports the pending reset and clears it, so a second call for the same act
            // reports false.
            resetAll[0] = resetPending;
            resetPending = false;
            // Flags are derived by searching the lower-cased target namespace for substrings.
            if (targetNs != null && targetNs.toLowerCase().contains("siecic"))
                CourtFilingUtils.siecicAct = true;
            else
                CourtFilingUtils.siecicAct = false;
            if (targetNs != null && targetNs.toLowerCase().contains("introduttivi"))
                CourtFilingUtils.introductiveAct = true;
            else
                CourtFilingUtils.introductiveAct = false;
            CourtFilingUtils.lawyerSectionEnabled = false;
            // The movable-goods table is reloaded only for execution or insolvency namespaces;
            // other acts leave the previous table contents in place.
            if (targetNs != null && targetNs.toLowerCase().contains("siecic/esecuzioni"))
                CourtFilingUtils.readTableResource("BeniMobiliEsec.tbl",
                    new String[] {"CODICE", "DESCRIZIONE"},
                    CourtFilingUtils.beniMobiliTable);
            else if (targetNs != null && targetNs.toLowerCase().contains("siecic/concorsuali"))
                CourtFilingUtils.readTableResource("BeniMobiliConc.tbl",
                    new String[] {"CODICE", "DESCRIZIONE"},
                    CourtFilingUtils.beniMobiliTable);
            return true;
        }
        catch (Throwable ex) {
            // The return type lets this throw statement pass the compiler's flow checks while the
            // original exception, checked or not, propagates unchanged.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Opens the subject search with the current role and subject, using role "4" for PRCONC and
     * CONC to match the prefix loadOggetti uses for them. A chosen subject is selected only if it
     * is in oggettoCodes; otherwise the combo stays as it was. Focus returns to the linked combo
     * even after an error.
     */
    static void onOggettoButton(FilingPanel panel, ActionEvent event) {
        SmallButton source = (SmallButton) event.getSource();
        if (source.linkedComponent != null &&
            source.linkedComponent instanceof ComboBoxField) {
            String ruolo = "";
            String oggetto = "";
            if (panel.ruoloCombo.getSelectedItem() != null)
                ruolo = (String) panel.ruoloCodes.elementAt(panel.ruoloCombo.getSelectedIndex());
            if (panel.oggettoCombo.getSelectedItem() != null)
                oggetto = (String) panel.oggettoCodes.elementAt(panel.oggettoCombo.getSelectedIndex());
            String reg = CourtFilingUtils.activeRegistryTypes[panel.registroCombo.
                getSelectedIndex()][0];
            if (reg.equals("PRCONC") || reg.equals("CONC"))
                ruolo = "4";
            boolean selected = false;
            try {
                OggettoSearchDialog dialog =
                    new OggettoSearchDialog(ruolo, oggetto, ruolo, panel.prconcCode);
                if (dialog.showDialog()) {
                    selected = true;
                    oggetto = dialog.selectedOggetto;
                }
                dialog.dispose();
                if (selected) {
                    for (int i = 0; i < panel.oggettoCodes.size(); i++) {
                        if (panel.oggettoCodes.elementAt(i).equals(oggetto)) {
                            panel.oggettoCombo.setSelectedIndex(i);
                            break;
                        }
                    }
                }
            }
            catch (Throwable ex) {
                CourtFilingUtils.showError(ex);
            }
            ((ComboBoxField) source.linkedComponent).requestFocus();
        }
    }

    /**
     * Works only for an opened deposit, with its envelope field disabled, and only when no reset
     * is already pending; it then forces resetAll on the next prepareDeposit.
     */
    static void onReloadAtto(FilingPanel panel, ActionEvent event) {
        if (!panel.idBustaField.isEnabled() && !panel.resetPending) {
            panel.resetPending = true;
            CourtFilingUtils.showMessage("Reload effettuato!",
                                         JOptionPane.INFORMATION_MESSAGE);
        }
    }

    static void onNuovo(FilingPanel panel, ActionEvent event) {
        panel.resetForm();
    }

    /**
     * Opens a deposit from its DatiAtto.xml, reading the folder layout
     * sender/folder/envelope/DatiAtto.xml. For example ".../CF1/Pratica/Busta1/DatiAtto.xml" gives
     * output folder ".../Busta1/", envelope "Busta1", folder "Pratica" and sender "CF1". Unsaved
     * data is discarded only after confirmation.
     */
    static void onApri(FilingPanel panel, ActionEvent event) {
        FilteredFileChooser chooser =
            new FilteredFileChooser(new String[] {"DatiAtto.xml"}, "DatiAtto.xml");
        chooser.setCurrentDirectory(new File(CourtFilingUtils.appRoot));
        if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
            Container p = panel.getParent();
            if (!panel.resetPending && p != null && p instanceof ActPanel &&
                !((ActPanel)p).isDataEmpty()) {
                if (CourtFilingUtils.askConfirmDefault(panel,
                        "ATTENZIONE\r\n" +
                        "Proseguendo si perderanno le eventuali modifiche all'atto corrente.\r\n" +
                        "Proseguire comunque?", JOptionPane.YES_NO_OPTION) !=
                    JOptionPane.YES_OPTION)
                    return;
                ((ActPanel)p).clearData();
            }
            File parentFile = chooser.getSelectedFile().getParentFile();
            CourtFilingUtils.outputFolder = parentFile.getAbsolutePath() + File.separatorChar;
            CourtFilingUtils.envelopeId = parentFile.getName();
            CourtFilingUtils.senderFiscalCode = parentFile.getParentFile().getParentFile().getName();
            CourtFilingUtils.mainActPath = "";
            CourtFilingUtils.attachments.clear();
            CourtFilingUtils.lastOfficeCode = "";
            CourtFilingUtils.officeName = "";
            panel.resetPending = true;
            panel.codFiscSenderCombo.setSelectedIndex( -1);
            panel.codFiscSenderCombo.setValue(CourtFilingUtils.senderFiscalCode);
            // A sender code not in the list is appended so the combo can show it.
            if (panel.codFiscSenderCombo.getSelectedIndex() < 0) {
                panel.codFiscSenderCombo.insertItemAt(CourtFilingUtils.senderFiscalCode,
                                                      panel.codFiscSenderCombo.getItemCount());
                panel.codFiscSenderCombo.setValue(CourtFilingUtils.senderFiscalCode);
            }
            // The folder listener is detached so that making the combo editable and setting the
            // folder name does not change the naming mode; resetForm attaches it again.
            panel.cartellaCombo.removeActionListener(panel.cartellaListener);
            panel.cartellaCombo.setEditable(true);
            panel.cartellaCombo.setValue(parentFile.getParentFile().getName());
            panel.idBustaField.setText(CourtFilingUtils.envelopeId);
            // Disabling these fields marks the deposit as opened: prepareDeposit then skips
            // validateBusta and keeps this output folder.
            panel.codFiscSenderCombo.setEnabled(false);
            panel.cartellaCombo.setEnabled(false);
            panel.idBustaField.setEnabled(false);
            panel.getNuovoButton().setVisible(true);
            boolean loaded;
            try {
                // If settings can't be restored, the form is reset instead; resetPending is true
                // here, so no confirmation is asked.
                loaded = panel.loadSettings();
            }
            catch (IOException ex) {
                loaded = false;
                CourtFilingUtils.showError(ex);
            }
            if (loaded) {
                // An envelope that already has Atto.enc is opened read-only.
                panel.setFieldsEnabled(false);
                Container p1 = panel.getParent();
                if (p1 != null && p1 instanceof ActPanel) {
                    if (CourtFilingUtils.fileExists(CourtFilingUtils.outputFolder + "Atto.enc"))
                        ((ActPanel)p1).isReadOnly = true;
                    else
                        ((ActPanel)p1).isReadOnly = false;
                    ((ActPanel)p1).firstTime = true;
                }
            }
            else
                panel.resetForm();
        }
        // Only a request: the JVM may run a collection or ignore it.
        System.gc();
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so checked exceptions pass through although the
        // caller declares none; the declared return value is never produced.
        throw (T) thrown;
    }

}
