/*
 * Builds the MIME envelope of a message as one multipart: an XML index first, then the main part,
 * then each attachment in the order it was added. Parts are kept in a map under generated IDs,
 * with the main part's ID held apart and attachment IDs in a list that fixes their order. Callers
 * add or remove parts, then call writeTo, which fails unless a main part is set.
 */
package it.netservice.bmaker;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import app.cache.AttributeEscaper;
import app.mail.StreamDataSource;

public class PTEnvelope {
    
    /**
     * Holds the main part and all attachments under their generated IDs; HashMap keeps no order,
     * so attachIds supplies it.
     */
    private Map parts = new HashMap();
    private List attachIds = new LinkedList();
    private String mainId;
    
    /**
     * Costruttore dell'envelope
     */
    public PTEnvelope() {
        // Nothing to do...
    }
    
    /**
     * Costruttore dell'envelope con atto principale 
     */
    public PTEnvelope(PTEnvelopePart main) {
        this();
        if (!main.isMain()) throw new IllegalArgumentException("La parte aggiunta deve essere l'atto principale!");
        addPart(main);
    }

    /**
     * Aggiunge una parte al messaggio creando un identificativo
     * @param part la parte da aggiungere
     * @return L'id della parte per la gestione dell'indice
     */
    public String addPart(PTEnvelopePart part) {
        // A fresh random ID per call, so adding the same part object twice gives two separate
        // entries.
        String partId = "part" + UUID.randomUUID().toString();
        parts.put(partId,part);
        if (part.isMain()) {
            // Only one main part is kept: the previous main is dropped from the map. On the first
            // main, mainId is null and HashMap's remove of a null key changes nothing.
            parts.remove(mainId);
            mainId = partId;
        } else {
            attachIds.add(partId);  
        }
        return partId;
    }
    
    /**
     * Rimuove una parte all'envelope dall'identificativo
     * @param partId
     */
    public void removePart(String partId) {
        PTEnvelopePart part = (PTEnvelopePart)parts.remove(partId);
        // Removing the main clears mainId, so writeTo throws until a new main is added; an unknown
        // ID leaves everything unchanged.
        if (part!=null && part.isMain()) {
            mainId = null;
        } else if (part != null) {
            attachIds.remove(partId);
        }
    }
    
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        if (mainId==null) throw new MessagingException("Parte principale non definita!");        
        MimeMultipart mp = new MimeMultipart();
        // The index goes first, and its entries follow the same order as the parts that come after
        // it.
        mp.addBodyPart(_generateIndex());        
        mp.addBodyPart(_generatePart(mainId));
        Iterator iterator = attachIds.iterator();
        while(iterator.hasNext()) {
            mp.addBodyPart(_generatePart((String)iterator.next()));    
        }        
        MimeMessage msg = new MimeMessage(Session.getDefaultInstance(System.getProperties()));        
        msg.setContent(mp);
        msg.saveChanges();        
        msg.writeTo(out);        
    }
    
    private MimeBodyPart _generateIndex() throws IOException, MessagingException {
        StringBuffer wrt = new StringBuffer();
        wrt.append("<?xml version='1.0'?>");
        wrt.append("<!DOCTYPE IndiceBusta SYSTEM \"IndiceBusta.dtd\">");
        wrt.append("<IndiceBusta>");
        PTEnvelopePart main = (PTEnvelopePart)parts.get(mainId);
        // The ID written here is the same map key that _generatePart sets as Content-ID, which is
        // how each index entry points to its part.
        wrt.append("<Atto Nome=\"" + AttributeEscaper.escaper.escape(main.getName()) + "\" ID=\"" + mainId + "\"/>");
        Iterator iterator = attachIds.iterator();
        while(iterator.hasNext()) {
            String partId = (String)iterator.next();
            PTEnvelopePart part = (PTEnvelopePart)parts.get(partId);
            wrt.append("<Allegato Nome=\"" + AttributeEscaper.escaper.escape(part.getName()) + "\" Tipo=\"" + part.getType() + "\" ID=\"" + partId + "\"/>");
        }
        wrt.append("</IndiceBusta>");
        MimeBodyPart bp = new MimeBodyPart();
        bp.setFileName("IndiceBusta.xml");
        bp.setContentID("IndiceBusta.xml");
        bp.setDataHandler(new DataHandler(
            new StreamDataSource(wrt.toString().getBytes("UTF-8"), "text/xml")));
        return bp;
    }
    
    private MimeBodyPart _generatePart(String partId) throws IOException, MessagingException {
        PTEnvelopePart part = (PTEnvelopePart)parts.get(partId);
        MimeBodyPart bp = part.generateBodyPart();
        // Overrides any Content-ID from the part with its map key, keeping it equal to the index
        // entry.
        bp.setContentID(partId);
        return bp;          
    }
}
