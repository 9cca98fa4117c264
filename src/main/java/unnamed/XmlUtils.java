/*
 * Static helpers for loading, building, saving and rendering W3C DOM documents, plus a small
 * holder with public state fields. Parsing goes through one InputSource method that turns off
 * external entities and returns null on parse, configuration or I/O failure, so callers such as
 * buildHtmlPage must cope with a null document. Serialization uses an identity transformer,
 * writing either to a file (errors rethrown) or to a UTF-8 string (null on error). buildHtmlPage
 * walks the parsed tree recursively through appendHtmlNode, passing every text and attribute value
 * through escapeHtml. The builder helpers create elements, text and indentation nodes owned by a
 * given document.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML document helpers
 */
public class XmlUtils
{
    /**
     * schema node
     */
    public SchemaNode source;
    /**
     * a counter
     */
    public int index;
    /**
     * a list of items
     */
    public Vector items;
    /**
     * a flag
     */
    public boolean finished;

    /**
     * empty instance constructor
     */
    public XmlUtils() 
    {
    }
    
    /**
     * load a document
     * @param path the document file path
     * @return a document
     */
    public static Document parse(String path)
    {
        // The path becomes a file URI used as the system id, so a relative path resolves against
        // the working directory and relative references inside the document resolve against the
        // file's folder; toASCIIString percent-encodes non-ASCII characters in the path.
        File file = new File(path);
        return XmlUtils.parse(new InputSource(file.toURI().toASCIIString()));
    }
    
    /**
     * load a document source
     * @param source the document source
     * @return a document, or null on error
     */
    public static Document parse(InputSource source)
    {
        Document document = null; 
        DocumentBuilderFactory documentBuilderFactory = null;
        // A fresh factory is built on every call, so these settings never leak between callers.
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setValidating(false);
        // Namespace awareness is needed by appendHtmlNode, which prints getLocalName; nodes from a
        // parser without namespace support report a null local name.
        documentBuilderFactory.setNamespaceAware(true);
        try
        {
            // keep external entities out of the parsed document
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException parserConfigurationException)
        {
            // parser without these features, keep its defaults
        }
        try 
        {
            // A new DocumentBuilder per call, since builders are not meant to be shared across
            // threads.
            document = documentBuilderFactory.newDocumentBuilder().parse(source);
            return document;
        }
        catch(SAXParseException saxParseException)
        {
            // SAXParseException extends SAXException, so it must be caught first or this branch
            // would be unreachable; it reports the line number and system id before printing the
            // wrapped cause when there is one.
            System.out.println("\n** Parsing error , line " + saxParseException.getLineNumber()+ ", uri " + saxParseException.getSystemId());
            System.out.println(" " + saxParseException.getMessage());
            Exception exception = saxParseException;
            if (saxParseException.getException() != null)
            {
                exception = saxParseException.getException();
            }
            exception.printStackTrace();
        }
        catch (SAXException saxException)
        {
            // Prefer the wrapped exception, which usually holds the real cause, when the SAX
            // exception carries one.
            Exception exception = saxException;
            if (saxException.getException() != null)
            {
                exception = saxException.getException();
            }
            exception.printStackTrace();
        }
        catch (ParserConfigurationException parserConfigurationException) 
        {
            parserConfigurationException.printStackTrace();
        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();
        }
        // Every caught failure falls through to here, so callers must check for null before using
        // the result.
        return null;
    }
    
    /**
     * overwrite a file by serializing the contents of a document
     * @param path the path of the file to overwrite
     * @param document the document
     * @throws TransformerException if the file is not written
     */
    public static void saveDocument(String path, Document document) throws TransformerException
    {
        Transformer transformer = null;
        TransformerFactory transformerFactory = null;
        DOMSource source = null;
        StreamResult result = null;
        File file = null;
        try
        {
            // newTransformer with no stylesheet is an identity copy, so the file receives the
            // document unchanged; StreamResult on a File replaces any existing contents.
            source = new DOMSource(document);
            file = new File(path);
            result = new StreamResult(file);
            transformerFactory = TransformerFactory.newInstance();
            transformer = transformerFactory.newTransformer();
            transformer.transform(source, result);
        }
        catch (TransformerConfigurationException transformerConfigurationException) 
        {
            // TransformerConfigurationException is a subclass of TransformerException, so it has
            // to be caught first; both branches log and rethrow, so the caller always learns of a
            // failed write.
            System.out.println("TransformerConfigurationException: " + transformerConfigurationException);
            throw transformerConfigurationException;
        }
        catch (TransformerException transformerException)
        {
            System.out.println("TransformerException: " + transformerException);
            throw transformerException;
        }
    }
    
