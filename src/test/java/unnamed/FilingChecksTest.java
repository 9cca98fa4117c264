/*
 * Tests CourtFilingUtils.readTableFile and the checks the "Avanti" button makes in FilingPanel
 * before a deposit is created, using the home folder, frame and dialog helpers statically imported
 * from StartJobsTest. The reader splits each line into the columns named in COLS and appends each
 * field to its column's list.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.StartJobsTest.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.ui.ComboBoxField;

/** The table reader and the checks "Avanti" runs before it creates a deposit (FilingPanel.prepareDeposit). */
public class FilingChecksTest {

    /**
     * Three fields per line; data gets one list per column in this order.
     */
    static final String[] COLS = {"RUOLO", "MATERIA", "DESCRIZIONE"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void home() throws Exception {
        setUpHome();
    }

    @AfterClass
    public static void after() {
        removeCerts();
    }

    @Test
    public void tableReaderDecodesTrimsSkipsBlankLinesAndFallsBackToResource() throws Exception {
        // The first line has spaces round its fields and an accented letter in windows-1252; the
        // empty line is skipped.
        Files.write(tmp.newFile("t.tbl").toPath(), " 1|01|Responsabilit\u00e0 \r\n\r\n2|02|Lavoro\r\n".getBytes("windows-1252"));
        ArrayList data = new ArrayList();
        CourtFilingUtils.readTableFile(tmp.getRoot().getPath(), "t.tbl", COLS, data);
        assertEquals(Arrays.asList("1", "2"), data.get(0));
        // Column 2, first row: the accent decoded and the trailing space trimmed.
        assertEquals("Responsabilit\u00e0", ((List) data.get(2)).get(0));
        // No such file in the folder, so the reader falls back to the resource of that name,
        // appending to the same lists.
        CourtFilingUtils.readTableFile(tmp.getRoot().getPath(), "materie.tbl", COLS, data);
        assertTrue(((List) data.get(0)).contains("7"));
    }

    @Test
    public void tableLineWithWrongFieldCountIsReported() throws Exception {
        Files.write(tmp.newFile("t.tbl").toPath(), "1|01|A\r\n2|01\r\n".getBytes());
        messages.clear();
        Thread ok = answer("Errore alla riga 2", "OK");
        CourtFilingUtils.readTableFile(tmp.getRoot().getPath(), "t.tbl", COLS, new ArrayList());
        ok.join(20000);
        assertEquals(1, messages.size());
    }

    static ComboBoxField combo(FilingPanel p, String name) throws Exception {
        // The combo fields are private, so they are read by reflection.
        Field f = FilingPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return (ComboBoxField) f.get(p);
    }

    @Test
    public void avantiRefusesNoActsUsedFolderAndMissingPartyThenTakesIntroductiveAct() throws Exception {
        MainFrame f = start();
        FilingPanel p = editor(f);
        // Index 2 is a register with no acts, so "Avanti" is refused.
        SwingUtilities.invokeAndWait(() -> p.registroCombo.setSelectedIndex(2));
        click(f, "Avanti");
        assertTrue(message().contains("Nessun atto disponibile"));

        chooseAct(f, "D1");
        // Makes the deposit folder for id D1 exist, so the act counts as used.
        new File(CourtFilingUtils.buildActFolderPath(SENDER, new String[] {"D1"}, CourtFilingUtils.namingMode, "")).mkdirs();
        click(f, "Avanti");
        assertTrue(message().contains("stato utilizzato"));

        ComboBoxField parte = combo(p, "tipoParteCombo");
        ComboBoxField atto = combo(p, "tipoAttoCombo");
        SwingUtilities.invokeAndWait(() -> {
            p.idBustaField.setText("D2");
            find(p, JList.class, null).setSelectedIndex(0);
            // A new id and an act, but no party type.
            parte.setSelectedIndex(-1);
        });
        click(f, "Avanti");
        assertTrue(message().contains("tipo parte (Attore / Convenuto)"));
        SwingUtilities.invokeAndWait(() -> {
            // Index 0 is read back below as tipoParte "A".
            parte.setSelectedIndex(0);
            atto.setSelectedIndex(1);
        });
        click(f, "Avanti");
        // "Avanti" ended editing, so the deposit was created.
        waitFor(() -> !f.getMainContentPane().editing);
        assertEquals("A", CourtFilingUtils.tipoParte);
    }
}
