package app.mail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;

/**
 * Costruttore di buste crittografate per la PCT
 */
public final class MailEnvelopeBuilder {
  /**
   * Busta MIME in costruzione
   */
  private MessageAssembler envelope;
  /**
   * Mappa MIME
   */
  private javax.activation.FileTypeMap mimeTypes;
  /**
   * Costruttore
   */
  public MailEnvelopeBuilder() {
    envelope = new MessageAssembler();
    mimeTypes = javax.activation.FileTypeMap.getDefaultFileTypeMap();
  }
  /**
   * Cifra il contenuto della busta PCT per il destinatario specificato
   * @param sender java.lang.String
   * @param certFolder java.lang.String
   * @param keyAlias java.lang.String
   * @param passphrase java.lang.String
   * @param destinazione java.lang.String
   * @param cifrato java.io.OutputStream
   * @param test java.io.OutputStream
   */
  public final void encryptTo(final String sender,final String certFolder,final String keyAlias,final String passphrase,String destinazione, OutputStream cifrato,OutputStream test) {
    try {
      // The recipient certificate is read from <certFolder>/<keyAlias>.cer.
      Certificate c = CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(certFolder + File.separatorChar + keyAlias + ".cer"));
      
      try {
        // The test stream gets its own unencrypted copy of the MIME message, written before the
        // encrypted one.
        if(test!=null)
          envelope.writeTo(test);
        /*
        *------------------------------------------------------
        * [CIFRATURA SECONDO LO STANDARD PKCS#7]
        * Crea il messaggio MIME
        */
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        // Buffered whole because the CMS content is built from a byte array.
        envelope.writeTo(baos);
        /*
        *------------------------------------------------------
        * Generatore di messaggi cifrati
        */
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        {
          // The content key is wrapped with this certificate's public key, so only the holder of
          // the matching private key can open the envelope.
          gen.addKeyTransRecipient((X509Certificate)c);
        }
        /*
        *------------------------------------------------------
        * oggetto da cifrare
        */
        CMSProcessableByteArray msg = new CMSProcessableByteArray(baos.toByteArray());
        // Triple-DES CBC content encryption through the provider registered as "BC".
        CMSEnvelopedData envData = gen.generate(msg, CMSEnvelopedDataGenerator.DES_EDE3_CBC, "BC");
        /*
        *++++++++++++++++++++++++++++++++++++++++++++++++++++++
        * Salva il risultato sullo stream di uscita
        */
        cifrato.write(envData.getEncoded());
      }
      finally {
        // Reset whether or not encryption succeeds, so the builder can be reused but every part
        // must be added again.
        envelope=new MessageAssembler();
      }
    }
    catch(Exception e) {
      // Checked exceptions pass through unwrapped even though the method declares none.
      throw sneakyThrow(e);
    }
  }
  /**
   * 
   * @param atto java.io.File
   */
  public final void setMainPart(final File atto) throws java.io.IOException {
    MailPart part=new MailPart(atto.getName(),"ATTO");
    // The main act is always labelled application/x-pkcs7-mime, whatever the file holds. The file
    // is read fully here.
    part.setContent(new FileInputStream(atto),"application/x-pkcs7-mime");
    envelope.addPart(part);
  }
  /**
   * 
   * @param allegato java.io.File
   * @param tipo java.lang.String
   */
  public final void addAttachment(final File allegato,final String tipo) throws java.io.IOException {
    MailPart part=new MailPart(allegato.getName(),tipo);
    // The MIME type is guessed from the file name by the default activation type map.
    part.setContent(new FileInputStream(allegato),mimeTypes.getContentType(allegato));
    envelope.addPart(part);
  }
  /**
   * Rilancia l'eccezione senza incapsularla
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
