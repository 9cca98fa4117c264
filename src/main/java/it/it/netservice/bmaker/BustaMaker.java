package it.netservice.bmaker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileTypeMap;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;

import app.mail.StreamDataSource;

/**
 * Builds the outer MIME message: an InfoInoltro XML part plus the encrypted envelope. The envelope
 * is single-use and is reset after every generate call.
 */
public class BustaMaker {
    
    private PTEnvelope envelope = new PTEnvelope();
    private FileTypeMap typeMap = FileTypeMap.getDefaultFileTypeMap();
    /**
     * The ${...} placeholders are filled by _expand from the generate arguments.
     */
    private static String infoInoltro = "<!DOCTYPE InfoInoltro SYSTEM " +
        "\"http://schemi.processotelematico.giustizia.it/Schemi/InfoInoltro.dtd\">" +
        "<InfoInoltro><IdMsgPdA><CodicePdA/><Anno/><IdMsg/></IdMsgPdA>" +
        "<Mittente ruolo=\"${ruolo-mittente}\"><CodiceFiscale>${codice-fiscale-mittente}</CodiceFiscale></Mittente>" +
        "<Destinatario><CodiceUG>${codice-ug}</CodiceUG></Destinatario><IdMsgMitt>${id-messaggio-mittente}</IdMsgMitt></InfoInoltro>";
    
    public BustaMaker() {
    }
    
    /**
     * Genera la busta (Multipart/Mixed) cifrata per il ministero della giustizia
     * 
     * @param ministero Il certificato del ministero
     * @param idBusta L'id busta assegnato dal PdA
     * @param codiceUfficio Il codice dell'ufficio  UG destinatario
     * @param mittente Il codice fiscale mittente
     * @param ruolo L'oggetto del ruolo ministeriale
     * @param out L'output stream abilitato alla ricezione del contenuto
     * @throws Exception
     */
    public void generate(
        Certificate ministero, 
        String idBusta,
        String codiceUfficio,
        String mittente,
        String ruolo,
        OutputStream out) throws Exception {

        List parts = new LinkedList();

        try {

            // Generazione dell'envelope
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            envelope.writeTo(bout);
            
            // Cifratura Envelope
            CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
            // The certificate must be an X509Certificate, or this cast throws ClassCastException.
            gen.addKeyTransRecipient((X509Certificate)ministero);        
            CMSProcessableByteArray processable = new CMSProcessableByteArray(bout.toByteArray());
            // Triple-DES CBC through the "BC" provider, which must be registered in the JVM before
            // this runs.
            CMSEnvelopedData envData = gen.generate(processable,CMSEnvelopedDataGenerator.DES_EDE3_CBC, "BC");            
            byte[] encoded = envData.getEncoded();
        
            // Carico le variabili
            Properties props = new Properties();

            // Preparo la parte contenente le informazioni sull'inoltro
            props.setProperty("ruolo-mittente", ruolo);
            // Properties rejects null values, so every generate argument must be non-null or a
            // NullPointerException is thrown.
            props.setProperty("codice-fiscale-mittente", mittente);
            props.setProperty("codice-ug", codiceUfficio);
            props.setProperty("id-messaggio-mittente", idBusta);

            MimeBodyPart infoInoltroPart = new MimeBodyPart();
            // getBytes uses the platform default charset, so non-ASCII values depend on the JVM
            // setting.
            infoInoltroPart.setDataHandler(new DataHandler(
                new StreamDataSource(_expand(infoInoltro,props).getBytes(), "text/xml")));
            infoInoltroPart.setContentID("InfoInoltro.xml");
            infoInoltroPart.setHeader("Content-Location", "InfoInoltro.xml");
            infoInoltroPart.setHeader("Content-Transfer-Encoding", "quoted-printable");

            // Preparo la parte contenente l'atto principale
            MimeBodyPart attoPart = new MimeBodyPart();
            attoPart.setContentID("Atto.enc");
            attoPart.setHeader("Content-Location","Atto.enc");
            attoPart.setDataHandler(new DataHandler(new StreamDataSource(encoded, "application/octet-stream")));
            
            // Genero le parti definitive
            parts.add(infoInoltroPart);
            // Parts are written in list order: InfoInoltro first, then Atto.enc.
            parts.add(attoPart);
            _writeParts(parts,out); 
        } finally {
            parts.clear();
            // Runs even on failure, so the next call starts from an empty envelope. The main part
            // and attachments must be set again for every busta.
            envelope = new PTEnvelope();
        }
    }
    
    /**
     * Imposta il file sorgente dell'atto principale da cifrare
     * @param daFile il file che contiene l'atto principale pronto per la cifratura
     */
    public void setMainPart(File daFile) throws IOException,MessagingException {
        // The content type is fixed whatever the file holds. A second call replaces the previous
        // main part.
        PTEnvelopePart part = new PTEnvelopePart(daFile.getName(),PTEnvelopePart.PTENV_MAINPART);
        part.setContent(new FileInputStream(daFile),"application/x-pkcs7-mime");
        envelope.addPart(part);
    }

    /**
     * Aggiunge un allegato all'envelope della busta
     * @param daFile un file che verrà caricato come allegato alla busta nel momento della cifratura
     * @param type il tipo di allegato
     */    
    public void addAttachment(File daFile, String type) throws IOException, MessagingException {
        PTEnvelopePart part = new PTEnvelopePart(daFile.getName(),type);
        // The type comes from the file name through the default FileTypeMap. Attachments keep the
        // order in which they were added.
        part.setContent(new FileInputStream(daFile),typeMap.getContentType(daFile));
        envelope.addPart(part);
    }

    /**
     * espande le variabili all'interno del testo della mail
     */
    private static String _expand(String expr, Properties props) {
        // "<a>${codice-ug}</a>" with codice-ug=X gives "<a>X</a>". Unknown keys stay literal, and
        // scanning resumes after their '}'. An unclosed "${" or a final '$' runs past the end; the
        // exception is swallowed and the rest stays unexpanded.
        StringBuffer sb = new StringBuffer(expr);
        try {
            for (int i = 0; i < sb.length(); i++) {
                char ch = sb.charAt(i);
                if (ch=='$' && sb.charAt(i+1)=='{') {
                    int end = i;
                    while (sb.charAt(end) != '}') end++;
                    String val = props.getProperty(sb.substring(i+2,end));
                    if (val != null) {
                      sb.replace(i, end + 1, val);
                      // Steps back so scanning restarts at the inserted value, so a ${...} inside
                      // a value is expanded too.
                      i--;
                    }
                    else i = end;
                }
            }
        }
        catch (IndexOutOfBoundsException ignore) { }
        return sb.toString();
    }

    /**
     * Genera le parti definitive del messaggio
     */
    private void _writeParts(List parts, OutputStream out) throws IOException, MessagingException {
        MimeMultipart mp = new MimeMultipart();
        Iterator iterator = parts.iterator();
        while(iterator.hasNext()) {
            mp.addBodyPart((MimeBodyPart)iterator.next());
        }
        
        // Uses the JVM-wide default Session built from the system properties.
        MimeMessage mimeMessage = new MimeMessage(Session.getDefaultInstance(System.getProperties()));
        mimeMessage.setSentDate(new Date());        
        mimeMessage.setContent(mp);
        // saveChanges updates the headers, such as the multipart Content-Type, before writing.
        mimeMessage.saveChanges();
        mimeMessage.writeTo(out);        
        // Flushed but not closed: the caller owns the stream.
        out.flush();        
    }

}
