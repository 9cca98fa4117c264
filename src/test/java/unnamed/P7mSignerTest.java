/*
 * Signs one file with two self-signed openssl certificates in a single CMS structure and checks
 * how P7mSigner lists the signers and matches a fiscal code, including the wrong-file and
 * missing-file cases.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Signer names and fiscal-code match of .p7m files signed with openssl.
public class P7mSignerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	void cert(String name, String subject) throws Exception {
		// A self-signed certificate with an unencrypted key, valid for 30 days.
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key", "-out", name + ".pem", "-subj", subject, "-days", "30");
	}

	@Test
	public void signerNamesAndFiscalCodeMatch() throws Exception {
		cert("sn", "/CN=MARIO ROSSI/SN=ROSSI/GN=MARIO/serialNumber=IT:RSSMRA80A01H501U");
		// The common name holds a fiscal code and a number separated by an escaped slash.
		cert("cn", "/CN=BNCNNA80A41H501X\\/7420000000001234");
		Files.writeString(tmp.newFile("atto.pdf").toPath(), "%PDF-1.4");
		// -nodetach embeds the content; both signers sign the same DER output.
		run("openssl", "cms", "-sign", "-nodetach", "-binary", "-outform", "DER", "-in", "atto.pdf", "-out", "atto.pdf.p7m",
			"-signer", "sn.pem", "-inkey", "sn.key", "-signer", "cn.pem", "-inkey", "cn.key");
		String p7m = new File(tmp.getRoot(), "atto.pdf.p7m").getPath();
		P7mSigner signer = new P7mSigner();

		// Compared as a set because signer order is not asserted; the first name is
		// SURNAME/GIVEN/code without the "IT:" prefix.
		assertEquals(Set.of("ROSSI/MARIO/RSSMRA80A01H501U", "BNCNNA80A41H501X/7420000000001234"), new HashSet<>(signer.getSignerNames(p7m)));
		assertTrue(signer.isSignedBy(p7m, "RSSMRA80A01H501U"));
		assertTrue(signer.isSignedBy(p7m, "BNCNNA80A41H501X"));
		assertFalse(signer.isSignedBy(p7m, "VRDGPP70A01F205Z"));
		// An empty code matches no signer.
		assertFalse(signer.isSignedBy(p7m, ""));
		// A plain PDF is not a signed file, so nothing matches.
		assertFalse(signer.isSignedBy(new File(tmp.getRoot(), "atto.pdf").getPath(), "RSSMRA80A01H501U"));
		// A missing file gives an empty list.
		assertTrue(signer.getSignerNames(p7m + ".missing").isEmpty());
	}
}