    /**
     * serialize a document
     * @param document the document
     * @return the contents of the document
     */
    public static String serialize(Document document)
    {
        Transformer transformer =null;
        TransformerFactory transformerFactory = null;
        DOMSource source = null;
        ByteArrayOutputStream outputStream = null;
        StreamResult result = null;
        byte[] data = null;
        try
        {
            source = new DOMSource(document);
            outputStream = new ByteArrayOutputStream();
            result = new StreamResult(outputStream);
            transformerFactory = TransformerFactory.newInstance();
            transformer = transformerFactory.newTransformer();
            transformer.transform(source, result);
            // The identity transformer writes the xml output method in UTF-8 by default, which is
            // why the bytes are decoded with UTF-8 here.
            data = outputStream.toByteArray();
            return new String(data, StandardCharsets.UTF_8);
        }
        catch (TransformerConfigurationException transformerConfigurationException) 
        {
            System.out.println("TransformerConfigurationException: " + transformerConfigurationException);
        }
        catch (TransformerException transformerException)
        {
            System.out.println("TransformerException: " + transformerException);
        }
        // Unlike saveDocument, failures are only logged and reported as a null result.
        return null;
    }
    
    /**
     * build a visual html page representing an xml document
     * @param documentSource document source
     * @param title title
     * @param head html put at the start of the body
     * @param body not used
     */
    public static String buildHtmlPage(InputSource documentSource, String title, String head, String body)
    {
        StringBuffer stringBuffer = new StringBuffer();
        // header
        stringBuffer.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        stringBuffer.append("<html>");
        stringBuffer.append("<head>");
        stringBuffer.append("<meta content=\"text/html; charset=UTF-8\" http-equiv=\"content-type\">");
        stringBuffer.append("<title>");
        // Title and head are optional; null or empty leaves an empty title element or nothing
        // before the tree.
        if ((title != null) && (title.length() > 0))
        {
            stringBuffer.append(title);
        }
        stringBuffer.append("</title>");
        stringBuffer.append("</head>");        
        stringBuffer.append("<body>");
        if ((head != null) && (head.length() > 0))
        {
            stringBuffer.append(head);
        }
        
        try
        {
            // parse returns null on failure, and the NullPointerException from getDocumentElement
            // lands in the catch below along with any rendering error; output already appended by
            // appendHtmlNode stays in the buffer, so a page can hold a partial tree followed by
            // the error line.
            appendHtmlNode(stringBuffer, parse(documentSource).getDocumentElement());
        }
        catch(Exception exception)
        {
            stringBuffer.append("<strong><font color=red>IMPOSSIBILE VISUALIZZARE CORRETTAMENTE IL FILE DATIATTO.XML</font></strong>");
        }
        // footer
        stringBuffer.append("</body>");
        // The page is always closed, whether or not the tree was rendered.
        stringBuffer.append("</html>");
        return stringBuffer.toString();
    }
    
