/*
 * SAX error handler that prints each warning, error and fatal error to the given stream with a
 * severity prefix and never rethrows, leaving the parser to decide whether to go on.
 */
package unnamed;

import java.io.PrintStream;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

// Stampa gli avvisi e gli errori del parser degli schemi.
public class PrintingErrorHandler implements ErrorHandler {
    private final PrintStream out;

    public PrintingErrorHandler(PrintStream out) {
        this.out = out;
    }

    public void warning(SAXParseException e) {
        out.println("warning: " + e.getMessage());
    }

    public void error(SAXParseException e) {
        out.println("error: " + e.getMessage());
    }

    public void fatalError(SAXParseException e) {
        out.println("fatal error: " + e.getMessage());
    }
}
