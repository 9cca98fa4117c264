package it.netservice.bmaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.URLDataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import app.mail.StreamDataSource;

/**
 * One attachment of a telematic-process envelope: a name, a type code and a content source. The
 * content can be zipped when the MIME part is built.
 */
public class PTEnvelopePart {

    /**
     * Type code of the main act; isMain compares against this value only.
     */
    public static final String PTENV_MAINPART = "ATTO";
    public static final String PTENV_SIMPLEPART = "SM";
    public static final String PTENV_IRPART = "IR";
    public static final String PTENV_PLPART = "PL";
    public static final String PTENV_DAPART = "DA";
    
    private String type;
    private String name;
    private boolean compressed;
    private DataSource content;
    
    /**
     * Costruttore della parte di un envelope di un messaggio del
     * processo telematico.
     * 
     * @param name Il nome dell'allegato
     * @param type Il tipo di allegato dell'allegato come stringa (ad esempio SM)
     */
    public PTEnvelopePart(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Indica se la parte è l'atto principale.
     */
    public boolean isMain() {
        return PTENV_MAINPART.equals(type);
    }
    
    /**
     * Restituisce il tipo di allegato dell'allegato.
     */
    public String getType() {
        return type;
    }

    /**
     * Imposta il tipo di allegato dell'allegato.
     */    
    public void setType(String type) {
        this.type = type;
    }
    
    /**
     * Restituisce il nome dell'allegato, in caso di compressione 
     * non verrà aggiunto automaticamente il suffisso .zip. 
     * Il nome viene automaticamente utilizzato per la scrittura 
     * dei dati in zip per nominare l'entry all'interno del file compresso.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Imposta il nome dell'allegato, in caso di compressione 
     * non verrà aggiunto automaticamente il suffisso .zip. 
     * Il nome viene automaticamente utilizzato per la scrittura 
     * dei dati in zip per nominare l'entry all'interno del file compresso.
     */
    public void setName(String name) {
        this.name = name;        
    }

    /**
     * Restituisce lo stato di compressione dell'allegato, se true i dati
     * verranno automaticamente compressi in ZIP nella generazione della parte.
     */
    public boolean isCompressed() {
        return compressed;
    }
    
    /**
     * Imposta lo stato di compressione dell'allegato, se true i dati
     * verranno automaticamente compressi in ZIP nella generazione della parte.
     */    
    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
    
    public void setContent(byte[] content, String mimeType) throws IOException {
        setContent(new StreamDataSource(content,mimeType));
    }

    public void setContent(InputStream in, String mimeType) throws IOException {
        setContent(new StreamDataSource(in,mimeType));
    }
    
    /**
     * The source is stored as given and read only later, when the body part is built or written.
     */
    public void setContent(DataSource source) throws IOException {
        this.content = source;
    }
        
    /**
     * With compression on, the file name and Content-Location get ".zip" appended while the zip
     * entry keeps the plain name. For example "atto.xml" becomes "atto.xml.zip" holding entry
     * "atto.xml".
     */
    protected MimeBodyPart generateBodyPart() throws MessagingException, IOException {    
        DataHandler dh = compressed ? _zipDataHandler(): new DataHandler(content);
        String partName = compressed ? name + ".zip" : name;
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(dh);
        part.setFileName(partName);
        part.setHeader("Content-Location",partName);
        return part;
    }
    
    /**
     * Writes the content as a single-entry zip into a temp file and returns a handler that reads
     * that file through a file URL.
     */
    private DataHandler _zipDataHandler() throws IOException {
        // Zip su file temporaneo
        File zipFile = File.createTempFile("envpart",".zip");            
        // The file must outlive this method because the returned handler reads it lazily; it is
        // removed only at JVM exit.
        zipFile.deleteOnExit();
        OutputStream out = new FileOutputStream(zipFile);            
        InputStream in = content.getInputStream();            
        ZipEntry zipEntry = new ZipEntry(name);            
        ZipOutputStream zipOut = new ZipOutputStream(out);            
        try {
            zipOut.putNextEntry(zipEntry);
            int ch = 0;
            while((ch = in.read())!=-1) {
                zipOut.write(ch);
            }
            zipOut.closeEntry();
        } finally {
            in.close();
            // Closing the zip stream writes the zip directory and closes the file stream, so it
            // must finish before the URL source is read.
            zipOut.close();
        }
        URL zipUrl = new URL("file","",zipFile.getAbsolutePath());            
        return new DataHandler(new URLDataSource(zipUrl));
    }    
}
