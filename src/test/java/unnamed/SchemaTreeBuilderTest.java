package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.ValidatorHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import com.sun.xml.xsom.parser.XSOMParser;
import com.sun.xml.xsom.util.DomAnnotationParserFactory;

// Act schema jobs through SchemaTreeBuilder as WizardPanel/ActPanel call it, on the shipped XSD and a hand-written DatiAtto.xml.
public class SchemaTreeBuilderTest {
    /**
     * Relative to the working directory.
     */
    static final String ATTI = "Schema20131120/Atti/";
    static final String INTRO = ATTI + "AttoIntroduttivo.xsd";
    static final String INTRO_NS = "http://schemi.processotelematico.giustizia.it/sicid/introduttivi/v1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // as WizardPanel.buildSchema
    static SchemaTreeModel build(String xsd, String ns, String root) throws Exception {
        // Parse errors are printed and annotations are kept as DOM for the builder.
        XSOMParser parser = new XSOMParser();
        parser.setErrorHandler(new PrintingErrorHandler(System.out));
        parser.setAnnotationParser(new DomAnnotationParserFactory());
        parser.parse(new File(xsd));
        // The builder takes the target namespace and the parsed schema set; buildTree starts from
        // the named root element.
        SchemaTreeBuilder tb = new SchemaTreeBuilder(ns, parser.getResult());
        tb.buildTree(root);
        return tb.getTree();
    }

    /**
     * Breadth-first, so the match nearest to from wins; none found fails the test.
     */
    static SchemaNode find(SchemaNode from, String name) {
        for (Enumeration e = from.breadthFirstEnumeration(); e.hasMoreElements(); ) {
            SchemaNode n = (SchemaNode) e.nextElement();
            if (name.equals(n.localName))
                return n;
        }
        throw new AssertionError(name);
    }

    static AttributeDecl attr(SchemaNode node, String name) {
        for (Object a : node.allAttributes)
            if (((AttributeDecl) a).name.equals(name))
                return (AttributeDecl) a;
        throw new AssertionError(name);
    }

    static SchemaNode row(SchemaNode master, int i) {
        // The i-th occurrence of a repeating node is the root of its i-th nested model.
        return (SchemaNode) ((SchemaTreeModel) master.nestedModels.get(i)).getRoot();
    }

    // a new occurrence as the list field adds it (WizardPanel.start copies the master node)
    static SchemaNode newRow(SchemaNode master) {
        SchemaTreeModel model = SchemaTreeBuilder.copyModel(master);
        // The copy is linked to the master's tree and appended after the existing occurrences.
        model.sourceModel = SchemaTreeBuilder.getTree(master);
        master.nestedModels.add(model);
        return (SchemaNode) model.getRoot();
    }

    static SchemaNode party(SchemaNode root, String role, String id, String denominazione, String nome, String cf) {
        SchemaNode p = newRow(find(root, role));
        attr(p, "ID").value = id;
        attr(p, "naturaGiuridica").value = "PFI";
        find(p, "denominazione").annotation.value = denominazione;
        find(p, "nome").annotation.value = nome;
        find(p, "codiceFiscale").annotation.value = cf;
        return p;
    }

