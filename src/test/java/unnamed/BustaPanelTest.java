/*
 * Opens BustaPanel on the Swing event thread and clicks its buttons on rows of the attachment
 * tree, while a daemon thread answers every dialog those clicks raise: attachment dialogs get a
 * preset type and description, file choosers get preset files, and option panes are recorded and
 * dismissed. Global state lives in static CourtFilingUtils fields, which setUp points at a fresh
 * temporary folder and clears before each test. Assertions read back those fields, files under the
 * folder, tree labels and the recorded messages.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import app.ui.FormPanel;

// Envelope screen jobs through BustaPanel as ActPanel creates it; a driver thread answers the dialogs.
public class BustaPanelTest {
	/**
	 * Namespaces passed to BustaPanel: with INTRO the panel adds a generated registration note as
	 * an attachment, with GENERIC it does not.
	 */
	static final String INTRO = "http://schemi.processotelematico.giustizia.it/sicid/introduttivi/v1";
	static final String GENERIC = "http://schemi.processotelematico.giustizia.it/sicid/generici/v1";
	/**
	 * Written on the event thread by answer and read by the test thread, so answer and messages()
	 * lock it.
	 */
	static final List<String> messages = new ArrayList<>();
	/**
	 * Set by the test thread before a click and read by the driver on the event thread, hence
	 * volatile.
	 */
	static volatile File[] chooserFiles;
	static volatile int attachType;
	static volatile String attachDescr;
	File root, dep, textPdf;
	BustaPanel panel;

	@BeforeClass
	public static void startDriver() {
		// Every 100 ms the driver scans all windows and answers each showing JDialog inside
		// invokeAndWait, so the answer runs on the event thread.
		Thread driver = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(100);
					for (Window w : Window.getWindows())
						if (w.isShowing() && w instanceof JDialog)
							SwingUtilities.invokeAndWait(() -> answer((JDialog) w));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		driver.setDaemon(true);
		driver.start();
	}

	static void answer(JDialog d) {
		// A dialog may still be showing at the next poll; the name marks it so it is answered
		// once.
		if ("answered".equals(d.getName()))
			return;
		JFileChooser fc = find(d, JFileChooser.class);
		JOptionPane op = find(d, JOptionPane.class);
		if (d instanceof AttachmentDialog) {
			find(d, JComboBox.class).setSelectedIndex(attachType);
			find(d, JTextField.class).setText(attachDescr);
			// The click is queued with invokeLater instead of run here: the driver waits in
			// invokeAndWait, and a click that opens or closes a modal dialog inside this call
			// would block it.
			SwingUtilities.invokeLater(button(d, "Conferma")::doClick);
		} else if (fc != null) {
			fc.setSelectedFiles(chooserFiles);
			// setSelectedFile is also set so a chooser in single-selection mode returns the first
			// preset file.
			fc.setSelectedFile(chooserFiles[0]);
			SwingUtilities.invokeLater(fc::approveSelection);
		} else if (op != null) {
			synchronized (messages) {
				messages.add(String.valueOf(op.getMessage()));
			}
			// Presses the first button found in the option pane, whatever its label.
			SwingUtilities.invokeLater(button(op, null)::doClick);
		}
		d.setName("answered");
	}

	static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			T t = k instanceof Container ? find((Container) k, type) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && (text == null || text.equals(((AbstractButton) k).getText())))
				return (AbstractButton) k;
			AbstractButton b = k instanceof Container ? button((Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	static String messages() {
		synchronized (messages) {
			return String.join("\n", messages);
		}
	}

	/**
	 * scanned gives a page holding only a blank image and no text; otherwise a page of plain text,
	 * the kind the main-act check accepts.
	 */
	static void pdf(File f, boolean scanned) throws Exception {
		Document d = new Document();
		PdfWriter.getInstance(d, new FileOutputStream(f));
		d.open();
		if (scanned)
			d.add(Image.getInstance(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), null));
		else
			d.add(new Paragraph("Atto di citazione. Il sottoscritto avvocato, per conto del proprio assistito, "
					+ "cita il convenuto a comparire davanti al Tribunale all'udienza indicata."));
		d.close();
	}

	@Before
	public void setUp() throws Exception {
		root = Files.createTempDirectory("busta").toFile();
		dep = new File(root, "dep");
		dep.mkdirs();
		// Static fields shared by every test are pointed at the new folder and emptied, since the
		// panel reads and writes them directly.
		CourtFilingUtils.appRoot = root + File.separator;
		CourtFilingUtils.outputFolder = dep + File.separator;
		CourtFilingUtils.certificatesFolder = root + File.separator + "certs";
		CourtFilingUtils.officeName = "";
		CourtFilingUtils.mainActPath = "";
		CourtFilingUtils.attachments.clear();
		Files.writeString(new File(dep, "DatiAtto.xml").toPath(), "<AttoGenerico><note>prova dati è</note></AttoGenerico>");
		textPdf = new File(root, "atto.pdf");
		pdf(textPdf, false);
		synchronized (messages) {
			messages.clear();
		}
	}

	BustaPanel open(String ns, boolean readOnly) throws Exception {
		SwingUtilities.invokeAndWait(() -> panel = new BustaPanel(new FormPanel(), ns, "Atto", readOnly, 790, 500));
		return panel;
	}

	void click(int row, AbstractButton b) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Selection and click run together on the event thread; when the click opens a modal
			// dialog, doClick blocks until the driver answers it, so the assertions that follow
			// see the result.
			CourtFilingUtils.selectActNodeAt(panel.getAttachTree(), row);
			b.doClick();
		});
	}

	AttachmentInfo attachment(int i) {
		return (AttachmentInfo) CourtFilingUtils.attachments.elementAt(i);
	}

	@Test
	public void mainActAcceptsTextPdfAndWarnsOnOthers() throws Exception {
		open(GENERIC, false);
		File fake = new File(root, "finto.pdf"), scanned = new File(root, "scansione.pdf");
		Files.writeString(fake.toPath(), "non sono un pdf");
		pdf(scanned, true);

		chooserFiles = new File[] { textPdf };
		// Row 1 is where setButton picks the main act; a text PDF is taken with no message.
		click(1, panel.setButton);
		assertEquals(textPdf.getPath(), CourtFilingUtils.mainActPath);
		assertEquals("", messages());

		chooserFiles = new File[] { fake };
		click(1, panel.setButton);
		assertTrue(messages(), messages().contains("Formato dell'atto principale " + fake + " non consentito."));
		// A file that is not a PDF is refused with a message and the previous main act is kept.
		assertEquals(textPdf.getPath(), CourtFilingUtils.mainActPath);

		chooserFiles = new File[] { scanned };
		click(1, panel.setButton);
		assertTrue(messages(), messages().contains("NON deve essere acquisito con lo scanner"));
	}

	@Test
	public void attachmentsAreAddedEditedAndRemoved() throws Exception {
		File a = new File(root, "procura.pdf"), b = new File(root, "nota.txt");
		pdf(a, false);
		Files.writeString(b.toPath(), "nota");
		open(GENERIC, false);
		AbstractButton add = button(panel, "Allega");

		attachType = AttachType.taProcuraLiti.ordinal();
		chooserFiles = new File[] { a, b };
		// Two files chosen at once become two attachments, the second being b with the type chosen
		// in the dialog.
		click(0, add);
		assertEquals(2, CourtFilingUtils.attachments.size());
		assertEquals(AttachType.taProcuraLiti, attachment(1).type);
		assertEquals(b.getPath(), attachment(1).filePath);
		assertTrue(Files.readString(new File(root, "slpct.ini").toPath()).contains("last-dialog-path=" + root));

		File bar = new File(root, "a|b.pdf"), exe = new File(root, "prog.exe.p7m");
		Files.writeString(bar.toPath(), "x");
		Files.writeString(exe.toPath(), "x");
		for (File f : new File[] { bar, exe }) {
			chooserFiles = new File[] { f };
			click(0, add);
		}
		// A name with '|' and an .exe.p7m name are each refused with a message, so the count stays
		// 2.
		assertEquals(2, CourtFilingUtils.attachments.size());
		assertTrue(messages(), messages().contains("contenente il carattere '|' non consentito."));
		assertTrue(messages(), messages().contains("prog.exe.p7m avente estensione non consentita."));

		attachType = AttachType.taSemplice.ordinal();
		attachDescr = "memoria";
		// Row 2 selects the first attachment; setButton reopens the attachment dialog and stores
		// the new type and description, which the tree label then shows.
		click(2, panel.setButton);
		assertEquals(AttachType.taSemplice, attachment(0).type);
		assertEquals("memoria", attachment(0).description);
		assertTrue(panel.getAttachTree().getPathForRow(3).toString().contains("memoria - Allegato semplice"));

		File p7m = new File(P7mSigner.toP7mPath(a.getPath()));
		Files.writeString(p7m.toPath(), "firmato");
		// Deleting asks for confirmation, which the driver accepts, and also removes the signed
		// copy at the path P7mSigner.toP7mPath gives.
		click(2, panel.deleteButton);
		assertTrue(messages(), messages().contains("Confermare eliminazione dell'allegato selezionato?"));
		assertFalse(p7m.exists());
		assertEquals(1, CourtFilingUtils.attachments.size());
		assertEquals(b.getPath(), attachment(0).filePath);
	}

	@Test
	public void introductoryActGetsTheRegistrationNote() throws Exception {
		// Registration data for the note, set before opening the panel because the note already
		// exists right after the panel opens with INTRO.
		CourtFilingUtils.officeName = "TRIBUNALE DI PROVA";
		CourtFilingUtils.ruoloDescription = "CONTENZIOSO CIVILE";
		CourtFilingUtils.oggettoDescription = "Contratti bancari";
		CourtFilingUtils.oggettoCode = "140011";
		CourtFilingUtils.hasContributo = true;
		CourtFilingUtils.contributo = "518,00";
		CourtFilingUtils.valoreCausa = "52.000,00";
		CourtFilingUtils.tipoParte = "A";
		CourtFilingUtils.tipoAtto = "C";
		Party actor = new Party(), other = new Party();
		actor.denominazione = "ROSSI";
		actor.nome = "MARIO";
		actor.naturaGiuridica = "PFI";
		actor.codiceFiscale = "RSSMRA80A01H501U";
		other.denominazione = "BANCA DI PROVA SPA";
		other.naturaGiuridica = "SOC";
		CourtFilingUtils.plaintiffs.clear();
		CourtFilingUtils.defendants.clear();
		CourtFilingUtils.plaintiffs.add(actor);
		CourtFilingUtils.defendants.add(other);
		CourtFilingUtils.actLawyers.clear();
		open(INTRO, false);

		File note = new File(dep, "NotaIscrizioneRuolo.pdf");
		assertEquals(note.getPath(), attachment(0).filePath);
		assertEquals(AttachType.taNIR, attachment(0).type);
		// flattened fields are form XObjects: their text is read from the streams
		PdfReader r = new PdfReader(note.getPath());
		// Every stream object's bytes are collected as ISO-8859-1; in PDF string literals
		// parentheses are escaped with a backslash, hence the \( in the expected texts.
		StringBuilder text = new StringBuilder();
		for (int i = 1; i < r.getXrefSize(); i++)
			if (r.getPdfObject(i) instanceof PRStream)
				text.append(new String(PdfReader.getStreamBytes((PRStream) r.getPdfObject(i)), "ISO-8859-1"));
		for (String s : new String[] { "(TRIBUNALE DI PROVA)", "(RUOLO CONTENZIOSO CIVILE)", "(Contratti bancari - 140011)",
				"(Euro 518,00)", "(Euro 52.000,00)", "(ROSSI MARIO \\(Persona fisica\\))", "(C.F. RSSMRA80A01H501U)",
				"(BANCA DI PROVA SPA \\(Societa'\\))" })
			assertTrue(s + " in\n" + text, text.indexOf(s) >= 0);
		// No form fields remain, so the note's fields have been flattened into page content.
		assertTrue(r.getAcroFields().getFields().isEmpty());
		assertEquals("", messages());
	}

	@Test
	public void viewShowsDatiAttoAsHtml() throws Exception {
		CourtFilingUtils.mainActPath = textPdf.getPath();
		open(GENERIC, false);
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		// Temp files present before the click are excluded, so only the HTML page written by the
		// view button is found.
		List<String> before = List.of(tmp.list());
		click(0, panel.openButton);
		File[] pages = tmp.listFiles((d, n) -> n.startsWith("datiatto") && n.endsWith(".html") && !before.contains(n));
		assertEquals(1, pages.length);
		String html = Files.readString(pages[0].toPath());
		assertTrue(html, html.contains("<html") && html.contains("prova dati è"));
	}

	@Test
	public void envelopeIsSavedElsewhereAndSendIsRefusedOnLinux() throws Exception {
		// Opened read-only with an existing Atto.enc in the deposit folder; save copies it to the
		// chosen file and remembers that file's folder.
		Files.writeString(new File(dep, "Atto.enc").toPath(), "busta cifrata");
		open(GENERIC, true);
		File out = new File(root, "copia");
		out.mkdirs();
		chooserFiles = new File[] { new File(out, "Atto.enc") };
		SwingUtilities.invokeAndWait(panel.getSaveEnvelopeButton()::doClick);
		assertEquals("busta cifrata", Files.readString(new File(out, "Atto.enc").toPath()));
		assertTrue(Files.readString(new File(root, "slpct.ini").toPath()).contains("last-busta-path=" + out.getPath()));

		// Send shows two option panes: one for no e-mail address found and one for being unable to
		// open the mail program.
		SwingUtilities.invokeAndWait(panel.getSendEnvelopeButton()::doClick);
		assertTrue(messages(), messages().contains("Non è stato trovato nessun indirizzo e-mail"));
		assertTrue(messages(), messages().contains("Funzionalità ancora non gestita.\r\n\r\nImpossibile aprire il programma di posta elettronica."));
	}

	@Test
	public void reopenedDepositShowsMainActAndAttachments() throws Exception {
		File a = new File(root, "procura.pdf");
		pdf(a, false);
		CourtFilingUtils.mainActPath = textPdf.getPath();
		AttachmentInfo info = new AttachmentInfo();
		info.filePath = a.getPath();
		info.type = AttachType.taProcuraLiti;
		info.description = "procura speciale";
		CourtFilingUtils.attachments.add(info);
		// State is saved and then reloaded through the private static loadBustaAttachments via
		// reflection; the paths come back rebuilt as the deposit folder plus each file name, with
		// type and description kept.
		CourtFilingUtils.saveAppState();

		Method load = FilingPanel.class.getDeclaredMethod("loadBustaAttachments");
		load.setAccessible(true);
		load.invoke(null);
		assertEquals(dep + File.separator + "atto.pdf", CourtFilingUtils.mainActPath);
		assertEquals(dep + File.separator + "procura.pdf", attachment(0).filePath);
		assertEquals(AttachType.taProcuraLiti, attachment(0).type);
		assertEquals("procura speciale", attachment(0).description);

		open(GENERIC, true);
		assertTrue(panel.getAttachTree().getPathForRow(2).toString().contains("atto.pdf"));
		assertTrue(panel.getAttachTree().getPathForRow(3).toString().contains("procura.pdf - procura speciale - Procura alle liti"));
	}

	@Test
	public void fileNameAndAttachmentRules() throws Exception {
		File pdf = textPdf, txt = new File(root, "r.txt"), junk = new File(root, "r.pdf"), xml = new File(root, "r.xml");
		File zip = new File(root, "r.zip"), jpg = new File(root, "r.jpg");
		Files.writeString(txt.toPath(), "testo");
		Files.writeString(junk.toPath(), "non pdf");
		Files.writeString(xml.toPath(), "<a/>");
		Files.write(zip.toPath(), new byte[] { 0x50, 0x4b, 0x03, 0x04, 0 });
		Files.write(jpg.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, 0 });

		// checkFileName allows signed and office-document names but refuses a '|' character and an
		// executable extension even under .p7m.
		assertTrue(CourtFilingUtils.checkFileName("/x/atto.pdf.p7m"));
		assertTrue(CourtFilingUtils.checkFileName("/x/documento.odt"));
		assertFalse(CourtFilingUtils.checkFileName("/x/a|b.pdf"));
		assertFalse(CourtFilingUtils.checkFileName("/x/prog.exe.p7m"));

		// checkAttachment depends on both type and content: r.pdf holding plain text fails where a
		// real PDF passes, and a PDF is refused for taRicTelematica while XML passes.
		assertTrue(CourtFilingUtils.checkAttachment(pdf.getPath(), AttachType.taNIR));
		assertFalse(CourtFilingUtils.checkAttachment(junk.getPath(), AttachType.taNIR));
		assertTrue(CourtFilingUtils.checkAttachment(jpg.getPath(), AttachType.taProcuraLiti));
		assertTrue(CourtFilingUtils.checkAttachment(txt.getPath(), AttachType.taProcuraLiti));
		assertFalse(CourtFilingUtils.checkAttachment(zip.getPath(), AttachType.taProcuraLiti));
		assertTrue(CourtFilingUtils.checkAttachment(xml.getPath(), AttachType.taRicTelematica));
		assertFalse(CourtFilingUtils.checkAttachment(pdf.getPath(), AttachType.taRicTelematica));
		assertTrue(CourtFilingUtils.checkAttachment(zip.getPath(), AttachType.taSemplice));
		assertTrue(CourtFilingUtils.checkAttachment("/x/firmato.pdf.p7m", AttachType.taRicPagContribUni));
		assertFalse(CourtFilingUtils.checkAttachment(junk.getPath(), AttachType.taSemplice));
		// Six recorded messages, matching the six refused checks above.
		assertEquals(6, messages.size());
	}
}
