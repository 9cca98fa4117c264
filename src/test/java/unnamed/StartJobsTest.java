/*
 * Drives the application from its own entry point, ESFormAvvio.main, with user.home set to a
 * temporary folder that setUpHome fills with a settings file and a sender list of one entry. Each
 * test calls start, which disposes the frames left by an earlier start, queues a background answer
 * for the certificate prompt, runs main and returns the showing MainFrame. find and text walk the
 * component tree, click queues doClick on the event thread, and await and waitFor poll for about
 * 20 s. answer starts a daemon thread that records a message box in the shared messages list and
 * presses one of its buttons. Tests that change settings call writeSettings again at their end.
 * The exit test runs this class's main in a child JVM, because closing the application ends the
 * process.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.mail.MailPart;
import app.ui.ComboBoxField;

/** The jobs of the main window, each from ESFormAvvio.main as the start command runs it (user.home in a temp folder). */
public class StartJobsTest {

    /**
     * Fiscal code of the professional the Professionisti test adds. The dialog accepts it without
     * the invalid-code prompt, which the variant ending in X, typed first, does raise.
     */
    static final String CF = "RSSMRA80A01H501U";
    /**
     * Fiscal code of the only sender in Avvocati.xml. chooseAct picks it in the sender combo, and
     * the deposit folder is created under a folder with this name.
     */
    static final String SENDER = "VRDNNA70A41F205X";
    /**
     * Texts of the message boxes that answer threads have pressed. It is copy-on-write because
     * daemon threads add to it while the test thread reads it. Only the first test clears it.
     */
    static final List<String> messages = new CopyOnWriteArrayList<>();
    static File home;
    /**
     * Read when the class loads, before any start runs, so removeCerts deletes the certs folder
     * only when it was absent at that point.
     */
    static boolean certsExisted = new File("certs").exists();

    @BeforeClass
    public static void setUpHome() throws Exception {
        home = Files.createTempDirectory("slpct").toFile();
        // Set before any start, so ESFormAvvio.main, run later in this JVM, sees the temporary
        // home.
        System.setProperty("user.home", home.getPath());
        new File(home, "SLpct").mkdir();
        writeSettings();
    }

    // slpct.ini (no update check today, the act XSDs' folder) and Avvocati.xml with one sender
    static void writeSettings() throws Exception {
        Properties ini = new Properties();
        ini.setProperty("last-checkupdate", MailPart.todayCompact());
        ini.setProperty("xsd-base-path", new File("Schema20131120").getAbsolutePath());
        // Points appRoot at the temporary home's SLpct folder before getConfigPath and
        // storeProperties are called.
        CourtFilingUtils.appRoot = home + "/SLpct/";
        CourtFilingUtils.storeProperties(CourtFilingUtils.getConfigPath(), ini);
        // The file is overwritten on each call, so calling writeSettings at the end of a test
        // undoes the Professionisti test's changes: the added CF and the deleted SENDER.
        Files.writeString(new File(home, "SLpct/Avvocati.xml").toPath(), "<Avvocati><Avvocato mittente=\"true\"><Cognome>Verdi</Cognome>"
            + "<Nome>Anna</Nome><CodiceFiscale>" + SENDER + "</CodiceFiscale></Avvocato></Avvocati>");
    }

    @AfterClass
    public static void removeCerts() {
        if (!certsExisted) {
            new File("certs").delete();
        }
    }