    // as ActPanel.saveAct(true): null if valid, else the handler's message
    static String validate(Document doc) throws Exception {
        AnagraficaXmlHandler handler = new AnagraficaXmlHandler();
        // Validates against the same schema the tree was built from.
        ValidatorHandler vh = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(INTRO)).newValidatorHandler();
        vh.setContentHandler(handler);
        vh.setErrorHandler(handler);
        XMLReader parser = XMLReaderFactory.createXMLReader();
        parser.setContentHandler(vh);
        try {
            parser.parse(new InputSource(new ByteArrayInputStream(XmlUtils.serialize(doc).getBytes())));
            return null;
        } catch (SAXException e) {
            // On an error the handler has marked the document invalid and its message is the
            // exception's.
            assertFalse(handler.valid);
            return e.getMessage();
        }
    }

    static String text(String xml) {
        // From the root element on, with whitespace between tags removed, so prolog and
        // indentation are ignored.
        return xml.substring(xml.indexOf("<AttoCitazione")).replaceAll(">\\s+<", "><").trim();
    }

    String handWritten() throws Exception {
        return new File(getClass().getResource("/schema/DatiAtto.xml").toURI()).getPath();
    }

    @Test
    public void shippedXsdBecomesFormTree() throws Exception {
        SchemaNode root = (SchemaNode) build(INTRO, INTRO_NS, "AttoCitazione").getRoot();
        SchemaNode attore = find(root, "Attore");
        // -1 stands for an unbounded occurrence; repeating nodes keep their occurrences in
        // nestedModels.
        assertEquals(-1, attore.maxOccurs);
        assertNotNull(attore.nestedModels);
        assertEquals("tipi/atti/pt:Soggetti/pt:Attore", attore.defaultPath);
        AttributeDecl natura = attr(attore, "naturaGiuridica");
        // One entry more than the party type codes, so PFI is at index 1.
        assertEquals(CourtFilingUtils.partyTypeCodes.length + 1, natura.enumValues.size());
        assertEquals("PFI", natura.enumValues.get(1));
        assertEquals("Persona fisica", natura.enumLabels.get(1));
        SchemaNode cf = find(attore, "codiceFiscale");
        assertEquals("CodiceFiscale", cf.annotation.simpleTypeName);
        assertEquals(16, cf.annotation.length);
        assertEquals("[A-Z0-9]{11,16}", cf.annotation.patterns.get(0));
        assertEquals(0, find(attore, "indirizzo").minOccurs);
        SchemaNode data = find(root, "dataUdienza");
        assertEquals(DataType.tpDate, data.annotation.dataType);
        // Date bounds are kept as yyyyMMdd text.
        assertEquals("20000101", data.annotation.minInclusiveDate);
        assertEquals("20991231", data.annotation.maxInclusiveDate);
        SchemaNode giorni = find(root, "giorniComparizione");
        assertEquals(DataType.tpInt, giorni.annotation.dataType);
        assertEquals(1, giorni.annotation.minInclusive);
        assertEquals(365, giorni.annotation.maxInclusive);
        assertEquals(DataType.tpCurrency, find(root, "Importo").annotation.dataType);
        assertEquals(NodeKind.tnModelGrChoice, find(root, "choice").nodeKind);
        assertEquals(2, find(root, "choice").getChildCount());
        // key/keyref records and the fields they select
        Vector constraints = SchemaTreeBuilder.getTree(attore).identityConstraints;
        IdentityConstraint key = SchemaTreeBuilder.findConstraint(constraints, "chiaveParte");
        IdentityConstraint keyRef = SchemaTreeBuilder.findConstraint(constraints, "rifParte");
        assertEquals(IdentityConstraintKind.icKey, key.kind);
        assertEquals(IdentityConstraintKind.icKeyRef, keyRef.kind);
        // The keyref record points at the very key record it refers to.
        assertSame(key, keyRef.referencedKey);
        assertEquals(2, key.selectedNodes.length);
        // Each attribute lists the constraints that select it.
        assertEquals("[chiaveParte]", attr(find(root, "Convenuto"), "ID").constraintNames.toString());
        assertEquals("[rifParte]", attr(find(root, "parteRappresentata"), "ref").constraintNames.toString());
        // the non-introductory act
        SchemaNode generic = (SchemaNode) build(ATTI + "AttoGenerico.xsd", "http://schemi.processotelematico.giustizia.it/sicid/generici/v1", "AttoGenerico").getRoot();
        assertEquals(DataType.tpDate, find(generic, "dataAtto").annotation.dataType);
    }

    @Test
    public void treeValuesAreWrittenAsValidDatiAtto() throws Exception {
        SchemaTreeModel tree = build(INTRO, INTRO_NS, "AttoCitazione");
        SchemaNode root = (SchemaNode) tree.getRoot();
        SchemaNode attore = party(root, "Attore", "1", "Rossi", "Mario", "RSSMRA70A01H501U");
        party(root, "Convenuto", "2", "Bianchi", "Luigi", "BNCLGU60B02F205X");
        SchemaNode avvocato = newRow(find(root, "Avvocato"));
        find(avvocato, "cognome").annotation.value = "Verdi";
        find(avvocato, "nome").annotation.value = "Anna";
        find(avvocato, "codiceFiscale").annotation.value = "VRDNNA75C41L219K";
        attr(newRow(find(avvocato, "parteRappresentata")), "ref").value = "1";
        find(root, "dataUdienza").annotation.value = "2014-03-15";
        // 0 picks the first branch of the choice.
        find(root, "choice").annotation.value = 0;
        find(root, "Importo").annotation.value = "518.00";
        attr(find(root, "destinazione"), "ufficio").value = "0480170099";
        attr(find(root, "destinazione"), "ruolo").value = "Contenzioso";
        find(root, "Oggetto").annotation.value = "101001";

        Document doc = SchemaTreeBuilder.toDocument(tree);
        // Null means the document validated.
        assertNull(validate(doc));
        // the names ActPanel reads
        Element actor = (Element) doc.getElementsByTagName("pt:Attore").item(0);
        assertEquals("1", actor.getAttribute("ID"));
        assertEquals("Rossi", actor.getElementsByTagName("at:denominazione").item(0).getTextContent());
        assertEquals("1", ((Element) doc.getElementsByTagName("at:parteRappresentata").item(0)).getAttribute("ref"));
        assertEquals("518.00", doc.getElementsByTagName("pt:Importo").item(0).getTextContent());

        find(attore, "codiceFiscale").annotation.value = null;
        String message = validate(SchemaTreeBuilder.toDocument(tree));
        // With the required fiscal code cleared, the message starts with CRLF and names the party
        // by surname and name.
        assertTrue(message, message.startsWith("\r\nAnagrafica \"Rossi Mario\":\r\n"));
    }

    @Test
    public void handWrittenDatiAttoIsReadBackAndRewrittenUnchanged() throws Exception {
        SchemaTreeModel tree = build(INTRO, INTRO_NS, "AttoCitazione");
        SchemaTreeBuilder.parseInto(tree, handWritten(), false, true);
        SchemaNode root = (SchemaNode) tree.getRoot();
        SchemaNode attore = find(root, "Attore");
        // Two actor rows read from the file.
        assertEquals(2, attore.nestedModels.size());
        SchemaNode first = row(attore, 0);
        assertEquals("1", attr(first, "ID").value);
        assertEquals("PFI", attr(first, "naturaGiuridica").value);
        assertEquals("Mario", find(first, "nome").annotation.value);
        assertEquals("Roma", find(first, "localita").annotation.value);
        // A present optional element with no value reads as TRUE; the absent one in row 1 stays
        // null.
        assertEquals(Boolean.TRUE, find(first, "indirizzo").annotation.value);
        assertNull(find(row(attore, 1), "indirizzo").annotation.value);
        // The summary joins the row's values with " - ".
        assertTrue(first.valueSummary, first.valueSummary.startsWith("PFI - Rossi - Mario - RSSMRA70A01H501U"));
        assertEquals(2, find(row(find(root, "Avvocato"), 0), "parteRappresentata").nestedModels.size());
        assertEquals(0, find(root, "choice").annotation.value);
        assertEquals("2014-03-15", find(root, "dataUdienza").annotation.value);
        // Highest id read is 3, so the next key gets 4.
        assertEquals(3, tree.idCounter);

        String expected = text(new String(Files.readAllBytes(new File(handWritten()).toPath()), "UTF-8"));
        File saved = tmp.newFile("DatiAtto.xml");
        XmlUtils.saveDocument(saved.getPath(), SchemaTreeBuilder.toDocument(tree));
        // Written back, the text equals the file from the root element on, and the same holds
        // after reading the saved copy again.
        assertEquals(expected, text(new String(Files.readAllBytes(saved.toPath()), "UTF-8")));
        SchemaTreeModel again = build(INTRO, INTRO_NS, "AttoCitazione");
        SchemaTreeBuilder.parseInto(again, saved.getPath(), false, true);
        assertEquals(expected, text(XmlUtils.serialize(SchemaTreeBuilder.toDocument(again))));
    }

    @Test
    public void keysGetNewIdsAndReferencedKeysCannotBeDeleted() throws Exception {
        SchemaTreeModel tree = build(INTRO, INTRO_NS, "AttoCitazione");
        SchemaTreeBuilder.parseInto(tree, handWritten(), false, true);
        SchemaNode root = (SchemaNode) tree.getRoot();
        // a new party gets the next id; a representation offers every party id with its summary
        SchemaNode added = newRow(find(root, "Convenuto"));
        AttributeDecl id = attr(added, "ID");
        assertEquals(IdentityConstraintKind.icKey, SchemaTreeBuilder.resolveKeyRef(id, added, new Vector()));
        // A key attribute gets the next id: counter 3 plus one.
        assertEquals("4", id.value);
        SchemaNode rapp = newRow(find(row(find(root, "Avvocato"), 0), "parteRappresentata"));
        Vector choices = new Vector();
        assertEquals(IdentityConstraintKind.icKeyRef, SchemaTreeBuilder.resolveKeyRef(attr(rapp, "ref"), rapp, choices));
        assertEquals("1", ((SchemaReference) choices.get(0)).id);
        assertTrue(((SchemaReference) choices.get(0)).description.startsWith("PFI - Rossi - Mario"));
        // One choice per party id: the three read and the one just added.
        assertEquals(4, choices.size());
        // Rossi (ID 1) is represented by the lawyer, Bianchi (ID 3) is not
        SchemaNode attore = find(root, "Attore");
        String[] message = new String[1];
        // Party 1 is referenced by the lawyer's representation, so deletion is refused with a
        // message.
        assertFalse(SchemaTreeBuilder.canDeleteKeyValue(tree, (SchemaTreeModel) attore.nestedModels.get(0), message));
        assertTrue(message[0], message[0].startsWith("Elemento utilizzato da ") && message[0].endsWith(": impossibile eliminare"));
        // The first defendant, ID 3, is not referenced.
        assertTrue(SchemaTreeBuilder.canDeleteKeyValue(tree, (SchemaTreeModel) find(root, "Convenuto").nestedModels.get(0), message));
    }

    SchemaTreeModel buildInline(String element) throws Exception {
        File xsd = tmp.newFile();
        // Every inline schema uses namespace urn:t with qualified elements and root E.
        Files.write(xsd.toPath(), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'"
                + " elementFormDefault='qualified'>" + element + "</xs:schema>").getBytes());
        return build(xsd.getPath(), "urn:t", "E");
    }

    @Test
    public void occurrencesBeyondMaxOccursAreDropped() throws Exception {
        SchemaTreeModel tree = buildInline("<xs:element name='E'><xs:complexType><xs:sequence>"
                + "<xs:element name='voce' type='xs:string' maxOccurs='2'/></xs:sequence></xs:complexType></xs:element>");
        // Three occurrences where maxOccurs is 2.
        SchemaTreeBuilder.loadFromText(tree, "<E xmlns='urn:t'><voce>a</voce><voce>b</voce><voce>c</voce></E>", false, true);
        // The third is dropped both in the tree and in the written document.
        assertEquals(2, find((SchemaNode) tree.getRoot(), "voce").nestedModels.size());
        assertEquals(2, SchemaTreeBuilder.toDocument(tree).getElementsByTagName("voce").getLength());
    }

    @Test
    public void globalAttributeUsedByReferenceIsReadAndWritten() throws Exception {
        SchemaTreeModel tree = buildInline("<xs:attribute name='codice' type='xs:string'/><xs:element name='E'><xs:complexType>"
                + "<xs:attribute xmlns:t='urn:t' ref='t:codice' use='required'/></xs:complexType></xs:element>");
        SchemaNode e = find((SchemaNode) tree.getRoot(), "E");
        // The referenced global attribute becomes the element's only attribute and keeps
        // use='required'.
        assertEquals(1, e.allAttributes.size());
        assertTrue(attr(e, "codice").required);
        SchemaTreeBuilder.loadFromText(tree, "<E xmlns='urn:t' codice='X1'/>", false, true);
        assertEquals("X1", SchemaTreeBuilder.toDocument(tree).getDocumentElement().getAttribute("codice"));
    }

    @Test
    public void unsupportedConstructsAreRefused() throws Exception {
        String[][] cases = {
            {"<xs:element name='E' type='xs:anyURI'/>", "tipo base \"anyURI\" non gestito"},
            {"<xs:element name='E'><xs:simpleType><xs:list itemType='xs:int'/></xs:simpleType></xs:element>", "list non gestita"},
            {"<xs:element name='E'><xs:complexType><xs:sequence><xs:any/></xs:sequence></xs:complexType></xs:element>", "wildcard non gestito"},
        };
        for (String[] c : cases) {
            try {
                buildInline(c[0]);
                // If no SchemaError is thrown, fail's AssertionError passes the catch and fails
                // the test.
                fail(c[1]);
            } catch (SchemaError e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }
}
