/*
 * Checks the jobs that fetch office certificates, the office list, the acts table and the update
 * version from a download area served by stubs/download_server.py, reached through the HTTP proxy
 * settings of CourtFilingUtils. The class setup makes this JVM trust only one PEM certificate and
 * starts a default server whose port every test uses as proxy port; tests that need other content
 * build their own area in a temp folder with startServer and point the proxy port at it. answering
 * runs an action on the test thread while a Swing timer records and answers each message box it
 * opens. Every launched process is destroyed after the class.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Office certificates, office list, acts list and update check against the stand-in download server (stubs/). */
public class DownloadAreaTest {

    /**
     * The area shipped with the server scripts: the source of copied files and of the expected
     * bytes.
     */
    static final String AREA = "stubs/area_download/slpct/Area_download/";
    static final List<Process> servers = new ArrayList<>();
    static int port;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Return value of the last action run by answering, read by the update tests.
     */
    Object result;

    static int launch(String root) throws Exception {
        int p;
        // Binding port 0 takes a free port; the socket is closed so the server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            p = s.getLocalPort();
        }
        ProcessBuilder pb = new ProcessBuilder("python3", "stubs/download_server.py", String.valueOf(p));
        // The root folder is passed as a second argument only when given.
        if (root != null) {
            pb.command().add(root);
        }
        servers.add(pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        // Polls up to 100 times, 100 ms apart, so about ten seconds, until a connection succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", p)) {
                return p;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in server not started");
    }

    // a download area in a temp folder: version text, office list and the certificates of the given offices
    int startServer(String version, String... certs) throws Exception {
        // Same layout as the shipped area, under a root folder that is handed to the server.
        File area = tmp.newFolder("root", "slpct", "Area_download");
        new File(area, "RT").mkdir();
        new File(area, "certificati").mkdir();
        // A null version leaves the version file out.
        if (version != null) {
            Files.write(new File(area, "RT/versioneslpct.txt").toPath(), version.getBytes());
        }
        // The office list is always copied but only the named certificates, so a listed
        // certificate can be missing.
        Files.copy(new File(AREA + "uffici.tbl.txt").toPath(), new File(area, "uffici.tbl.txt").toPath());
        for (String c : certs) {
            Files.copy(new File(AREA + "certificati/" + c + ".cer").toPath(), new File(area, "certificati/" + c + ".cer").toPath());
        }
        return launch(tmp.getRoot() + "/root");
    }