    // ESFormAvvio.main, answering "No" to the certificate install; returns the main window
    static MainFrame start() throws Exception {
        // Disposed frames no longer show, so the loop below can only return the main window that
        // this call opens.
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
        CourtFilingUtils.downloadBaseUrl = "http://127.0.0.1:9/";
        // Started before main: the prompt is shown from main's own thread, so main returns only
        // after the answer thread has pressed No.
        answer("Nessun certificato presente", "No");
        ESFormAvvio.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            // Returns the first showing MainFrame. If none is showing, the AssertionError below
            // ends the test.
            if (f instanceof MainFrame && f.isShowing()) {
                return (MainFrame) f;
            }
        }
        throw new AssertionError("no main window");
    }

    /**
     * Polls every 100 ms, at most 200 times, about 20 s in all. It then asserts once more, so a
     * condition that turns true after the last sleep still passes, and a timeout fails with an
     * AssertionError instead of returning.
     */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(cond.getAsBoolean());
    }

    static boolean has(File f, String s) {
        try {
            // A missing or unreadable file counts as not containing s, so waitFor keeps polling
            // while the file is absent or being written.
            return Files.readString(f.toPath()).contains(s);
        }
        catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * Joins the text of every JLabel below c, depth first, one per line. The JLabel branch is
     * tested first, so a label's own children are not visited. answer matches message boxes by
     * this text.
     */
    static String text(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel) {
                sb.append(((JLabel) k).getText()).append('\n');
            }
            else if (k instanceof Container) {
                sb.append(text((Container) k));
            }
        }
        return sb.toString();
    }

    /**
     * Depth-first search. A component matches if it has the given type and its name equals
     * nameOrText, or, for a button, its label equals it. A null nameOrText matches the first
     * component of the type. A match is returned before its children are searched, showing or not,
     * and the method returns null when nothing matches.
     */
    static <T extends Component> T find(Container c, Class<T> type, String nameOrText) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (nameOrText == null || nameOrText.equals(k.getName())
                || (k instanceof AbstractButton && nameOrText.equals(((AbstractButton) k).getText())))) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T t = find((Container) k, type, nameOrText);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    // the showing dialog with this title (JOptionPanes are titled "SL pct")
    static Dialog await(String title) throws InterruptedException {
        // A one-element array lets the lambda pass the matched dialog out, because a lambda cannot
        // assign a local variable.
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                    found[0] = (Dialog) w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static void click(Container c, String button) {
        AbstractButton b = find(c, AbstractButton.class, button);
        assertNotNull(button, b);
        // invokeLater rather than invokeAndWait. A click that opens a modal dialog does not return
        // until that dialog closes, so waiting here would keep the caller from ever reaching
        // await.
        SwingUtilities.invokeLater(b::doClick);
    }

    static void type(Container c, String name, String value) throws Exception {
        // A name that matches no text component throws a NullPointerException on the event thread,
        // and invokeAndWait reports it as an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> find(c, JTextComponent.class, name).setText(value));
    }

    // in the background: waits for the message box that says msgPart, records it and presses the button, on the
    // pass after the one that first sees it (see CreateEnvelopeFrameTest.drive: ESFormAvvio.main shows it off the EDT)
    static Thread answer(String msgPart, String button) {
        Thread t = new Thread(() -> {
            try {
                Window seen = null;
                for (int i = 0; i < 300; i++) {
                    for (Window w : Window.getWindows()) {
                        // A dialog matches when the joined text of its labels contains msgPart.
                        // The buttons are not part of that text.
                        if (w instanceof Dialog && w.isShowing() && text((Container) w).contains(msgPart)) {
                            // On the first sighting the dialog is only remembered, and the pass
                            // sleeps. It is pressed on a later pass, so at least 100 ms go by
                            // between seeing the dialog and clicking it.
                            if (w != seen) {
                                seen = w;
                                break;
                            }
                            messages.add(text((Container) w));
                            click((Container) w, button);
                            return;
                        }
                    }
                    // 300 passes of 100 ms. After about 30 s the thread ends without pressing
                    // anything, and a join that times out does not report this.
                    Thread.sleep(100);
                }
            }
            catch (InterruptedException e) {
            }
        });
        // Daemon, so a thread still waiting for a box that never appears does not keep the JVM
        // alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    // the message box shown by a click: recorded and closed with OK
    static String message() throws Exception {
        Dialog d = await("SL pct");
        String msg = text(d);
        click(d, "OK");
        // Waits for the box to close, so the next await or find cannot pick up this same dialog.
        waitFor(() -> !d.isShowing());
        return msg;
    }

    static FilingPanel editor(MainFrame f) {
        return (FilingPanel) f.getMainContentPane().editorPanel;
    }

    // sender, envelope id, registro CC, ruolo 1, oggetto 101002 through the search dialog, grado PRIMO, act AttoGenerico
    static void chooseAct(MainFrame f, String id) throws Exception {
        FilingPanel p = editor(f);
        SwingUtilities.invokeAndWait(() -> {
            p.codFiscSenderCombo.setValue(SENDER);
            p.idBustaField.setText(id);
            p.registroCombo.setSelectedIndex(0);
            p.ruoloCombo.setSelectedIndex(1);
        });
        // ruoloCodes runs parallel to the combo: the entry at the selected index 1 must be the
        // code "1".
        assertEquals("1", p.ruoloCodes.elementAt(p.ruoloCombo.getSelectedIndex()));
        click(p, "btOggetto");
        Dialog d = await("Ricerca oggetto");
        JTree tree = find(d, JTree.class, null);
        SwingUtilities.invokeAndWait(() -> {
            // The root's first child is the ruolo, whose first child is the materia; that
            // materia's second child is the oggetto chosen. The path is built from these model
            // nodes so that the selection matches the tree.
            RoleNode ruolo = (RoleNode) tree.getModel().getChild(tree.getModel().getRoot(), 0);
            RoleNode materia = ruolo.getChild(0);
            tree.setSelectionPath(new TreePath(new Object[] {tree.getModel().getRoot(), ruolo, materia, materia.getChild(1)}));
        });
        click(d, "Conferma");
        // Conferma was only queued, so this waits for the chosen oggetto to appear in the combo.
        waitFor(() -> "101002 - Locazione".equals(p.oggettoCombo.getSelectedItem()));
        JList atti = find(p, JList.class, null);
        // This oggetto offers exactly two acts. Index 1, after the citazione, is selected.
        assertEquals(2, atti.getModel().getSize());
        assertEquals("Atto di citazione - (AttoCitazione)", atti.getModel().getElementAt(0));
        SwingUtilities.invokeAndWait(() -> atti.setSelectedIndex(1));
    }

    @Test
    public void startOpensMainWindowAndOffersCertificates() throws Exception {
        // Cleared so that get(0) below is the certificate prompt answered during this start.
        messages.clear();
        MainFrame f = start();
        assertEquals("File", f.getJMenuBar().getMenu(0).getText());
        assertEquals("?", f.getJMenuBar().getMenu(1).getText());
        assertTrue(editor(f).isShowing());
        assertEquals("GENERALE DEGLI AFFARI CIVILI CONTENZIOSI", editor(f).ruoloCombo.getItemAt(1));
        assertTrue(new File(home, "SLpct").isDirectory());
        assertTrue(messages.get(0).contains("installazione dei certificati"));
    }

    @Test
    public void professionistiAddEditDeleteAndSenderList() throws Exception {
        MainFrame f = start();
        SwingUtilities.invokeLater(f::openProfessionals);
        Dialog list = await("Professionisti");
        AvvocatiTable table = find(list, AvvocatiTable.class, null);
        assertEquals("Cognome", table.getTable().getColumnName(1));
        // The single row is the sender written by writeSettings.
        assertEquals(1, table.getRowCount());
        click(list, "Nuovo");
        Dialog d = await("Professionisti: inserimento");
        click(d, "Conferma");
        // With the form empty, Conferma gives the required-surname message. message() closes it.
        assertTrue(message().contains("Il cognome e' un campo obbligatorio"));
        type(d, "edCognome", "Rossi");
        type(d, "edNome", "Mario");
        type(d, "edCodFisc", "RSSMRA80A01H501X");
        find(d, AbstractButton.class, "edMittente").setSelected(true);
        // This code is rejected as invalid. Answering No to the proceed prompt keeps the form
        // open, which isShowing checks after the join.
        Thread refuse = answer("Codice fiscale non valido", "No");
        click(d, "Conferma");
        refuse.join(20000);
        assertTrue(d.isShowing());
        type(d, "edCodFisc", CF);
        click(d, "Conferma");
        File xml = new File(home, "SLpct/Avvocati.xml");
        waitFor(() -> has(xml, CF));

        SwingUtilities.invokeAndWait(() -> table.selectRow(1)); // after the list's own selection of the new row
        click(list, "Varia");
        Dialog e = await("Professionisti: modifica");
        type(e, "edNome", "Marco");
        click(e, "Conferma");
        waitFor(() -> has(xml, "Marco"));

        SwingUtilities.invokeAndWait(() -> table.selectRow(0)); // after editRow selects the edited row again
        Thread yes = answer("Confermare eliminazione", "S\u00ec");
        click(list, "Elimina");
        yes.join(20000);
        // After the deletion only the new row is left and SENDER is gone from the file. One
        // condition waits for both, because the table and the file change at different times.
        waitFor(() -> table.getRowCount() == 1 && !has(xml, SENDER));
        click(list, "Esci");
        waitFor(() -> !list.isShowing());
        FilingPanel p = editor(f);
        boolean listed = false;
        // Once the list is closed, the new professional, ticked as edMittente, must be offered in
        // the sender combo.
        for (int i = 0; i < p.codFiscSenderCombo.getItemCount(); i++) {
            listed |= CF.equals(p.codFiscSenderCombo.getItemAt(i));
        }
        assertTrue(listed);
        writeSettings();
    }

    @Test
    public void impostazioniSavedAndReadBackAtNextStart() throws Exception {
        start();
        SwingUtilities.invokeLater(MainFrame::openSettings);
        Dialog d = await("Impostazioni");
        // Ticking the proxy box enables the host field. The click is queued, hence the wait.
        click(d, "edProxyEnabled");
        waitFor(() -> find(d, JTextComponent.class, "edProxyHost").isEnabled());
        type(d, "edProxyHost", "proxy.example");
        // 70000 is above the largest TCP port, 65535, so Conferma shows the "Porta proxy" message
        // and the dialog stays open.
        type(d, "edProxyPort", "70000");
        click(d, "Conferma");
        assertTrue(message().contains("Porta proxy"));
        type(d, "edProxyPort", "3128");
        click(d, "edUseDesktopAPI");
        click(d, "Conferma");
        waitFor(() -> !d.isShowing());
        Properties ini = CourtFilingUtils.loadProperties(CourtFilingUtils.getConfigPath());
        assertEquals("proxy.example", ini.getProperty("proxy-host"));

        // Sets the in-memory settings to other values, so the next start can only give the
        // asserted values by reading them back from slpct.ini.
        CourtFilingUtils.proxyEnabled = false;
        CourtFilingUtils.proxyHost = "";
        CourtFilingUtils.proxyPort = 8080;
        CourtFilingUtils.useDesktopOpen = false;
        start();
        assertTrue(CourtFilingUtils.proxyEnabled && CourtFilingUtils.useDesktopOpen);
        assertEquals("proxy.example", CourtFilingUtils.proxyHost);
        assertEquals(3128, CourtFilingUtils.proxyPort);
        // Restores slpct.ini and the two flags this test turned on, so later starts begin from the
        // same settings.
        writeSettings();
        CourtFilingUtils.proxyEnabled = false;
        CourtFilingUtils.useDesktopOpen = false;
    }

    @Test
    public void avantiChecksAndStartsWizardThenNuovoAndApri() throws Exception {
        MainFrame f = start();
        FilingPanel p = editor(f);
        ActPanel ap = f.getMainContentPane();
        // With an empty envelope id, Avanti must refuse and show the required-id message.
        chooseAct(f, "");
        click(f, "Avanti");
        assertTrue(message().contains("L'identificativo della busta e' un campo obbligatorio"));
        // The id is still empty, yet the sender message comes, so the sender is checked before the
        // envelope id.
        SwingUtilities.invokeAndWait(() -> p.codFiscSenderCombo.setSelectedIndex(-1));
        click(f, "Avanti");
        assertTrue(message().contains("Il codice fiscale del mittente e' un campo obbligatorio"));

        chooseAct(f, "B1");
        // Adds an office to the in-memory list so that the wizard's ufficio combo can take this
        // code below.
        CourtFilingUtils.officeList.add(new OfficeEntry("0480170099", "Tribunale di Firenze"));
        click(f, "Avanti");
        // The panel's editing flag drops once Avanti has moved on from the header fields, and it
        // is set again after Indietro.
        waitFor(() -> !ap.editing);
        assertTrue(CourtFilingUtils.outputFolder.startsWith(home + "/SLpct/" + SENDER + "/"));
        assertTrue(CourtFilingUtils.outputFolder.endsWith("B1/"));
        // Kept so that the file chooser can later be pointed at this deposit's DatiAtto.xml.
        String deposit = CourtFilingUtils.outputFolder;
        // the generic act's office, chosen in the wizard (pt:AttoProcedimento/pt:procedimento/@ufficio)
        SwingUtilities.invokeAndWait(() -> find(ap, ComboBoxField.class, "ufficio").setValue("0480170099"));
        SwingUtilities.invokeLater(() -> ap.saveAct(false));
        waitFor(() -> new File(deposit, "DatiAtto.xml").exists());

        click(f, "Indietro");
        waitFor(() -> ap.editing);
        // Nuovo asks for confirmation before it discards the current act, so the answer thread is
        // started before the click.
        Thread yes = answer("Proseguendo si perderanno", "S\u00ec");
        click(p, "Nuovo");
        yes.join(20000);
        waitFor(() -> p.idBustaField.isEnabled() && p.idBustaField.getText().isEmpty());
        // Resets the ruolo and the last office code, so the assertions after Apri can pass only
        // with values read from the saved deposit.
        SwingUtilities.invokeAndWait(() -> p.ruoloCombo.setSelectedIndex(0));
        CourtFilingUtils.lastOfficeCode = "";

        click(p, "Apri");
        JFileChooser[] found = new JFileChooser[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // The chooser sits inside a dialog, so each showing window is searched. found[0]
                // is overwritten for each window until one holds a chooser.
                found[0] = w.isShowing() ? find((Container) w, JFileChooser.class, null) : null;
                if (found[0] != null) {
                    return true;
                }
            }
            return false;
        });
        JFileChooser chooser = found[0];
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(new File(deposit, "DatiAtto.xml"));
            chooser.approveSelection();
        });
        // Apri disables the id field once a deposit has been loaded.
        waitFor(() -> !p.idBustaField.isEnabled());
        SwingUtilities.invokeAndWait(() -> { }); // Apri reads the deposit's settings in the same event
        assertTrue(p.idBustaField.getText().endsWith("B1"));
        assertEquals("101002 - Locazione", p.oggettoCombo.getSelectedItem());
        assertEquals(1, find(p, JList.class, null).getSelectedIndex());
        // The office chosen in the wizard comes back from DatiAtto.xml.
        assertEquals("0480170099", CourtFilingUtils.lastOfficeCode);
    }

    @Test
    public void aboutOpensAndCloses() throws Exception {
        start();
        SwingUtilities.invokeLater(MainFrame::showAbout);
        Dialog d = await("Informazioni su");
        // The two clicks are queued in order on the event thread: Licenza first, then Chiudi.
        click(d, "Licenza");
        click(d, "Chiudi");
        waitFor(() -> !d.isShowing());
        assertTrue(((AboutDialog) d).confirmed);
    }

    // Esci in a JVM of its own (the program ends with System.exit): asks, saves DatiAtto.xml, exits with 0
    @Test
    public void esciAsksSavesAndExits() throws Exception {
        // Uses the same java binary and classpath as this JVM. user.home is the shared temp
        // folder, so the child reads the files from setUpHome and can leave its marker where this
        // test looks.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + home, StartJobsTest.class.getName()).inheritIO().start();
        // Waits at most 120 s. destroyForcibly then stops a child that is still running before the
        // assertions, and does nothing to one that has already ended.
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended);
        // The child's main ends with System.exit(1) unless closing the application ends the
        // process first, so exit code 0 means the application exited by itself.
        assertEquals(0, p.exitValue());
        assertTrue(new File(home, "esci-saved").exists());
    }

    public static void main(String[] args) throws Exception {
        try {
            // setUpHome does not run in the child, so home is taken from the user.home that the
            // parent passed.
            home = new File(System.getProperty("user.home"));
            MainFrame f = start();
            chooseAct(f, "E1");
            click(f, "Avanti");
            waitFor(() -> !f.getMainContentPane().editing);
            String deposit = CourtFilingUtils.outputFolder;
            Thread save = answer("Salvare i dati del deposito", "S\u00ec");
            // The hook runs when the JVM exits. It leaves the marker only if DatiAtto.xml was
            // saved and exactly two boxes were pressed: the certificate prompt and the save
            // prompt.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (new File(deposit, "DatiAtto.xml").exists() && messages.size() == 2) {
                    new File(home, "esci-saved").mkdir();
                }
            }));
            SwingUtilities.invokeLater(f::closeApplication);
            // If closing does not end the JVM within these waits, the finally block exits with 1,
            // which the parent test rejects.
            save.join(30000);
            Thread.sleep(30000);
        }
        finally {
            System.exit(1);
        }
    }
}
