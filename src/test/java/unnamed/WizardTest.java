/*
 * Runs the act-data wizard inside an ActPanel placed in a plain JFrame, loaded from the
 * AttoIntroduttivo schema with AttoCitazione as its root, and checks it through simulated user
 * actions. Before each test, openAct resets the CourtFilingUtils statics: a temporary output
 * folder, one lawyer, two offices, a preset ruolo and oggetto, and the sender. After each test,
 * close disposes every window. A daemon driver started once for the class presses each JOptionPane
 * it finds, storing the message text and choosing the option at index answer. message() takes the
 * oldest stored text, so prompts are read in the order they appeared. Clicks go through later,
 * other edits through edt, and dialog, window and waitClosed poll for about 10 s.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.CheckBoxField;
import app.ui.ComboBoxField;
import app.ui.NumberField;

// The act-data wizard as ActPanel runs it on the shipped introductory act (Xvfb): rows in nested wizards,
// validation messages, choice branches, the Professionisti import and the final save of DatiAtto.xml.
public class WizardTest {
	/**
	 * Resolved against the working directory, so the tests need the Schema20131120 folder there.
	 */
	static final String XSD = new File("Schema20131120/Atti/AttoIntroduttivo.xsd").getAbsolutePath();
	static final String NS = "http://schemi.processotelematico.giustizia.it/sicid/introduttivi/v1";
	/**
	 * Synchronized because the driver thread adds entries while the tests remove them.
	 */
	static final List<String> messages = Collections.synchronizedList(new ArrayList<>());
	/**
	 * volatile because a test changes it on its own thread and the driver reads it on another.
	 */
	static volatile int answer = 0; // 0 = Si'/OK
	File out;
	JFrame frame;
	ActPanel act;

	@BeforeClass
	public static void startDriver() {
		Thread driver = new Thread(() -> { // answers every message box, keeping its text
			// An identity map, so each JOptionPane instance is answered once. put both checks and
			// records the pane in one step. Entries are never removed.
			Map<Object, Boolean> seen = Collections.synchronizedMap(new IdentityHashMap<>());
			while (true) {
				for (Window w : Window.getWindows())
					for (Component c : all(w))
						if (w.isShowing() && c instanceof JOptionPane && seen.put(c, true) == null) {
							JOptionPane p = (JOptionPane) c;
							messages.add(String.valueOf(p.getMessage()));
							// setValue closes the box with that value. A box with no custom
							// options gets Integer 0, the value of both YES_OPTION and OK_OPTION.
							SwingUtilities.invokeLater(() -> p.setValue(p.getOptions() == null ? Integer.valueOf(0) : p.getOptions()[answer]));
						}
				pause(100);
			}
		});
		driver.setDaemon(true);
		driver.start();
	}

	@Before
	public void openAct() throws Exception {
		// A fresh folder per test, so a DatiAtto.xml left by one test cannot satisfy savedDatiAtto
		// in another.
		out = Files.createTempDirectory("wizard").toFile();
		CourtFilingUtils.outputFolder = out.getPath() + "/";
		CourtFilingUtils.contentPaneWidth = 790;
		CourtFilingUtils.contentPaneHeight = 540;
		Avvocato a = new Avvocato();
		a.cognome = "Rossi"; a.nome = "Mario"; a.codiceFiscale = "RSSMRA80A01H501U";
		a.via = "Via Roma 1"; a.cap = "00100"; a.localita = "Roma"; a.provincia = "RM";
		// The single lawyer is the one addLawyer imports. Its fiscal code is also set as the
		// sender below.
		CourtFilingUtils.lawyers = new Vector(List.of(a));
		CourtFilingUtils.officeList = new Vector(List.of(new OfficeEntry("0480170099", "TRIBUNALE ORDINARIO DI FIRENZE"),
			new OfficeEntry("0580910098", "TRIBUNALE ORDINARIO DI ROMA")));
		CourtFilingUtils.sectionKey = "Contenzioso"; // ruolo and oggetto as chosen in FilingPanel, preset and locked
		CourtFilingUtils.oggettoCode = "101001";
		CourtFilingUtils.senderFiscalCode = a.codiceFiscale; // the sender
		CourtFilingUtils.readCustomWizTable(); // as FilingPanel at start
		// The chained assignment clears three values that the final save fills in, so the later
		// assertions read this test's save.
		CourtFilingUtils.lastOfficeCode = CourtFilingUtils.ruoloDescription = CourtFilingUtils.oggettoDescription = "";
		messages.clear();
		// Reset in case an earlier test failed while it was still set to 1.
		answer = 0;
		// Built on the event thread and waited for, so each test starts with the wizard on its
		// first step.
		edt(() -> {
			MainFrame main = new MainFrame();
			act = new ActPanel(main);
			frame = new JFrame("SL pct");
			frame.setContentPane(act);
			frame.setSize(800, 600);
			frame.setVisible(true);
			act.loadSchema(XSD, NS, "AttoCitazione");
		});
	}

	@After
	public void close() throws Exception {
		// Disposes all windows, including wizard dialogs that a failed test left open.
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	public void rowsAreAddedEditedAndGuardedInNestedWizards() throws Exception {
		destination();
		// With no Attore row yet, moving on gives the at-least-one message.
		next(act);
		assertEquals("Attore: inserire almeno un elemento", message());
		addParty(0, "PFI", "Bianchi", "Anna", "RSSMRA80A01H501U");
		addParty(1, "PGI", "Alfa Srl", null, "12345678903");
		addLawyer(0);
		// Lists are counted in component order: 0 is the Attore list, 1 the second party list, 2
		// the lawyers list that addLawyer fills.
		RepeatableListField attori = list(act, 0), convenuti = list(act, 1);
		assertEquals(1, attori.getRowCount());
		// Names are shown upper-cased: "Bianchi" appears as BIANCHI.
		assertTrue(attori.getTable().getValueAt(0, 0).toString().contains("BIANCHI"));

		editRow(attori, 0, "denominazione", "Verdi");
		assertTrue(attori.getTable().getValueAt(0, 0).toString().contains("VERDI"));

		later(() -> attori.getDeleteButton().doClick(0)); // represented by the lawyer
		String m = message();
		assertTrue(m, m.startsWith("Elemento utilizzato") && m.endsWith("impossibile eliminare"));
		assertEquals(1, attori.getRowCount());

		// A second party with the same partita IVA is accepted.
		addParty(1, "PGI", "Beta Spa", null, "12345678903");
		assertEquals(2, convenuti.getRowCount());
		edt(() -> convenuti.selectRow(1));
		later(() -> convenuti.getDeleteButton().doClick(0));
		// The confirmation is answered with the default option 0. The empty edt call below lets
		// the queued removal finish before the rows are counted.
		assertEquals("Confermare eliminazione della riga selezionata?", message());
		edt(() -> {});
		assertEquals(1, convenuti.getRowCount());
		String header = convenuti.getTable().getColumnName(0);
		// appendRow must leave the table's header as it was.
		edt(() -> convenuti.appendRow(new String[] {"riga"}));
		assertEquals(2, convenuti.getRowCount());
		assertEquals(header, convenuti.getTable().getColumnName(0));
	}

	@Test
	public void stepIsValidatedThenTheChosenBranchIsSaved() throws Exception {
		destination();
		addParty(0, "PFI", "Bianchi", "Anna", "RSSMRA80A01H501U");
		addParty(1, "PGI", "Alfa Srl", null, "12345678903");
		addLawyer(0);
		set(act, "dataUdienza", "01/01/2100");
		// 01/01/2100 is one day past the schema's upper bound, 31-12-2099, so the step refuses to
		// move on.
		next(act);
		assertEquals("Data Udienza non valida: non deve essere successiva a \"31-12-2099\"", message());
		set(act, "dataUdienza", "15/03/2030");
		set(act, "giorniComparizione", "400");
		next(act);
		// 400 exceeds the maximum of 365 days, and the message quotes both numbers.
		assertEquals("Giorni Comparizione: valore \"400\" non valido: non può essere superiore a \"365\"", message());
		set(act, "giorniComparizione", "30");
		next(act); // Importo of the first branch is required
		assertEquals("Importo è un campo obbligatorio", message());
		// The branch button named "1" switches the choice, so esenzione is filled instead of
		// Importo.
		later(() -> ((AbstractButton) find(act, "1")).doClick(0));
		set(act, "esenzione", "art. 10 già");
		File dati = new File(out, "DatiAtto.xml");
		dati.mkdir(); // DatiAtto.xml can't be written: the save is refused, not shown as done
		next(act);
		assertTrue(message().contains("DatiAtto.xml"));
		// The blocking directory is removed, and the next Avanti writes the file.
		dati.delete();
		next(act);
		String xml = savedDatiAtto();
		// Only the chosen branch is saved: neither ContributoUnificato nor Importo appears.
		assertTrue(xml, xml.contains("esenzione>art. 10 già<") && !xml.contains("ContributoUnificato") && !xml.contains("Importo"));
		// 15/03/2030 is saved as 2030-03-15, and the lawyer's represented party is referenced as
		// "1".
		assertTrue(xml, xml.contains("ROSSI") && xml.contains("parteRappresentata ref=\"1\"") && xml.contains("2030-03-15") && xml.contains("BIANCHI"));
		assertFalse(xml, xml.contains("indirizzo")); // optional group left unticked
		// The ufficio comes from destination(), the ruolo from sectionKey and the Oggetto from
		// oggettoCode.
		assertTrue(xml, xml.contains("ruolo=\"Contenzioso\" ufficio=\"0580910098\"") && xml.contains("Oggetto>101001<"));
		// what the envelope and the registration note read
		assertEquals("0580910098", CourtFilingUtils.lastOfficeCode);
		assertEquals("TRIBUNALE ORDINARIO DI ROMA", CourtFilingUtils.officeName);
		assertEquals("Generale degli affari civili contenziosi", CourtFilingUtils.ruoloDescription);
		assertEquals("101001 - Compravendita", CourtFilingUtils.oggettoDescription);
		// Waits half a second for any late box. No message may be left unread.
		pause(500);
		assertEquals("[]", messages.toString());
	}

	@Test
	public void nestedStepChecksRequiredPatternAndFiscalCode() throws Exception {
		destination();
		later(() -> list(act, 0).getNewButton().doClick(0));
		// Level 1 is the wizard dialog opened from the main act panel. Its owner is not a
		// WizardDialog.
		WizardDialog d = dialog(1);
		set(d, "naturaGiuridica", "PFI");
		next(d.getWizardPane());
		assertEquals("Denominazione è un campo obbligatorio", message());
		set(d, "denominazione", "Bianchi");
		set(d, "codiceFiscale", "rss");
		next(d.getWizardPane());
		// "rss" is upper-cased to RSS. Three characters are fewer than the 11 the pattern
		// requires.
		assertEquals("Codice Fiscale: valore \"RSS\" non valido rispetto al pattern \"[A-Z0-9]{11,16}\"", message());
		set(d, "codiceFiscale", "RSSMRA80A01H501X");
		// Option 1 declines the proceed prompt, so the dialog stays open with the invalid code.
		answer = 1; // No
		next(d.getWizardPane());
		assertEquals("Codice fiscale o partita IVA non valida. Proseguire comunque?", message());
		answer = 0;
		later(() -> all(d).stream().filter(x -> x instanceof CheckBoxField && ((CheckBoxField) x).getText().equals("Indirizzo"))
			.forEach(x -> ((CheckBoxField) x).doClick(0))); // Indirizzo: optional group ticked, now validated
		set(d, "codiceFiscale", "RSSMRA80A01H501U");
		next(d.getWizardPane());
		assertEquals("Via è un campo obbligatorio", message());
		// Cancelling the nested wizard must leave the list without a row.
		later(() -> d.getWizardPane().getCancelButton().doClick(0));
		waitClosed(d);
		assertEquals(0, list(act, 0).getRowCount());
	}

	@Test
	public void senderMustBeAmongTheLawyers() throws Exception {
		CourtFilingUtils.senderFiscalCode = "VRDNNA70A41F205I"; // the sender is not the act's only lawyer
		destination();
		addParty(0, "PFI", "Bianchi", "Anna", "RSSMRA80A01H501U");
		addParty(1, "PGI", "Alfa Srl", null, "12345678903");
		addLawyer(0);
		set(act, "dataUdienza", "15/03/2030");
		later(() -> ((AbstractButton) find(act, "1")).doClick(0));
		set(act, "esenzione", "art. 10");
		next(act);
		assertEquals("L'avvocato mittente non è stato inserito tra gli avvocati del procedimento", message());
		// The refused save writes nothing.
		assertFalse(new File(out, "DatiAtto.xml").exists());
		// Giving the act's lawyer the sender's code lets the next save go through.
		editRow(list(act, 2), 0, "codiceFiscale", "VRDNNA70A41F205I");
		next(act);
		assertTrue(savedDatiAtto().contains("<pt:Soggetti>"));
		assertEquals("[]", messages.toString());
	}

	// the search that customwiz.tbl puts on the office list, and the quota calculator of dirittiReali/@quota
	@Test
	public void searchAndQuotaButtonsFillTheirField() throws Exception {
		later(() -> ((AbstractButton) find(act, "spCercaufficio")).doClick(0));
		SearchInListDialog s = window(SearchInListDialog.class);
		set(s, "edCerca", "roma");
		later(() -> ((AbstractButton) find(s, "btCerca")).doClick(0));
		// Gives the search time to fill its result list before Conferma is pressed.
		pause(300);
		later(() -> ((AbstractButton) find(s, "btConferma")).doClick(0));
		waitClosed(s);
		assertEquals("0580910098", ((ComboBoxField) find(act, "ufficio")).getValue());

		// Moves on to the step that holds the Diritti Reali group and its quota field.
		next(act);
		later(() -> all(act).stream().filter(x -> x instanceof CheckBoxField && ((CheckBoxField) x).getText().equals("Diritti Reali"))
			.forEach(x -> ((CheckBoxField) x).doClick(0)));
		later(() -> ((AbstractButton) find(act, "spFrazioneQuotaquota")).doClick(0));
		QuotaFractionDialog q = window(QuotaFractionDialog.class);
		set(q, "edNumeratore", "1");
		set(q, "edDenominatore", "4");
		later(() -> ((AbstractButton) find(q, "btConferma")).doClick(0));
		waitClosed(q);
		// 1 over 4 gives 0.25, compared with a small tolerance.
		assertEquals(0.25, ((NumberField) find(act, "quota")).getBigDecimalValue().doubleValue(), 1e-9);
	}

	// --- helpers: the user's actions

	// first step: the user picks the court office (ruolo and oggetto are preset)
	void destination() throws Exception {
		set(act, "ufficio", "0580910098");
		next(act);
	}

	void addParty(int list, String kind, String name, String first, String cf) throws Exception {
		later(() -> list(act, list).getNewButton().doClick(0));
		WizardDialog d = dialog(1);
		set(d, "naturaGiuridica", kind);
		set(d, "denominazione", name);
		// A null first name skips the nome field, as for a legal person.
		if (first != null)
			set(d, "nome", first);
		set(d, "codiceFiscale", cf);
		next(d.getWizardPane());
		// Fails if a validation message kept the dialog open. The pending messages show up in the
		// failure text.
		waitClosed(d);
	}

	// imports the lawyer from the Professionisti list and lets him represent party number `party`
	void addLawyer(int party) throws Exception {
		later(() -> list(act, 2).getNewButton().doClick(0));
		// Level 1 is the lawyer's wizard. The party wizard opened from inside it is level 2,
		// below.
		WizardDialog d = dialog(1);
		later(() -> ((AbstractButton) find(d, "btAvvocati")).doClick(0));
		AvvocatiDialog o = window(AvvocatiDialog.class);
		later(() -> o.getbtConferma().doClick(0));
		waitClosed(o);
		edt(() -> {}); // the fields are filled once the list's modal loop has returned
		assertEquals("ROSSI", ((JTextComponent) find(d, "cognome")).getText());
		// List 0 inside the lawyer's wizard holds the parties this lawyer represents.
		later(() -> list(d.getWizardPane(), 0).getNewButton().doClick(0));
		WizardDialog r = dialog(2);
		// The first combo in the nested wizard picks the represented party by its index.
		edt(() -> ((ComboBoxField) all(r).stream().filter(c -> c instanceof ComboBoxField).findFirst().get()).setSelectedIndex(party));
		next(r.getWizardPane());
		waitClosed(r);
		next(d.getWizardPane());
		waitClosed(d);
	}

	// changes one field of a list's row in its nested wizard
	static void editRow(RepeatableListField list, int row, String field, String value) throws Exception {
		edt(() -> list.selectRow(row));
		later(() -> list.getEditButton().doClick(0));
		WizardDialog d = dialog(1);
		set(d, field, value);
		next(d.getWizardPane());
		waitClosed(d);
	}

	// DatiAtto.xml as the last step saves it
	String savedDatiAtto() throws Exception {
		// Polls for about 10 s. If the file never appears, readString throws.
		File dati = new File(out, "DatiAtto.xml");
		for (int i = 0; i < 100 && !dati.exists(); i++)
			pause(100);
		return Files.readString(dati.toPath());
	}

	static void next(WizardPanel w) {
		// doClick(0) presses the button without the 68 ms hold of the no-argument doClick.
		later(() -> w.getNextButton().doClick(0));
	}

	static void set(Container c, String name, String value) throws Exception {
		edt(() -> {
			// A combo takes the value through setValue and any other field is cast to a text
			// component, so another component type throws ClassCastException.
			Component f = find(c, name);
			if (f instanceof ComboBoxField)
				((ComboBoxField) f).setValue(value);
			else
				((JTextComponent) f).setText(value);
		});
	}

	static RepeatableListField list(Container c, int n) {
		// Takes the nth list in depth-first order, hidden ones included. Too large an n throws
		// ArrayIndexOutOfBoundsException.
		return (RepeatableListField) all(c).stream().filter(x -> x instanceof RepeatableListField).toArray()[n];
	}

	// --- helpers: Swing plumbing

	static String message() {
		// Waits up to about 10 s for a recorded box.
		for (int i = 0; i < 100 && messages.isEmpty(); i++)
			pause(100);
		assertFalse("no message shown", messages.isEmpty());
		// The extra 300 ms gives the driver's queued setValue time to close the box before the
		// caller goes on.
		pause(300);
		// Removes the oldest entry, so each message is returned once.
		return messages.remove(0);
	}

	static WizardDialog dialog(int level) {
		for (int i = 0; i < 100; i++, pause(100))
			for (Window w : Window.getWindows())
				if (w instanceof WizardDialog && w.isShowing() && depth(w) == level)
					return (WizardDialog) w;
		throw new AssertionError("no wizard dialog");
	}

	static int depth(Window w) {
		// Counts the WizardDialog owners above w. A dialog whose owner is a level-1 wizard has
		// depth 2.
		return w.getOwner() instanceof WizardDialog ? 1 + depth(w.getOwner()) : 1;
	}

	static <T extends Window> T window(Class<T> type) {
		for (int i = 0; i < 100; i++, pause(100))
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
		throw new AssertionError("no " + type.getSimpleName());
	}

	static void waitClosed(Window w) {
		for (int i = 0; i < 100 && w.isShowing(); i++)
			pause(100);
		assertFalse("still open, messages: " + messages, w.isShowing());
	}

	static Component find(Container c, String name) {
		// Only showing components match, so a hidden field of the same name on another step or
		// branch is skipped.
		return all(c).stream().filter(x -> name.equals(x.getName()) && x.isShowing()).findFirst()
			.orElseThrow(() -> new AssertionError("no field " + name));
	}

	/**
	 * Pre-order list of every component below c: each parent comes before its children.
	 */
	static List<Component> all(Container c) {
		List<Component> l = new ArrayList<>();
		for (Component k : c.getComponents()) {
			l.add(k);
			if (k instanceof Container)
				l.addAll(all((Container) k));
		}
		return l;
	}

	static void edt(Runnable r) throws Exception {
		// invokeAndWait throws an Error if it is called from the event thread, so these helpers
		// are only used from the test thread.
		SwingUtilities.invokeAndWait(r);
	}

	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Interruption is rethrown unchecked, so polling loops stop instead of going on.
			throw new RuntimeException(e);
		}
	}
}
