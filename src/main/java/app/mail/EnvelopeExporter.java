package app.mail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.dialog.WaitDialog;

/**
 * Esporta su file la busta PCT cifrata
 */
public final class EnvelopeExporter {
  
  /**
   *  Costruttore
   */
  public EnvelopeExporter() {
    // Registers Bouncy Castle under the name "BC", which the encryption step asks for by name.
    // Adding a provider that is already installed has no effect.
    java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
  }
  
  /**
   * @param atto java.lang.String
   * @param datiAtto java.lang.String
   * @param allegati java.lang.String[]
   * @param codAllegati java.lang.String[]
   * @param sender java.lang.String
   * @param certFolder java.lang.String
   * @param keyAlias java.lang.String
   * @param passphrase java.lang.String
   * @param outStream java.io.OutputStream
   * @param debugstream java.io.OutputStream
   * @param wd WaitDialog
   * @throws java.io.IOException
   */
  private static void buildEnvelope(String atto, String datiAtto, String[] allegati, String[] codAllegati, String sender, String certFolder, String keyAlias, String passphrase,OutputStream outStream, OutputStream debugstream, WaitDialog wd) throws java.io.IOException {
    // A fresh builder per call, so parts from an earlier envelope never carry over.
    MailEnvelopeBuilder builder=new MailEnvelopeBuilder();
    
    if(wd!=null)
      wd.setMessage("elaborazione atto principale ...");
    /*
     * Imposta la parte principale
     */
    File main=new File(atto);
    builder.setMainPart(main);
    if(wd!=null)
      wd.setMessage("elaborazione DatiAtto.xml ...");
    /*
     * Imposta il riferimento ai dati dell'atto
     */
    File datiAttoFile=new File(datiAtto);
    // DatiAtto goes in as an attachment with type code "DA", so it is listed before the other
    // attachments.
    builder.addAttachment(datiAttoFile,"DA");
    // Attachments are added only when both arrays are given. Codes pair with paths by index, so
    // codAllegati must be at least as long as allegati.
    if(allegati!=null && codAllegati!=null) {
      /*
       * Imposta gli allegati
       */
      for(int i=0;i< allegati.length;i++) {
        File att=new File(allegati[i]);
        if(wd!=null)
          wd.setMessage("elaborazione allegato " + att.getName() + " ...");
        // codAllegati[i] becomes the Tipo attribute of this attachment in the index.
        builder.addAttachment(att,codAllegati[i]);
      }
    }
    if(wd!=null)
      wd.setMessage("elaborazione busta in corso ...");
    /*
     * Crea la busta PKCS7
     */
    builder.encryptTo(sender,certFolder,keyAlias,passphrase,"Avvocato",outStream,debugstream);
  }
  
  /**
   * @param atto java.lang.String
   * @param datiAtto java.lang.String
   * @param allegati java.lang.String[]
   * @param codAllegati java.lang.String[]
   * @param sender java.lang.String
   * @param certFolder java.lang.String
   * @param keyAlias java.lang.String
   * @param passphrase java.lang.String
   * @param nomeFile java.lang.String
   * @param debug boolean
   * @param wd WaitDialog
   * @param err java.lang.String[]
   * @throws java.io.IOException
   */
  public final boolean writeEnvelope(String atto,String datiAtto,String[] allegati,String[] codAllegati,String sender,String certFolder,String keyAlias,String passphrase,String nomeFile,boolean debug,WaitDialog wd,String[] err) throws java.io.IOException {
    // Only clears the first slot. Failures come out as exceptions, so the method only ever returns
    // true.
    if(err.length>0)
      err[0]="";
    // The whole envelope is built in memory before the output file is opened, so a build failure
    // leaves any existing file untouched.
    ByteArrayOutputStream  baos = new ByteArrayOutputStream();
    ByteArrayOutputStream debugBaos=null;
    
    if(debug) {
      debugBaos=new ByteArrayOutputStream();
    }
    
    EnvelopeExporter.buildEnvelope(atto,datiAtto,allegati,codAllegati,sender,certFolder,keyAlias,passphrase,baos,debugBaos,wd);
    FileOutputStream fos=new FileOutputStream(nomeFile);
    try {
      fos.write(baos.toByteArray());
    }
    finally {
      fos.close();
    }
    
    if(debug) {
      // In debug mode the unencrypted MIME message is written next to the output, with a ".test"
      // suffix.
      FileOutputStream debugFos=new FileOutputStream(nomeFile+".test");
      try {
        debugFos.write(debugBaos.toByteArray());
      }
      finally {
        debugFos.close();
      }
    }
    
    return true; 
  }

}
