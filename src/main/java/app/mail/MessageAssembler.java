/*
 * Collects MailPart objects under random ids built from "part" plus a UUID, keeping one main part
 * and an insertion-ordered list of attachment ids, and writes them out as a MIME multipart
 * message. writeTo needs a main part to have been added first. Its output is an XML index part,
 * then the main part, then the attachments in the order they were added. Checked exceptions are
 * rethrown unwrapped through sneakyThrow.
 */
package app.mail;

import java.util.UUID;

public final class MessageAssembler {
  /**
   * Mail parts indexed by ID
   */
  private java.util.Map partsById;
  /**
   * Attachment mail part IDs
   */
  private java.util.List attachmentIds;
  /**
   * Main mail part ID
   */
  private String mainPartId;

  /**
   * Costruttore
   */
  public MessageAssembler() {
    super();
    partsById = new java.util.HashMap();
    attachmentIds = new java.util.LinkedList();
  }

  /**
   * 
   * @param part MailPart
   * @return String
   */
  public final String addPart(final MailPart part) {
    String id = "part" + UUID.randomUUID().toString();
    partsById.put(id, part);
    // A second main part replaces the first, and the old map entry is dropped. On the first call
    // mainPartId is null, and HashMap.remove(null) does nothing.
    if (part.isMain()) {
      partsById.remove(mainPartId);
      mainPartId = id;
    }
    else
      attachmentIds.add(id);
      
    return id;
  }

  /**
   * 
   * @param out OutputStream
   * @throws IOException
   */
  public final void writeTo(java.io.OutputStream out) {
    try {
      // Fails before any part is built when no main part exists.
      if (mainPartId == null)       
        throw new javax.mail.MessagingException("Parte principale non definita!");
      
      javax.mail.internet.MimeMultipart mparts = new javax.mail.internet.MimeMultipart();
      
      // The index goes first, so the part order is index, main part, then attachments.
      mparts.addBodyPart(buildIndexPart());
      mparts.addBodyPart(buildBodyPart(mainPartId));
      for (java.util.Iterator iter=attachmentIds.iterator(); iter.hasNext();)
        mparts.addBodyPart(buildBodyPart((String)iter.next()));
      
      javax.mail.internet.MimeMessage mmsg = new javax.mail.internet.MimeMessage(javax.mail.Session.getDefaultInstance(java.lang.System.getProperties()));
      mmsg.setContent(mparts);
      // saveChanges fills in the MIME headers, such as the multipart boundary, before the message
      // is written.
      mmsg.saveChanges();
      mmsg.writeTo(out);
    }
    catch (Exception ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 
   * @return MimeBodyPart
   */
  private javax.mail.internet.MimeBodyPart buildIndexPart() {
    try {
      MailPart part;
      StringBuffer sb = new StringBuffer();
      sb.append("<?xml version='1.0' encoding='UTF-8'?>");
      sb.append("<!DOCTYPE IndiceBusta SYSTEM \"IndiceBusta.dtd\">");
      sb.append("<IndiceBusta>");
      part = (MailPart)partsById.get(mainPartId);
      // The name is escaped for use inside an attribute, and the id matches the Content-ID that
      // buildBodyPart sets on the same part.
      sb.append("<Atto Nome=\"" + app.cache.AttributeEscaper.escaper.escape(part.getName()) + "\" ID=\"" + mainPartId + "\"/>");
      for (java.util.Iterator iter = attachmentIds.iterator(); iter.hasNext(); ) {
        String id = (String)iter.next();
        part = (MailPart)partsById.get(id);
        sb.append("<Allegato Nome=\"" + app.cache.AttributeEscaper.escaper.escape(part.getName()) + "\" Tipo=\"" + part.getType() + "\" ID=\"" + id + "\"/>");
      }
      sb.append("</IndiceBusta>");
      
      javax.mail.internet.MimeBodyPart bp = new javax.mail.internet.MimeBodyPart();
      bp.setFileName("IndiceBusta.xml");
      bp.setContentID("IndiceBusta.xml");
      
      // The bytes are UTF-8 encoded to match the encoding in the XML declaration.
      bp.setDataHandler(new javax.activation.DataHandler(new StreamDataSource(sb.toString().getBytes("UTF-8"), "text/xml")));
      
      return bp;
    }
    catch (Exception ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Genera la parte MIME non compressa con l'ID indicato
   */
  private javax.mail.internet.MimeBodyPart buildBodyPart(final String id) {
    MailPart part = (MailPart)partsById.get(id);
    part.setCompressed(false);
    javax.mail.internet.MimeBodyPart bp = part.generateBodyPart();
    try {
      // Using the map id as Content-ID ties each body part to its ID attribute in the index.
      bp.setContentID(id);
    }
    catch (Exception ex) {
      throw sneakyThrow(ex);
    }
    return bp;
  }

  /**
   * Rilancia l'eccezione senza incapsularla
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the original exception is thrown as is. The
    // RuntimeException return type lets callers write "throw sneakyThrow(e)".
    throw (T) thrown;
  }
}