    @BeforeClass
    public static void startStandIn() throws Exception {
        // https://updates.example through the stand-in: this JVM trusts only the stand-in's certificate
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // An empty in-memory store holding only the one certificate.
        trust.load(null);
        try (InputStream in = new FileInputStream("stubs/tls/updates.example.pem")) {
            trust.setCertificateEntry("updates.example", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        File store = File.createTempFile("truststore", ".p12");
        store.deleteOnExit();
        try (OutputStream out = new FileOutputStream(store)) {
            trust.store(out, "changeit".toCharArray());
        }
        // JSSE reads these properties when its default context is first made, so they are set
        // before any download.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        port = launch(null);
    }

    @AfterClass
    public static void stopStandIn() {
        servers.forEach(Process::destroy);
    }

    @Before
    public void settings() {
        // Each test starts with the default server as proxy, an empty temp app root, test mode off
        // and an empty static office list.
        CourtFilingUtils.proxyEnabled = true;
        CourtFilingUtils.proxyHost = "127.0.0.1";
        CourtFilingUtils.proxyPort = port;
        CourtFilingUtils.appRoot = tmp.getRoot() + File.separator;
        CourtFilingUtils.sharedFolder = CourtFilingUtils.appRoot;
        CourtFilingUtils.certificatesFolder = CourtFilingUtils.appRoot + "certs";
        CourtFilingUtils.testMode = false;
        CourtFilingUtils.officeList.clear();
    }

    // runs the action; every message box it opens is recorded and answered with 'answer', from the tick after the
    // one that first sees it (the action shows it off the EDT: see CreateEnvelopeFrameTest.drive)
    List<String> answering(String answer, Callable<?> action) throws Exception {
        // Synchronized because the timer adds on the event thread.
        List<String> shown = Collections.synchronizedList(new ArrayList<>());
        Set<Window> seen = new HashSet<>();
        // The timer fires on the event thread every 100 ms; a box is answered only from the tick
        // after the one that first added it, and setting the pane's value to answer ends that
        // dialog.
        Timer timer = new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane && !seen.add(w)) {
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    shown.add(String.valueOf(pane.getMessage()));
                    pane.setValue(answer);
                }
            }
        });
        timer.start();
        try {
            // Run on the test thread, so its dialogs are shown off the event thread and the timer
            // can answer them.
            result = action.call();
        } finally {
            timer.stop();
        }
        return shown;
    }

    static String[] certsFolderFiles() {
        String[] names = new File(CourtFilingUtils.certificatesFolder).list();
        // Sorted so the listings can be compared as arrays.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void installsAllOfficeCertificatesAndLoadsTheirNames() throws Exception {
        // "No" to the first question, so every office in the list is installed.
        List<String> shown = answering("No", () -> {
            CourtFilingUtils.installCertificates();
            return null;
        });
        assertEquals(2, shown.size());
        assertTrue(shown.get(0).startsWith("Scaricare solo gli uffici"));
        assertEquals("3 certificati installati", shown.get(1));
        // Three certificates plus the office list saved as uffici.tbl.
        assertArrayEquals(new String[]{"0480170097.cer", "0480170098.cer", "0480170099.cer", "uffici.tbl"}, certsFolderFiles());
        assertArrayEquals(Files.readAllBytes(new File(AREA + "certificati/0480170097.cer").toPath()),
                Files.readAllBytes(new File(CourtFilingUtils.certificatesFolder, "0480170097.cer").toPath()));
        // the list is there right after the first-start install, and again at the next start
        assertEquals(3, CourtFilingUtils.officeList.size());
        // Cleared and read again from the saved folder, as a later start would.
        CourtFilingUtils.officeList.clear();
        CourtFilingUtils.loadOfficeList();
        assertEquals("Corte d'Appello di Firenze", CourtFilingUtils.officeNameByCode("0480170098"));
        assertEquals("Giudice di Pace di Firenze", CourtFilingUtils.findOfficeByCode("0480170097").getName());
        CourtFilingUtils.lastOfficeCode = "0480170099";
        assertEquals("tribunale.firenze@pec.example", OfficeCatalog.getPecAddress(CourtFilingUtils.lastOfficeCode));
        // An unknown code gives an empty address, not null.
        assertEquals("", OfficeCatalog.getPecAddress("0000000000"));
    }

    @Test
    public void onlyTelematicLeavesTheOtherOfficesOut() throws Exception {
        // "Sì" limits the install to the telematic offices, leaving 0480170097 out.
        List<String> shown = answering("Sì", () -> {
            CourtFilingUtils.installCertificates();
            return null;
        });
        assertEquals("2 certificati installati", shown.get(1));
        assertFalse(new File(CourtFilingUtils.certificatesFolder, "0480170097.cer").exists());
        CourtFilingUtils.loadOfficeList();
        assertEquals(2, CourtFilingUtils.officeList.size());
        // Without a certificate the office name falls back to its code and the lookup gives null,
        // while its PEC address is still found.
        assertEquals("0480170097", CourtFilingUtils.officeNameByCode("0480170097"));
        assertNull(CourtFilingUtils.findOfficeByCode("0480170097"));
        assertEquals("gdp.firenze@pec.example", OfficeCatalog.getPecAddress("0480170097"));
    }

    @Test
    public void failedInstallLeavesTheCertificatesFolderAsItWas() throws Exception {
        // An old certificate with content "old" and a snapshot of the folder before the install.
        new File(CourtFilingUtils.certificatesFolder).mkdirs();
        Files.write(new File(CourtFilingUtils.certificatesFolder, "0480170099.cer").toPath(), "old".getBytes());
        String[] before = certsFolderFiles();
        // a certificate of the list is missing on the server
        CourtFilingUtils.proxyPort = startServer("1.2.1", "0480170099", "0480170097");
        List<String> shown = answering("No", () -> {
            CourtFilingUtils.installCertificates();
            return null;
        });
        // The second box names the missing file, and the folder keeps its old files and content.
        assertTrue(shown.get(1), shown.get(1).contains("certificati/0480170098.cer"));
        assertArrayEquals(before, certsFolderFiles());
        assertEquals("old", new String(Files.readAllBytes(new File(CourtFilingUtils.certificatesFolder, "0480170099.cer").toPath())));
        // no proxy and no internet: the error carries the internet hint
        CourtFilingUtils.proxyEnabled = false;
        shown = answering("No", () -> {
            CourtFilingUtils.installCertificates();
            return null;
        });
        assertTrue(shown.get(1), shown.get(1).contains("Verificare che la connessione internet sia attiva"));
        assertArrayEquals(before, certsFolderFiles());
        // Neither failed install loaded any office.
        assertEquals(0, CourtFilingUtils.officeList.size());
        assertEquals("", OfficeCatalog.getPecAddress("0480170098"));
    }

    @Test
    public void missingActsTableIsDownloadedAndReadFromTheAttachmentsFolder() throws Exception {
        // acts gets one list per field of the table, each holding that field's values.
        ArrayList acts = new ArrayList();
        assertTrue(answering("No", () -> {
            CourtFilingUtils.loadActsTable(acts);
            return null;
        }).isEmpty());
        File saved = new File(CourtFilingUtils.sharedFolder, "attiavvocato.tbl");
        assertArrayEquals(Files.readAllBytes(new File(AREA + "attiavvocato.tbl.txt").toPath()), Files.readAllBytes(saved.toPath()));
        // Eight lists, one per field of a line.
        assertEquals(8, acts.size());
        // rows read from the saved file from then on
        Files.write(saved.toPath(), "CC|-|-|-|XX|Atto locale|{ns}:Root|AttoGenerico\r\n".getBytes("windows-1252"));
        CourtFilingUtils.loadActsTable(acts);
        assertEquals(Collections.singletonList("Atto locale"), acts.get(5));
    }

    @Test
    public void actsTableFailureAtStartIsOnlyLoggedAndTheShippedTableIsUsed() throws Exception {
        // This area has no acts table, so the download fails.
        CourtFilingUtils.proxyPort = startServer("1.2.1");
        ArrayList acts = new ArrayList();
        assertTrue(answering("No", () -> {
            CourtFilingUtils.loadActsTable(acts);
            return null;
        }).isEmpty());
        assertFalse(new File(CourtFilingUtils.sharedFolder, "attiavvocato.tbl").exists());
        // The lists are still filled, from the table shipped with the application.
        assertFalse(((ArrayList) acts.get(0)).isEmpty());
    }

    String storedCheckDate() throws IOException {
        // Read from the configuration file, where a successful check stores the date.
        return CourtFilingUtils.loadProperties(CourtFilingUtils.getConfigPath()).getProperty("last-checkupdate");
    }

    @Test
    public void sameVersionSaysNoUpdateAndStoresTheCheckDate() throws Exception {
        // The default server has the running version; the manual check (true) says so and returns
        // false.
        List<String> shown = answering("OK", () -> CourtFilingUtils.checkForUpdates(true));
        assertEquals(false, result);
        assertEquals(Collections.singletonList("Nessun nuovo aggiornamento presente per SL pct."), shown);
        assertEquals(app.mail.MailPart.todayCompact(), storedCheckDate());
        // the check at start says nothing
        assertTrue(answering("OK", () -> CourtFilingUtils.checkForUpdates(false)).isEmpty());
    }

    @Test
    public void higherVersionIsOffered() throws Exception {
        // The trailing newline must not reach the version shown in the message.
        CourtFilingUtils.proxyPort = startServer("1.10.0\n");
        // "No" declines the update, so the result is false but the check date is stored.
        List<String> shown = answering("No", () -> CourtFilingUtils.checkForUpdates(false));
        assertEquals(false, result);
        assertEquals(1, shown.size());
        assertTrue(shown.get(0), shown.get(0).contains("nuovo aggiornamento di SL pct (versione 1.10.0)"));
        assertNotNull(storedCheckDate());
    }

    @Test
    public void missingVersionFileOrServerIsAnErrorAndNoCheckDate() throws Exception {
        // No version file on this server.
        CourtFilingUtils.proxyPort = startServer(null);
        List<String> shown = answering("OK", () -> CourtFilingUtils.checkForUpdates(false));
        assertEquals(false, result);
        assertTrue(shown.get(0), shown.get(0).contains("Impossibile controllare la presenza di nuovi aggiornamenti"));
        // Without the proxy the direct connection fails here, giving the connection hint.
        CourtFilingUtils.proxyEnabled = false;
        shown = answering("OK", () -> CourtFilingUtils.checkForUpdates(false));
        assertTrue(shown.get(0), shown.get(0).contains("Verificare che la connessione internet sia attiva"));
        // Neither failed check stored a date.
        assertNull(storedCheckDate());
    }
}
