/*
 * Exercises the envelope writers end to end against a self-signed RSA certificate built once per
 * class: each envelope is decrypted through Bouncy Castle, parsed back with JavaMail, and its
 * parts and index XML are checked for order, escaping and content. Further tests cover refusal
 * without an office certificate, the temporary file behind a large StreamDataSource, and compact
 * date formatting.
 */
package app.mail;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import it.netservice.bmaker.BustaMaker;

public class EnvelopeTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static KeyPair keys;
  static X509Certificate cert;

  @BeforeClass
  public static void makeOfficeCertificate() throws Exception {
    // Registered first because both certificate generation and CMS decryption ask for the provider
    // by the name BC.
    Security.addProvider(new BouncyCastleProvider());
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    keys = kpg.generateKeyPair();
    X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
    X500Principal name = new X500Principal("CN=Ufficio di prova");
    gen.setSerialNumber(BigInteger.ONE);
    gen.setIssuerDN(name);
    gen.setSubjectDN(name);
    // 86400000 ms is one day, so the certificate is valid from a day before to a day after the
    // run.
    gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
    gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
    gen.setPublicKey(keys.getPublic());
    gen.setSignatureAlgorithm("SHA256withRSA");
    cert = gen.generate(keys.getPrivate(), "BC");
  }

  static MimeMultipart decrypt(byte[] enc, PrivateKey key) throws Exception {
    // Only the first recipient is read, which is enough because each envelope here is encrypted
    // for the one certificate.
    RecipientInformation ri = (RecipientInformation) new CMSEnvelopedData(enc).getRecipientInfos().getRecipients().iterator().next();
    byte[] plain = ri.getContent(key, "BC");
    return (MimeMultipart) new MimeMessage(Session.getDefaultInstance(System.getProperties()), new ByteArrayInputStream(plain)).getContent();
  }

  static String text(BodyPart p) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.getDataHandler().writeTo(out);
    return out.toString("UTF-8");
  }

  File file(String name, String content) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), content.getBytes("UTF-8"));
    return f;
  }

  @Test
  public void writeEnvelopeEncryptsPartsInOrderForTheOffice() throws Exception {
    // The certificate is saved as OFF1.cer in its own folder; writeEnvelope gets that folder and
    // the office code OFF1.
    File certs = tmp.newFolder("certs");
    try (FileOutputStream fos = new FileOutputStream(new File(certs, "OFF1.cer"))) {
      fos.write(cert.getEncoded());
    }
    String atto = file("atto.pdf.p7m", "main act").getPath();
    String dati = file("DatiAtto.xml.p7m", "act data").getPath();
    // The second name contains an ampersand and a double quote so the index must escape them as
    // &amp; and &quot;.
    String[] allegati = { file("procura.pdf", "power").getPath(), file("a&b\".pdf", "other").getPath() };
    String out = new File(tmp.getRoot(), "Atto.enc").getPath();
    String[] err = new String[1];

    // Attachment types PL and SM pair with the two attachments in order, as the index regex below
    // shows; err is a one-slot array for an error message.
    assertTrue(new EnvelopeExporter().writeEnvelope(atto, dati, allegati, new String[] { "PL", "SM" }, "CF", certs.getPath(), "OFF1", "", out, true, null, err));

    MimeMultipart mp = decrypt(Files.readAllBytes(new File(out).toPath()), keys.getPrivate());
    // Five parts: the index, the main act, the act data and the two attachments.
    assertEquals(5, mp.getCount());
    String index = text(mp.getBodyPart(0));
    assertTrue(index, index.matches(".*<Atto Nome=\"atto.pdf.p7m\" ID=\"part[^\"]+\"/>"
        + "<Allegato Nome=\"DatiAtto.xml.p7m\" Tipo=\"DA\" ID=\"[^\"]+\"/>"
        + "<Allegato Nome=\"procura.pdf\" Tipo=\"PL\" ID=\"[^\"]+\"/>"
        + "<Allegato Nome=\"a&amp;b&quot;.pdf\" Tipo=\"SM\" ID=\"[^\"]+\"/></IndiceBusta>"));
    assertEquals("main act", text(mp.getBodyPart(1)));
    assertEquals("act data", text(mp.getBodyPart(2)));
    assertEquals("power", text(mp.getBodyPart(3)));
    // A companion file with the .test suffix is also written next to the envelope and names the
    // attachments.
    assertTrue(new String(Files.readAllBytes(new File(out + ".test").toPath()), "UTF-8").contains("procura.pdf"));
  }

  @Test
  public void writeEnvelopeWithoutOfficeCertificateWritesNothing() throws Exception {
    String out = new File(tmp.getRoot(), "Atto.enc").getPath();
    try {
      // No MISSING certificate exists in the temp root, so the call must throw
      // FileNotFoundException and leave no partial envelope behind.
      new EnvelopeExporter().writeEnvelope(file("a.p7m", "x").getPath(), file("d.p7m", "y").getPath(), null, null, "CF",
          tmp.getRoot().getPath(), "MISSING", "", out, false, null, new String[1]);
      fail();
    }
    catch (FileNotFoundException expected) {
    }
    assertFalse(new File(out).exists());
  }

  @Test
  public void bustaMakerWritesInfoInoltroAndEncryptedEnvelope() throws Exception {
    BustaMaker maker = new BustaMaker();
    maker.setMainPart(file("atto.pdf.p7m", "main act"));
    maker.addAttachment(file("notà&1.pdf", "note"), "IR");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    maker.generate(cert, "ID-42", "UG123", "RSSMRA80A01H501U", "Avvocato", out);

    MimeMultipart msg = (MimeMultipart) new MimeMessage(Session.getDefaultInstance(System.getProperties()),
        new ByteArrayInputStream(out.toByteArray())).getContent();
    // The outer message has two parts: the plain transmission info XML, then the encrypted
    // envelope, whose bytes are decrypted with the same key.
    assertEquals(2, msg.getCount());
    String info = text(msg.getBodyPart(0));
    assertTrue(info, info.contains("<Mittente ruolo=\"Avvocato\"><CodiceFiscale>RSSMRA80A01H501U</CodiceFiscale></Mittente>"
        + "<Destinatario><CodiceUG>UG123</CodiceUG></Destinatario><IdMsgMitt>ID-42</IdMsgMitt>"));
    ByteArrayOutputStream enc = new ByteArrayOutputStream();
    msg.getBodyPart(1).getDataHandler().writeTo(enc);
    MimeMultipart inner = decrypt(enc.toByteArray(), keys.getPrivate());
    String index = text(inner.getBodyPart(0));
    assertTrue(index, index.contains("<Atto Nome=\"atto.pdf.p7m\"") && index.contains("<Allegato Nome=\"notà&amp;1.pdf\" Tipo=\"IR\""));
    assertEquals("main act", text(inner.getBodyPart(1)));
  }

  static int tempDataFiles() {
    return new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("datasource") && n.endsWith(".dat")).length;
  }

  @Test
  public void largePartIsKeptInATemporaryFileUntilItsSourceIsReleased() throws Throwable {
    int before = tempDataFiles();
    // 20 KiB of input is expected to be spilled into one datasource*.dat file in the system temp
    // folder as soon as the source is built.
    StreamDataSource source = new StreamDataSource(new ByteArrayInputStream(new byte[20 * 1024]), "application/pdf");
    assertEquals(before + 1, tempDataFiles());
    assertEquals(20 * 1024, source.getInputStream().readAllBytes().length);
    // The temp file must disappear once finalize has run, bringing the count back to its starting
    // value.
    source.finalize(); // as the garbage collector releases it
    assertEquals(before, tempDataFiles());
  }

  @Test
  public void compactDateIsYearMonthDay() {
    // GregorianCalendar months are zero-based, so month argument 2 is the third month and shows as
    // 03 in the middle of the result.
    assertEquals("20240305", MailPart.formatCompactDate(new java.util.GregorianCalendar(2024, 2, 5).getTime()));
  }
}
