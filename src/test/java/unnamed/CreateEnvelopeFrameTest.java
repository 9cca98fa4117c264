/*
 * Drives CreateEnvelopeFrame through its conformity check, file signing and envelope creation with
 * real cryptography, then checks the results with openssl. The class setup makes a temp root
 * holding the token certificate printed by the token script and a PKCS#12 keystore with its own
 * certificate, and starts a daemon thread that answers every modal dialog as a user would. Each
 * test gets a fresh deposit folder, a main act, DatiAtto.xml and two attachments, all set through
 * CourtFilingUtils statics, and builds the frame on the event thread. The driver fills PINs and
 * keystore fields and records the text of every message box in messages, which the tests then
 * assert on.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Envelope dialog jobs as BustaPanel runs them: conformity, signing with the SoftHSM2 token
// (stubs/softhsm-token.sh, needs SOFTHSM2_CONF in the test JVM) or a PKCS#12 file, building Atto.enc.
public class CreateEnvelopeFrameTest {
	/**
	 * CF is the fiscal code the token certificate is made for and the sender fiscal code of every
	 * test; PIN opens the token.
	 */
	static final String CF = "RSSMRA80A01H501U", PIN = "12345678";
	static File root, tokenCert, p12, p12Cert;
	/**
	 * Written on the event thread by answer and read by the test thread.
	 */
	static final List<String> messages = new ArrayList<>();
	/**
	 * Volatile because the test thread sets it and the event thread reads it when filling the PIN
	 * dialog.
	 */
	static volatile String pin = PIN;
	static volatile boolean compareSeenDisabled, done;
	File dep;
	CreateEnvelopeFrame frame;

	@BeforeClass
	public static void makeToken() throws Exception {
		String conf = System.getenv("SOFTHSM2_CONF");
		assertNotNull("SOFTHSM2_CONF must be set for the test JVM (pom surefire)", conf);
		root = Files.createTempDirectory("slpct").toFile();
		tokenCert = new File(root, "token.pem");
		// The script's output is kept as the token certificate, which verify uses as the trust
		// anchor.
		Files.writeString(tokenCert.toPath(), run(null, "sh", "stubs/softhsm-token.sh", CF, PIN));
		p12 = new File(root, "other.p12");
		p12Cert = new File(root, "other.pem");
		// A self-signed certificate with an unencrypted key, written in root as other.pem and
		// k.pem.
		run(root, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "k.pem", "-out", "other.pem",
			"-subj", "/CN=ANNA BIANCHI/SN=BIANCHI/GN=ANNA/serialNumber=IT:BNCNNA80A41H501X", "-days", "30");
		// The export password "pw" is what answer types into the certificate dialog.
		run(root, "openssl", "pkcs12", "-export", "-inkey", "k.pem", "-in", "other.pem", "-out", "other.p12", "-passout", "pass:pw");
		Thread driver = new Thread(CreateEnvelopeFrameTest::drive);
		// A daemon thread does not keep the JVM alive if stopDriver is never reached.
		driver.setDaemon(true);
		driver.start();
	}

	static String run(File dir, String... cmd) throws Exception {
		// A null dir runs the command in the current directory; stderr is merged so a failure
		// message shows all output.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(String.join(" ", cmd) + "\n" + out, 0, p.waitFor());
		return out;
	}

	// answers the modal dialogs the way a user would, each from the pass after the one that first sees it: a modal
	// dialog shown off the event thread (the test's own calls) is visible before that thread waits in its modal loop,
	// and closing it, or opening a dialog over it, in that moment leaves the thread blocked for good
	static void drive() {
		// Weak keys let disposed dialogs be collected instead of staying in the set.
		Set<Window> seen = Collections.newSetFromMap(new WeakHashMap<>());
		while (!done) {
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				return;
			}
			// A showing dialog is only added on its first pass (add returns true), so it is
			// answered from the next pass on, and again on each pass while it stays open; a dialog
			// that is hidden is dropped so a reopened one waits one pass again.
			for (Window w : Window.getWindows())
				if (!w.isShowing() || !(w instanceof JDialog))
					seen.remove(w);
				else if (!seen.add(w))
					try {
						// Swing components are touched only on the event thread; a failure is
						// printed and the loop goes on.
						SwingUtilities.invokeAndWait(() -> answer((JDialog) w));
					} catch (Exception e) {
						e.printStackTrace();
					}
		}
	}

	static void answer(JDialog d) {
		// The dialog may have closed between the driver's check and this run on the event thread.
		if (!d.isShowing())
			return;
		if (d instanceof CompareAttiDialog) {
			CompareAttiDialog c = (CompareAttiDialog) d;
			// While the tick box is disabled the comparison has not been shown: the "asked" flag
			// makes the comparison button get clicked once, and the click is queued so answer
			// returns and the driver is not held in invokeAndWait while it runs.
			if (!c.verifiedCheckBox.isEnabled()) {
				if (c.verifiedCheckBox.getClientProperty("asked") == null) {
					c.verifiedCheckBox.putClientProperty("asked", true);
					compareSeenDisabled = true;
					SwingUtilities.invokeLater(() -> button(c, "Visualizza confronto").doClick());
				}
			} else {
				// Once the comparison enabled the box, conformity is ticked and the dialog closed.
				c.verifiedCheckBox.setSelected(true);
				button(c, "Chiudi").doClick();
			}
		} else if (d instanceof PkcsSettingsDialog) {
			((PkcsSettingsDialog) d).pinField.setText(pin);
			button(d, "Firma").doClick();
		} else if (d instanceof CertificateSignDialog) {
			((CertificateSignDialog) d).pathField.setText(p12.getPath());
			((CertificateSignDialog) d).passwordField.setText("pw");
			button(d, "Firma").doClick();
		} else if (d.getContentPane().getComponentCount() > 0 && d.getContentPane().getComponent(0) instanceof JOptionPane) {
			JOptionPane op = (JOptionPane) d.getContentPane().getComponent(0);
			synchronized (messages) {
				messages.add(String.valueOf(op.getMessage()));
			}
			// With a null text the search returns the first button found depth-first.
			AbstractButton first = button(op, null);
			SwingUtilities.invokeLater(first::doClick);
		}
	}

	/**
	 * Depth-first search of c's components for a button with the given text, or any button when
	 * text is null; returns null when none matches.
	 */
	static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && (text == null || text.equals(((AbstractButton) k).getText())))
				return (AbstractButton) k;
			if (k instanceof Container && button((Container) k, text) != null)
				return button((Container) k, text);
		}
		return null;
	}

	@AfterClass
	public static void stopDriver() {
		// The driver loop sees this within one 150 ms pass and ends.
		done = true;
	}

	@Before
	public void setUp() throws Exception {
		// A new deposit folder under root per test, so outputs of earlier tests are not seen.
		dep = Files.createTempDirectory(root.toPath(), "dep").toFile();
		CourtFilingUtils.appRoot = root.getPath() + File.separator;
		CourtFilingUtils.outputFolder = dep.getPath() + File.separator;
		CourtFilingUtils.tempRoot = dep.getPath();
		CourtFilingUtils.usePkcs11Keystore = true;
		CourtFilingUtils.senderFiscalCode = CF;
		CourtFilingUtils.lastOfficeCode = "987654321V";
		CourtFilingUtils.testMode = true;
		File certs = new File(root, "certs");
		certs.mkdir();
		Files.writeString(new File(certs, "000.cer").toPath(), "altro ufficio");
		CourtFilingUtils.certificatesFolder = certs.getPath();
		// The token path reads the PKCS#11 library from this file; the PKCS#12 test rewrites it to
		// switch to the keystore dialog.
		Files.writeString(new File(root, "slpct.ini").toPath(), "last-PKCS11-file-name=/usr/lib/softhsm/libsofthsm2.so\n");
		CourtFilingUtils.mainActPath = write("atto.pdf", "%PDF-1.4 atto principale");
		write("DatiAtto.xml", "<AttoGenerico><Descrizione>prova</Descrizione></AttoGenerico>");
		// The attachment list is static and would keep the previous test's entries.
		CourtFilingUtils.attachments.clear();
		attach("procura.pdf", AttachType.taProcuraLiti);
		attach("nota.pdf", AttachType.taNIR);
		// Restores the PIN and message list a previous test may have changed.
		pin = PIN;
		messages.clear();
		SwingUtilities.invokeAndWait(() -> frame = new CreateEnvelopeFrame(CourtFilingUtils.envelopeFrameWidth, CourtFilingUtils.envelopeFrameHeight));
	}

	@After
	public void tearDown() {
		// Disposing keeps old frames out of Window.getWindows, which the driver scans.
		frame.dispose();
	}

	String write(String name, String text) throws Exception {
		File f = new File(dep, name);
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	void attach(String name, AttachType type) throws Exception {
		AttachmentInfo a = new AttachmentInfo();
		a.filePath = write(name, "%PDF-1.4 " + name);
		a.type = type;
		CourtFilingUtils.attachments.add(a);
	}

	File p7m(String name) {
		return new File(dep, name + ".p7m");
	}

	void verify(File p7m, File... certs) throws Exception {
		File ca = new File(dep, "ca.pem");
		// The CA file is the first certificate, followed by the second if given; only two are
		// read.
		Files.writeString(ca.toPath(), Files.readString(certs[0].toPath()) + (certs.length > 1 ? Files.readString(certs[1].toPath()) : ""));
		// run asserts a zero exit code, so a signature that fails to verify fails the test.
		run(dep, "openssl", "cms", "-verify", "-inform", "DER", "-in", p7m.getPath(), "-CAfile", ca.getPath(), "-out", "/dev/null");
	}

	// tree rows: 0 DatiAtto.xml, 1 main act, 2.. attachments
	void signRow(int row) {
		JTree tree = frame.getFileTree();
		// Selects the row-th child of the tree root, then signs the selection as the menu action
		// would.
		tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) ((TreeNode) tree.getModel().getRoot()).getChildAt(row)).getPath()));
		CreateEnvelopeFrame.signSelected(frame, null);
	}

	List<String> signers(String name) {
		return new P7mSigner().getSignerNames(p7m(name).getPath());
	}

	@Test
	public void conformityCanBeTickedOnlyAfterTheComparisonIsShown() throws Exception {
		// Pages written during this test are picked by time, with one second of slack for coarse
		// file times.
		long start = System.currentTimeMillis();
		compareSeenDisabled = false;
		// Returns true only after the driver first saw the tick box disabled, opened the
		// comparison and, on a later pass, ticked it.
		assertTrue(frame.checkConformity());
		assertTrue(compareSeenDisabled);
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		File[] pages = tmp.listFiles(f -> f.getName().startsWith("main") && f.getName().endsWith(".html") && f.lastModified() >= start - 1000);
		assertTrue(pages.length > 0);
		String page = Files.readString(pages[0].toPath());
		assertTrue(page, page.contains(CourtFilingUtils.mainActPath) && page.contains("datiatto"));
	}

	@Test
	public void signAllWithTokenThenBuildEnvelope() throws Exception {
		CreateEnvelopeFrame.signAll(frame, null);
		// The driver typed the PIN and recorded the success box.
		assertTrue(messages.toString(), messages.contains("Files firmati con successo"));
		for (String name : new String[] {"atto.pdf", "DatiAtto.xml", "procura.pdf", "nota.pdf"})
			verify(p7m(name), tokenCert);
		// Row 1 is the main act; its first child shows the signer as SURNAME/NAME/TINIT-code.
		assertEquals("ROSSI/MARIO/TINIT-" + CF, ((TreeNode) frame.getFileTree().getModel().getRoot()).getChildAt(1).getChildAt(0).toString());

		CreateEnvelopeFrame.createEnvelope(frame, null);
		assertTrue(messages.toString(), frame.confirmed);
		// testMode is set, so the test copy of the envelope is checked besides Atto.enc.
		assertTrue(new File(dep, "Atto.enc.test").exists());
		assertTrue(new File(dep, "busta.ini").exists());
		File key = new File(getClass().getResource("/envelope/987654321V.key").toURI());
		File cer = new File(getClass().getResource("/resources/987654321V.cer").toURI());
		// Decrypting with the key of office 987654321V, the last office code set in setUp, gives
		// the MIME text holding the index and the signed files with their type codes.
		String mime = run(dep, "openssl", "cms", "-decrypt", "-inform", "DER", "-in", "Atto.enc", "-inkey", key.getPath(), "-recip", cer.getPath());
		for (String s : new String[] {"IndiceBusta.xml", "<Atto Nome=\"atto.pdf.p7m\"", "Nome=\"DatiAtto.xml.p7m\" Tipo=\"DA\"",
				"Nome=\"procura.pdf.p7m\" Tipo=\"PL\"", "Nome=\"nota.pdf.p7m\" Tipo=\"IR\""})
			assertTrue(s, mime.contains(s));
	}

	@Test
	public void wrongPinGivesTheMessageAndNoFile() throws Exception {
		// the token stays logged in after an earlier signature in this JVM
		((AuthProvider) Security.getProvider("SunPKCS11").configure("--name=T\nlibrary=/usr/lib/softhsm/libsofthsm2.so\nslot=-1")).logout();
		pin = "0000";
		// Row 2 is procura.pdf.
		signRow(2);
		assertTrue(messages.toString(), messages.size() == 1 && messages.get(0).contains("PIN errato"));
		assertFalse(p7m("procura.pdf").exists());
	}

	@Test
	public void p12SignerThenTokenCoSignsOnce() throws Exception {
		// Switches signing to the PKCS#12 dialog answered with other.p12.
		Files.writeString(new File(root, "slpct.ini").toPath(), "keystore-p12=S\n");
		// Rows 0 and 1 are DatiAtto.xml and the main act, both signed with the keystore.
		signRow(0);
		signRow(1);
		verify(p7m("atto.pdf"), p12Cert);
		assertEquals(List.of("BIANCHI/ANNA/BNCNNA80A41H501X"), signers("atto.pdf"));

		CreateEnvelopeFrame.createEnvelope(frame, null);
		// The sender fiscal code CF is not in the keystore certificate, so the envelope is
		// refused.
		assertTrue(messages.toString(), messages.contains("Il mittente non e' tra i firmatari dell'atto principale"));

		Files.writeString(new File(root, "slpct.ini").toPath(), "last-PKCS11-file-name=/usr/lib/softhsm/libsofthsm2.so\n");
		// Two token signatures of the main act give two signers in all, so the second one adds no
		// further signature.
		signRow(1);
		signRow(1);
		assertEquals(2, signers("atto.pdf").size());
		verify(p7m("atto.pdf"), tokenCert, p12Cert);
	}

	@Test
	public void envelopeRefusedWhenMainActOrRequiredAttachmentIsUnsigned() {
		// Nothing is signed yet, so only the main-act message is shown.
		CreateEnvelopeFrame.createEnvelope(frame, null);
		assertEquals(List.of("Atto principale non firmato"), messages);
		signRow(0);
		signRow(1);
		// Row 3, the note with type taNIR, is left unsigned.
		signRow(2);
		messages.clear();
		CreateEnvelopeFrame.createEnvelope(frame, null);
		assertEquals(List.of("La nota di iscrizione a ruolo deve essere firmata"), messages);
		assertFalse(frame.confirmed || new File(dep, "Atto.enc").exists());
	}
}