    /**
     * append html formatted xml nodes
     * @param stringBuffer the buffer
     * @param node the xml node to append
     */
    private static void appendHtmlNode(StringBuffer stringBuffer, Node node)
    {
        // node name
        stringBuffer.append("<li>");
        // Example: <a x="1">hi<b/></a> gives an item for a with " : hi", a list holding x : 1,
        // then a list holding an item for b; b has no children, so no list follows it.
        stringBuffer.append("<strong>");
        stringBuffer.append("<font color=blue>");
        stringBuffer.append(node.getLocalName());
        stringBuffer.append("</font>");
        stringBuffer.append("</strong>");        
        // node value
        if (node.hasChildNodes())
        {
            NodeList childNodes = node.getChildNodes();
            for (int index = 0; index < childNodes.getLength(); index++)
            {
                Node textNode = null;
                
                // CDATASection extends Text, so CDATA content is shown too; whitespace-only text
                // between child elements also adds its own " : " separator.
                if ((textNode = childNodes.item(index)) instanceof Text)
                {
                    stringBuffer.append(" : ");
                    String nodeValue = textNode.getTextContent();
                    try
                    {
                        nodeValue = new String(nodeValue.getBytes("UTF-8"), "UTF-8");
                    }
                    catch(Exception exception)
                    {
                        
                    }
                    
                    stringBuffer.append(escapeHtml(nodeValue));                    
                }
            }
        }
        // attributes
        if (node.hasAttributes())
        {
            stringBuffer.append("<ul>");
            NamedNodeMap namedNodeMap = node.getAttributes();
            for (int index = 0; index < namedNodeMap.getLength(); index++)
            {
                Node attribute = namedNodeMap.item(index);                
                stringBuffer.append("<li>");
                stringBuffer.append("<i>");
                stringBuffer.append("<strong>");
                stringBuffer.append("<font color=green>");
                // getNodeName keeps any prefix, so namespace declarations such as xmlns:p appear
                // here as attributes, because the namespace-aware parser keeps them.
                stringBuffer.append(attribute.getNodeName());
                stringBuffer.append("</font>");
                stringBuffer.append("</strong>");
                stringBuffer.append(" : ");
                
                String attributeValue = attribute.getNodeValue();
                try
                {
                    attributeValue = new String(attributeValue.getBytes("UTF-8"), "UTF-8");
                }
                catch(Exception exception)
                {
                    
                }
                stringBuffer.append(escapeHtml(attributeValue));                    
                
                stringBuffer.append("</i>");
                stringBuffer.append("</li>");    
            }
            stringBuffer.append("</ul>");
        }
        // children
        if (node.hasChildNodes())
        {
            // The list is opened whenever the node has any child, so an element holding only text
            // still gets an empty list.
            stringBuffer.append("<ul>");
            NodeList childNodes = node.getChildNodes();
            for (int index = 0; index < childNodes.getLength(); index++)
            {
                Node childNode = null;
                // Only Element children recurse; comments and processing instructions are skipped,
                // and recursion depth equals the document's nesting depth.
                if ((childNode = childNodes.item(index)) instanceof Element)
                {
                    appendHtmlNode(stringBuffer, childNode);
                }
            }
            stringBuffer.append("</ul>");
        }
        stringBuffer.append("</li>");
    }
    
