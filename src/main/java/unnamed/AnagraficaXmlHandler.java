package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This is a SAX event handler that validates an XML document containing information about a person
 * (nome, cognome, ...) or a company (denominazione, partita iva, ...).
 * <p>
 * In case of errors this handler will throw a SAXException which contains the name of the
 * person/company that caused the error and the actual errors.
 * <p>
 * If there are no errors this handler will be just a SAX event handler that ignores events
 */
public final class AnagraficaXmlHandler implements ContentHandler, ErrorHandler {
    /**
     * Set to false before any parse error, warning included, is rethrown, so callers that catch
     * the exception can still check it.
     */
    public boolean valid = true;
    private StringBuffer textBuffer;
    private String denomination;
    private String personName;
    private String currentElement;
    
    public AnagraficaXmlHandler() {
    	super();
    	textBuffer = new StringBuffer();
    	denomination = "";
    	personName = "";
    	currentElement = "";
    }
	
	public final void setDocumentLocator(Locator locator) {
	}
	
	public final void startDocument() {
	}
	
	public final void endDocument() {
	}
	
	/**
	 * Clearing here means the buffer holds only text since the latest start tag, so text before a
	 * child element is dropped.
	 */
	public final void startElement(String namespaceUri, String localName, String qualifiedName, Attributes attrs) {
		currentElement = qualifiedName;
		textBuffer.setLength(0);
	}
	
	public final void characters(char[] ch, int start, int length) {
		textBuffer.append(new String(ch, start, length));
	}
	
	/**
	 * A closing party element clears both names, so later errors are not tied to the previous
	 * party.
	 */
	public final void endElement(String namespaceUri, String localName, String qualifiedName) {
		if(localName.equals("denominazione") == true && namespaceUri.equals("http://schemi.processotelematico.giustizia.it/tipi/anagrafiche") == true) {
			denomination = textBuffer.toString();
		}
		else if(localName.equals("nome") == true && namespaceUri.equals("http://schemi.processotelematico.giustizia.it/tipi/anagrafiche") == true) {
			personName = textBuffer.toString();
		}
		else if(namespaceUri.equals(CourtFilingUtils.actsNamespace) == true && 
				(localName.equals("Attore") == true || localName.equals("Convenuto") == true || 
				 localName.equals("Parte") == true || localName.equals("ControParte") == true)) 
		{
			denomination = "";
			personName = "";
		}
	}
	
	public final void startPrefixMapping(String prefix, String namespaceUri) {
    }
    
    public final void endPrefixMapping(String prefix) {
    }
    
    public final void ignorableWhitespace(char[] ch, int start, int length) {
    }
    
    public final void processingInstruction(String target, String data) {
    }
    
    public final void skippedEntity(String name) {
    }
    
    public final void error(SAXParseException exception) throws SAXException {
    	throwWithContext(exception);
    }
    
    public final void fatalError(SAXParseException exception) throws SAXException {
    	throwWithContext(exception);
    }
    
    public final void warning(SAXParseException exception) throws SAXException {
    	// Warnings also abort parsing.
    	throwWithContext(exception);
    }
    
    /**
     * Processes a parsing error that invalidates the xml file.
     * The actual exception thrown will have the error message that contains the specified exception and the name of the person/company that caused the error
     * 
     * @param exception the SAX exception
     * @throws SAXException always
     */
    private void throwWithContext(SAXParseException exception) throws SAXException {
    	int pos;
    	String message;
    	
    	valid = false;
    	
    	message = exception.getMessage();
    	// A separator at index 0 is never split. Each pass turns one separator's space into CRLF,
    	// so the loop ends.
    	pos = message.indexOf(". ");
    	if(pos <= 0) {
    		pos = message.indexOf(", ");
    	}
    	// Example: "A. B, C" becomes "A.", "B," and "C" on separate lines.
    	while(pos > 0) {
    		message = message.substring(0, pos + 1).trim() + "\r\n" + message.substring(pos + 2).trim();
    		pos = message.indexOf(". ");
    		if(pos <= 0) {
        		pos = message.indexOf(", ");
        	}
    	}
    	
    	// A person name alone is never used; without a denomination the message names the last
    	// started element instead.
    	if(denomination != null && denomination.length() > 0) {
    		StringBuffer ref;
    		
    		ref = new StringBuffer();
    		ref.append(denomination);
    		if(personName != null && personName.length() > 0) {
    			ref.append(" ");
        		ref.append(personName);
    		}
    		message = "Anagrafica \"" + ref.toString() + "\":\r\n" + message;
    	}
    	else if(currentElement != null && currentElement.length() > 0) {
    		message = "elemento \"" + currentElement + "\":\r\n" + message;
    	}
    	// The leading CRLF puts the whole report on its own lines.
    	message = "\r\n" + message;
    	
		throw new SAXException(message);
    }
}