    /**
     * escape markup characters of a text shown in html
     * @param text the text, may be null
     * @return the escaped text, or null
     */
    private static String escapeHtml(String text)
    {
        // A null result appended to a StringBuffer shows as the text "null".
        if (text == null)
        {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); index++)
        {
            char character = text.charAt(index);
            // Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; single quotes pass through
            // unchanged.
            switch (character)
            {
                case '<':
                    stringBuilder.append("&lt;");
                break;
                case '>':
                    stringBuilder.append("&gt;");
                break;
                case '&':
                    stringBuilder.append("&amp;");
                break;
                case '"':
                    stringBuilder.append("&quot;");
                break;
                default:
                    stringBuilder.append(character);
                break;
            }
        }
        return stringBuilder.toString();
    }
    
    /**
     * get the value of a node, every node or leaf
     * @param node the node
     * @return the text value of a node, will return empty string if any child of this node is an element node
     */
    public static String getTextValue(Node node)
    {
        String nodeValue = null;
        // Text, CDATA, comment and attribute nodes carry their own value and return it directly;
        // elements and documents report null and fall through to their children.
        if ((nodeValue = node.getNodeValue()) != null)
        {
            return nodeValue;
        }
        NodeList childNodes = null;
        String nodeText = "";
        if ((childNodes = node.getChildNodes()) != null)
        {
            int count = childNodes.getLength();
    
            // Children are scanned in order and the first deciding child wins, with no
            // concatenation: <a>x<b/></a> returns "x", <a> <b/></a> returns "" once the element is
            // reached, and <a>x<![CDATA[y]]></a> returns "x".
            for (int index = 0; index < count; index++)
            {
                switch (childNodes.item(index).getNodeType())
                {
                    case Node.ELEMENT_NODE:
                        return "";
                    case Node.TEXT_NODE:
                        // Whitespace-only text is skipped but still left in nodeText, and the
                        // returned text is not trimmed.
                        if (((nodeText = childNodes.item(index).getNodeValue()) != null) && (nodeText.trim().length() > 0))
                        {
                            return nodeText;
                        }
                    break;
                    case Node.CDATA_SECTION_NODE:
                        // CDATA is returned even when empty or blank, unlike plain text.
                        if ((nodeText = childNodes.item(index).getNodeValue()) != null)
                        {
                            return nodeText;
                        }
                    break;
                    default:
                    break;
                }
            }
        }
        // Either "" for no children, or the last whitespace-only text read, so <a>\n  </a> returns
        // "\n  " rather than "".
        return nodeText;
    }
    
    /**
     * append a text node
     * @param parentNode the parent node
     * @param text the text
     */
    public static void appendText(Node parentNode, String text)
    {
        // getOwnerDocument is null for a Document node, so parentNode must be an element or other
        // node inside a document.
        parentNode.appendChild(parentNode.getOwnerDocument().createTextNode(text));
    }

    public static Vector getChildElements(Node parent)
    {
        NodeList nodeList = null;
        // A null parent gives null rather than an empty vector; otherwise the result holds only
        // direct element children in document order.
        if ((parent != null) && ((nodeList = parent.getChildNodes()) != null))
        {
            Vector vector = new Vector();
            for (int index = 0; index < nodeList.getLength(); index++)
            {
                if (nodeList.item(index).getNodeType() == Node.ELEMENT_NODE)
                {
                    vector.add(nodeList.item(index));
                }
            }
            return vector;
        }
        return null;
    }
    
    public static Document createDocument(String rootName)
    {
        // This factory is left at its defaults, so unlike parse it is not namespace aware, and the
        // root is created without a namespace.
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance(); 
        DocumentBuilder documentBuilder = null;
        try
        {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException exception)
        {
            // rethrown unwrapped, without declaring it
            throw sneakyThrow(exception);
        }
        final Document document = documentBuilder.newDocument();
        // A null or blank root name leaves the document with no root element.
        if ((rootName != null) && (rootName.trim().length() > 0))
        {
            document.appendChild(document.createElement(rootName));
        }
        return document;
    }
    
    private static void initElement(Element element, Document document, String text, String[] attributeNames, String[] attributeValues)
    {
        if ((attributeNames != null) && (attributeValues != null))
        {
            // attributeValues needs at least as many entries as attributeNames, since it is read
            // by the same index; pairs with either side null are skipped.
            for (int index = 0; index < attributeNames.length; index++)
            {
                if ((attributeNames[index] != null) && (attributeValues[index] != null))
                {
                    element.setAttribute(attributeNames[index], attributeValues[index]);
                }
            }
        }
        // Text that is null or only whitespace adds no text node.
        if ((text != null) && (text.trim().length() > 0))
        {
            element.appendChild(document.createTextNode(text));
        }
    }
    
    /**
     * create a new element
     * @param document which document create
     * @param tagName tag name
     * @param text text child for this new node
     * @param attributeNames attribute names
     * @param attributeValues attribute values
     */
    public static Element createElement(Document document, String tagName, String text, String[] attributeNames, String[] attributeValues)
    {
        Element element = document.createElement(tagName);
        initElement(element, document, text, attributeNames, attributeValues);
        return element;
    }
    
    /**
     * create a new namespaced element, attributes are not applied
     * @param document which document create
     * @param namespaceURI namespace uri
     * @param qualifiedName qualified name
     * @param text text child for this new node
     * @param attributeNames attribute names
     * @param attributeValues attribute values
     */
    public static Element createElementNS(Document document, String namespaceURI, String qualifiedName, String text, String[] attributeNames, String[] attributeValues)
    {
        Element element = document.createElementNS(namespaceURI, qualifiedName);
        // The attribute arrays are not passed on, so only the text child is applied.
        initElement(element, document, text, null, null);
        return element;
    }

    public static void appendIndent(Node node, int depth) 
    {
        // Two text nodes are added: a newline, then two spaces per depth level; depth 3 gives six
        // spaces, and depth zero or less still appends an empty text node.
        XmlUtils.appendText(node, "\n"); //$NON-NLS-1$
        // 32 is only the starting capacity; the builder grows for deeper levels.
        final StringBuilder stringBuilder = new StringBuilder(32);
        for (int index = 0; index < depth; index++)
        {
            stringBuilder.append("  "); //$NON-NLS-1$
        }
        XmlUtils.appendText(node, stringBuilder.toString());
    }

    public static Node appendIndented(Node node, Node child, int depth) 
    {
        // Indentation goes only before the child; nothing is added after it, so any closing
        // indentation before the parent's end tag must be appended separately.
        XmlUtils.appendIndent(node, depth);
        // Returns the appended child; if it is already in the tree, appendChild moves it here.
        return node.appendChild(child);
    }

    public XmlUtils(WizardPanel p) {
        // Starts with no schema node, index zero, an empty list and the flag cleared.
        this.source = null;
        this.index = 0;
        this.items = new Vector();
        this.finished = false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
    {
        // The cast to T is erased and never checked at run time, so the original throwable is
        // thrown as is while callers see T inferred as unchecked; the method never returns, and
        // its return type lets callers write throw so the compiler treats that branch as ending
        // there.
        throw (T) throwable;
    }
}
