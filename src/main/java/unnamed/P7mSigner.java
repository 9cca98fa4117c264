/*
 * Signs files into CMS (PKCS#7) .p7m envelopes, reads back the signer names of such envelopes, and
 * checks Italian fiscal codes and VAT numbers. signFiles resolves each path, asks loadKeyEntry for
 * a key from a PKCS#12 file, a PKCS#11 token or the Windows-MY store, then passes each file's
 * bytes to sign and writes the result to the path from toP7mPath. The instance state is
 * providerName: the constructor sets it to the Bouncy Castle name, the keystore loaders overwrite
 * it with their own provider, generate signs through it, and removeSunProvider reads it to
 * unregister a token provider. An instance must be constructed before use, because the "BC"
 * lookups in createCertStore, sign and the readers need the provider that the constructor
 * registers.
 */
package unnamed;

import java.awt.Dialog;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.ldap.LdapName;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509Store;

public final class P7mSigner {

	/**
	 * Name of the provider that generate uses to sign, so it must be the provider that owns the
	 * loaded private key.
	 */
	private String providerName = "";

	/**
	 * Security.addProvider returns -1 and changes nothing when a provider of that name is already
	 * installed, so building several instances registers Bouncy Castle only once.
	 */
	public P7mSigner() {
		Provider bcProvider = new BouncyCastleProvider();
		providerName = bcProvider.getName();
		Security.addProvider(bcProvider);
	}

	@SneakyThrows
	private SignerId buildSignerId(byte signedData[], X509Certificate signCert) {
		AlgorithmIdentifier digestAlgorithmIdentifier = new AlgorithmIdentifier(
			new DERObjectIdentifier(CMSSignedDataGenerator.DIGEST_SHA1), new DERNull());
		AlgorithmIdentifier digEncryptionAlgorithm = new AlgorithmIdentifier(
			new DERObjectIdentifier(CMSSignedDataGenerator.ENCRYPTION_RSA));
		DEROctetString encDigest = new DEROctetString(signedData);
		ByteArrayInputStream bIn = new ByteArrayInputStream(signCert.getTBSCertificate());
		ASN1InputStream aIn = new ASN1InputStream(bIn);
		// The TBS part is parsed from its DER bytes to get issuer and serial in ASN.1 form.
		TBSCertificateStructure tbsSignCert = TBSCertificateStructure.getInstance(aIn.readObject());
		IssuerAndSerialNumber ias = new IssuerAndSerialNumber(tbsSignCert.getIssuer(),
			tbsSignCert.getSerialNumber().getValue());
		SignerInfo out = new SignerInfo(new SignerIdentifier(ias), digestAlgorithmIdentifier, null,
			digEncryptionAlgorithm, encDigest, null);
		SignerId sid = new SignerId();
		try {
			SignerIdentifier s = out.getSID();
			if (s.isTagged()) {
				sid.setSubjectKeyIdentifier(ASN1OctetString.getInstance(s.getId()).getOctets());
			} else {
				IssuerAndSerialNumber iasn2 = IssuerAndSerialNumber.getInstance(s.getId());
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				ASN1OutputStream derOut = new ASN1OutputStream(byteOut);
				// The issuer is stored DER-encoded because SignerId takes the issuer name as
				// encoded bytes.
				derOut.writeObject(iasn2.getName());
				sid.setIssuer(byteOut.toByteArray());
				sid.setSerialNumber(iasn2.getSerialNumber().getValue());
			}
		} catch (IOException ioexception) {
			throw new IllegalArgumentException("Invalid sid in buildSignerId:\n" + ioexception.toString());
		}
		return sid;
	}

	/**
	 * A null array yields an empty store. Certificates keep their array order, and the lookup
	 * fails with NoSuchProviderException unless the constructor has already registered "BC".
	 */
	private static CertStore createCertStore(Certificate certificates[]) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
		ArrayList aCerts = new ArrayList();
		int length = certificates != null ? certificates.length : 0;
		for (int i = 0; i < length; i++) {
			aCerts.add(certificates[i]);
		}

		CollectionCertStoreParameters params = new CollectionCertStoreParameters(aCerts);
		return CertStore.getInstance("Collection", params, "BC");
	}

	@SneakyThrows
	private byte[] sign(byte signedData[], PrivateKey privateKey, Certificate certificate, Certificate certificates[]) {
		CMSSignedData existingSig = null;
		try {
			existingSig = new CMSSignedData(signedData);
		} catch (Exception ignore) {
			// not an existing signed envelope: the data is signed as plain content
		}

		/* Prepare for the signing */
		if (existingSig != null) {
			/* Check if the certificate is already present in the signerInfos */
			SignerId cmsSignerId = buildSignerId(signedData, (X509Certificate) certificate);
			// The store is searched by issuer and serial; a match means this certificate has
			// signed before.
			SignerInformationStore existingSignerInfos = existingSig.getSignerInfos();
			SignerInformation existingSignerInfo = existingSignerInfos.get(cmsSignerId);
			if (existingSignerInfo != null) {
				System.out.println("Signature already present");
				// A null result makes signFiles skip writing, so the existing file stays as it is.
				return null;
			}
		}
		/* Get the signature algorithm */

		String digestAlgorithm = CMSSignedDataGenerator.DIGEST_SHA256;
		// These defaults apply to keys that are neither RSA nor DSA. The type is tested both by
		// interface and by algorithm name, so a key that only reports "RSA" by name also takes the
		// RSA branch.
		String encryptionAlgorithm = CMSSignedDataGenerator.ENCRYPTION_RSA;
		if ((privateKey instanceof RSAPrivateKey)
				|| ("RSA".equalsIgnoreCase(privateKey.getAlgorithm()))) {
			digestAlgorithm = CMSSignedDataGenerator.DIGEST_SHA256;
			encryptionAlgorithm = CMSSignedDataGenerator.ENCRYPTION_RSA;
		} else if ((privateKey instanceof DSAPrivateKey)
				|| ("DSA".equalsIgnoreCase(privateKey.getAlgorithm()))) {
			// Choosing SHA-1 here sends DSA keys down the plain addSigner branch, without the
			// signing-certificate attribute.
			digestAlgorithm = CMSSignedDataGenerator.DIGEST_SHA1;
			encryptionAlgorithm = CMSSignedDataGenerator.ENCRYPTION_DSA;
		}

		/* Create a new generator */
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

		/* Initialise the generator. */
		if (digestAlgorithm.equals(CMSSignedDataGenerator.DIGEST_SHA1)) {
			generator.addSigner(privateKey, (X509Certificate) certificate, digestAlgorithm);
		} else {
			/* Certificate needs to be signed in a special attribute. */
			/* Content Type Id attribute. */
			DERObjectIdentifier contentType = PKCSObjectIdentifiers.data;

			// The digest must cover the same content that generate signs later, so this picks the
			// existing encapsulated content exactly as the branch near the end does.
			CMSProcessable msg;
			if (existingSig != null) {
				msg = existingSig.getSignedContent();
			} else {
				msg = new CMSProcessableByteArray(signedData);
			}

			/* Digest Computation */
			MessageDigest mde = MessageDigest.getInstance(digestAlgorithm, "BC");
			// The content is written into a stream built on mde, and the digest read back becomes
			// the messageDigest attribute.
			msg.write(new DigestOutputStream(mde));
			byte[] digest = mde.digest();

			/* Create a table of attributes */
			DEREncodableVector vAttrs = new DEREncodableVector();

			/* Add the content type to the signed attributes */
			vAttrs.add(new Attribute(CMSAttributes.contentType, new DERSet(contentType)));
			/* Add the signing time to the signed attributes */
			vAttrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new DERUTCTime(new Date()))));
			/* Add Message Digest to the signed attributes */
			vAttrs.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));

			/*
			 * Add the signing certificate (signing-certificate-v2 attribute)
			 * to the signed attributes.
			 */
			byte[] encoded = certificate.getEncoded();
			
			/* Compute a cert digest */
			MessageDigest certDigest = java.security.MessageDigest.getInstance("SHA-256");
			// The certificate hash is always SHA-256, whatever the content digest, to match the
			// id_sha256 identifier placed in the ESSCertIDv2.
			certDigest.update(encoded);
			byte[] digestedCert = certDigest.digest();
			
			ASN1InputStream aIn = new ASN1InputStream(encoded);
			// The full certificate is parsed to take its issuer and serial number for the
			// IssuerSerial inside the ESSCertIDv2.
			ASN1Sequence seq = (ASN1Sequence)aIn.readObject();
			aIn.close();
			
			X509CertificateStructure tbsCert = new X509CertificateStructure(seq);
			
			X509Name name = tbsCert.getIssuer();
			GeneralName genName = new GeneralName(name);
			GeneralNames genNames = new GeneralNames(genName);
			DERInteger serialNumber = tbsCert.getSerialNumber();
			
			IssuerSerial issuerSerial = new IssuerSerial(genNames, serialNumber);

			AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
			ESSCertIDv2 essCertID = new ESSCertIDv2(algorithmIdentifier, digestedCert, issuerSerial);
            ESSCertIDv2[] essCertIDv2 = new ESSCertIDv2[]{essCertID};
            SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(essCertIDv2);

			vAttrs.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, 
				new DERSet(signingCertificateV2)));
			
			/* Copy the attributes from the auth attributes vector. */
			DERSet attrSet = new DERSet(vAttrs);
			// The table becomes the signed attributes of the new signer; the unsigned attributes
			// are null.
			AttributeTable attrTable = new AttributeTable(attrSet);

			generator.addSigner(privateKey, (X509Certificate) certificate, encryptionAlgorithm, digestAlgorithm,
				attrTable, null);
		}

		/* Add the certificate */
		generator.addCertificatesAndCRLs(createCertStore(certificates));

		// When extending an envelope, its content, certificates, CRLs, attribute certificates and
		// signer infos are copied into the generator, so the output holds every earlier signature
		// plus the new one.
		CMSProcessable msg;
		if (existingSig != null) {
			/* Copy the encapsulated content. */
			msg = existingSig.getSignedContent();
			SignerInformationStore st = existingSig.getSignerInfos();
			CertStore certStore = existingSig.getCertificatesAndCRLs("Collection", "BC");
			X509Store attrCerts = existingSig.getAttributeCertificates("Collection", "BC");

			/* Add all parameters to the cmsGenerator */
			generator.addCertificatesAndCRLs(certStore);
			generator.addAttributeCertificates(attrCerts);
			generator.addSigners(st);
		} else {
			msg = new CMSProcessableByteArray(signedData);
		}

		/* Create the SignedData blob. */
		CMSSignedData sigData;
		try {
			// true embeds the content in the output. providerName selects the provider that
			// performs the private-key operation.
			sigData = generator.generate(msg, true, providerName);
		} catch (Throwable t) {
			String errMsg = t.toString();
			if (t.getCause() != null) {
				// The cause is appended under the label "Causa:" so the user sees both levels.
				errMsg += "\r\n\r\n" + "Causa:" + "\r\n" + t.getCause();
			}
			throw new SignatureException(errMsg, t);
		}

		/* Encode the signed blob. */
		return sigData.getEncoded();
	}

	/**
	 * Replaces entries of the caller's array with output-folder paths where such files exist.
	 * Returns false when the user cancels key selection or the device reports the cancel text,
	 * true once every file is processed, and throws SignatureException on any other failure.
	 */
	public final boolean signFiles(Dialog dialogParent, String[] fileToSign) throws SignatureException {
		for (int i = 0; i < fileToSign.length; i++) {
			String p7mPath = toP7mPath(fileToSign[i]);
			// A .p7m input is first copied into the output folder. Afterwards any existing output
			// file becomes the input, so re-running on "a.pdf" reads the earlier ".p7m" and adds a
			// signature to it.
			if (fileToSign[i].toLowerCase().endsWith(".p7m") &&
				CourtFilingUtils.fileExists(fileToSign[i]) &&
				!CourtFilingUtils.fileExists(p7mPath)) {
				CourtFilingUtils.copyFile(fileToSign[i], p7mPath);
			}
			if (CourtFilingUtils.fileExists(p7mPath)) {
				fileToSign[i] = p7mPath;
			}
		}
		// Every file is checked before any key dialog opens, so a missing file fails without
		// prompting the user.
		for (int i = 0; i < fileToSign.length; i++) {
			String fileName = fileToSign[i];
			if (!CourtFilingUtils.fileExists(fileName)) {
				String errMsg = "Can not read the file for signing " + fileName + ".";
				throw new SignatureException(errMsg);
			}
		}
		// A PKCS#12 file takes precedence over a PKCS#11 token; with neither, the Windows store is
		// used.
		boolean hasKeystore = CourtFilingUtils.hasP12Keystore();
		boolean hasSmartcard = CourtFilingUtils.usePkcs11Keystore;
		try {
			SignatureData sigData = loadKeyEntry(dialogParent, hasKeystore, hasSmartcard, true);
			// null means the user cancelled a dialog or the Windows lookup.
			if (sigData == null) {
				return false;
			}
			for (int ifiles = 0; ifiles < fileToSign.length; ifiles++) {
				String fileName = fileToSign[ifiles];
				byte[] srcArray;
				try {
					srcArray = readFileBytes(fileName);
				} catch (IOException e) {
					String errMsg = "Can not read the file for signing " + fileName + ":\n" + e.toString();
					throw new SignatureException(errMsg, e);
				}
				try {
					byte[] cmsEncodedData = sign(srcArray, sigData.privateKey, sigData.certificate,
						sigData.certificateChain);
					// null means this certificate already signed the file, so nothing is written.
					if (cmsEncodedData != null) {
						String p7fileName = toP7mPath(fileToSign[ifiles]);
						// toP7mPath adds no second suffix to a name already ending in .p7m.
						FileOutputStream signedFileOutStream = new FileOutputStream(p7fileName);
						try {
							signedFileOutStream.write(cmsEncodedData);
						} finally {
							signedFileOutStream.close();
						}
					}
				} catch (Throwable t) {
					String errMsg = t.toString();
					// The error text is matched case-insensitively; a match counts as a user
					// cancellation and returns false instead of throwing.
					if (errMsg.toLowerCase().contains("azione annullata")) {
						return false;
					}
					// The extra hints are added only in Windows keystore mode, and the first one
					// only for the listed "incorrect parameter" texts in either language.
					if (!hasKeystore && !hasSmartcard) {
						if (errMsg.toLowerCase().contains("parametro non corretto") ||
							errMsg.toLowerCase().contains("parameter is incorrect")) {
							errMsg += "\n\n" +
								"Riprovare a firmare dopo aver impostato la modalità 'Keystore PKCS11' spuntando 'Keystore PKCS11' dal menu File - Impostazioni.";
						} else {
							errMsg += "\n\n" +
								"Chiudere eventuali altri programmi che utilizzano il dispositivo di firma.";
						}

					}
					errMsg = "Errore durante la firma del file " + fileName + ":\n" + errMsg;
					throw new SignatureException(errMsg + "\n\n", t);
				}
			}
			return true;
		} finally {
			// Runs on success and on failure, so a SunPKCS11 provider registered during this call
			// is unregistered before returning.
			removeSunProvider(false);
		}
	}

	/**
	 * Returns null on cancellation; otherwise returns an entry with a non-null private key and
	 * certificate chain, or throws SignatureException with a message suited to the keystore mode.
	 */
	private SignatureData loadKeyEntry(Dialog dialogParent, boolean hasKeystore, boolean hasSmartcard, boolean isSigning) throws
		SignatureException {
		String userKeystorePath = null;
		String userPassword = null;
		KeyStore aKeyStore;
		if (hasKeystore) {
			CertificateSignDialog certDialog = null;
			if (dialogParent != null) {
				certDialog = new CertificateSignDialog(dialogParent);
			} else {
				certDialog = new CertificateSignDialog();
			}
			if (!certDialog.showSigningDialog()) {
				return null;
			}
			userKeystorePath = certDialog.getPath();
			// An empty path is an error, unlike closing the dialog, which returns null.
			if (userKeystorePath.length() == 0) {
				throw new SignatureException("It is mandatory to select a certificate keystore (.PFX or .P12 file)!");
			}
			userPassword = certDialog.getPassword();
			try {
				// Load the PKCS12 keystore from the selected file.
				aKeyStore = KeyStore.getInstance("PKCS12");
				FileInputStream fis = new FileInputStream(userKeystorePath);
				// A wrong password or a file that is not PKCS#12 fails here and is rethrown with a
				// user-facing message.
				aKeyStore.load(fis, userPassword.toCharArray());
			} catch (Throwable t) {
				String errMsg = "Can not read certificate keystore file (" + userKeystorePath +
					").\nThe file is either not in PKCS#12 format (.P12 or .PFX) or is corrupted or the password is invalid.\n" +
					"Problem details: " + t.toString();
				throw new SignatureException(errMsg, t);
			}
		} else if (hasSmartcard) {
			PkcsSettingsDialog pkcsSettingsDialog = null;
			boolean btnok;
			if (dialogParent != null) {
				pkcsSettingsDialog = new PkcsSettingsDialog(dialogParent);
			} else {
				pkcsSettingsDialog = new PkcsSettingsDialog();
			}
			try {
				btnok = pkcsSettingsDialog.showDialog();
			} finally {
				// The dialog is disposed even if showDialog throws; its values are read
				// afterwards.
				pkcsSettingsDialog.dispose();
			}
			if (!btnok) {
				return null;
			}

			userKeystorePath = pkcsSettingsDialog.getSelectedFileName();
			userPassword = pkcsSettingsDialog.getPin();
			int slot = pkcsSettingsDialog.getSlotIndex();
			if (userKeystorePath.length() == 0) {
				throw new SignatureException("It is mandatory to choose a PCKS#11 native implementation library for for smart card (.dll or .so file)!");
			}
			try {
				aKeyStore = loadSmartCardKeyStore(userKeystorePath, userPassword, slot);
			} catch (Throwable t) {
				String errMsg = "\n" +
					"Impossibile leggere il certificato di firma dal dispositivo.\n" +
					"\nPossibili motivi:\n - PIN errato\n - dispositivo di firma non inserito o non connesso\n" +
					" - altri programmi in esecuzione che utilizzano il dispositivo di firma\n" +
					" - file di libreria non valido (il file di libreria può anche essere presente sul dispositivo stesso\n" +
					"   oppure è necessario installarlo utilizzando il software fornito dal costruttore,\n" +
					"   ad es. il setup del Middleware Bit4id)\n";
				// Adds one more possible cause on macOS.
				if (CourtFilingUtils.isMac) {
					errMsg += " - servizio pcscd non in esecuzione\n";
				}
				errMsg = errMsg + "\n" +
					"Dettagli:\n" + t.toString();
				throw new SignatureException(errMsg + "\n\n", t);
			}
		} else {
			try {
				aKeyStore = loadWindowsKeyStore();
			} catch (Throwable t) {
				String errMsg = "Can not read the Windows keystore.\n" +
					"Problem details:\n" + t.toString();
				throw new SignatureException(errMsg + "\n\n", t);
			}
		}
		SignatureData sigData = null;
		try {
			// File and token keystores are searched by certificate name; the Windows store is
			// matched against the certificate that ESWinSCard returns.
			if (hasKeystore || hasSmartcard) {
				sigData = findKeyEntry(aKeyStore, userPassword, hasKeystore, true);
			} else {
				sigData = findMscapiKeyEntry(aKeyStore, userPassword, true);
			}
		} catch (GeneralSecurityException e) {
			String errMsg = e.toString();
			// Any mode other than a keystore file gets the smart-card message, including Windows
			// mode.
			if (hasKeystore) {
				errMsg = "\nCan not extract certification chain and corresponding private key\n" +
					"from the specified keystore file with given password.\n" +
					"Probably the password is incorrect.\n\n" +
					errMsg;
			} else {
				errMsg = "Impossibile estrarre la chiave privata e il certificato dalla smart card.\n" +
					"Chiudere eventuali altri programmi che utilizzano il dispositivo di firma.\n\n" +
					"Motivo: " + errMsg;
			}
			throw new SignatureException(errMsg + "\n\n", e);
		}
		// Only the Windows search returns null, and only when it reports no error text.
		if (sigData == null) {
			return null;
		}
		PrivateKey privateKey = sigData.privateKey;
		// getKey returns null for an alias without a private key, which ends up here.
		if (privateKey == null) {
			String errMsg;
			if (hasKeystore) {
				errMsg = "Can not find the private key in the specified file " + userKeystorePath + ".";
			} else {
				errMsg = "Impossibile trovare la chiave privata sulla smart card.";
			}
			throw new SignatureException(errMsg + "\n\n");
		}

		Certificate[] certChain = sigData.certificateChain;
		if (certChain == null) {
			String errMsg;
			if (hasKeystore) {
				errMsg = "Can not find neither certificate nor certification chain in the file " + userKeystorePath + ".";
			} else {
				errMsg = "Impossibile trovare il certificato sulla smart card.";
			}
			throw new SignatureException(errMsg + "\n\n");
		}
		return sigData;

	}

	/**
	 * Joins the output folder and the file name, then appends ".p7m" unless the name already ends
	 * with it in any case; for example "doc.pdf" gives outputFolder + "doc.pdf.p7m", while "x.P7M"
	 * gets no suffix.
	 */
	public static String toP7mPath(String path) {
		String p7mfileName = CourtFilingUtils.outputFolder + CourtFilingUtils.getFileName(path);
		p7mfileName += (p7mfileName.toLowerCase().endsWith(".p7m") ? "" : ".p7m");
		return p7mfileName;
	}

	public static void deleteP7mFile(String path) {

		String p7mfileName = toP7mPath(path);
		File p7mfile = new File(p7mfileName);
		// The result of delete is ignored, so a missing file raises no error.
		p7mfile.delete();
	}

	/**
	 * Builds the SunPKCS11 configuration as text in memory and passes it to configure with a "--"
	 * prefix, which marks the argument as configuration content rather than a file name. Any
	 * earlier token provider is removed first, so a provider from a previous load is not reused.
	 */
	private KeyStore loadSmartCardKeyStore(String hardwareTokenDeviceLibraryPath, String pin, int slot) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		removeSunProvider(true);
		CourtFilingUtils.logger.log(Level.INFO, "loadKeyStoreFromSmartCard(): PKCS11Library: {0}, slot: {1}", new Object[]{hardwareTokenDeviceLibraryPath, slot});

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		java.io.PrintStream ps = new java.io.PrintStream(bos);
		ps.println("name = ESSmartCard");
		ps.println("library = " + hardwareTokenDeviceLibraryPath);
		// Any negative slot index is written as -1.
		if (slot >= 0) {
			ps.println("slot = " + slot);
		} else {
			ps.println("slot = -1");
		}
		ps.println("explicitCancel = false");
		// showInfo is written only in debug mode.
		if (CourtFilingUtils.debugMode) {
			ps.println("showInfo = true");
		}
		ps.close();

		Provider provider = null;
		try {
			provider = Security.getProvider("SunPKCS11").configure("--" + bos.toString());
			// The configured provider's name is "SunPKCS11-" plus the configured name, which is
			// the prefix that removeSunProvider tests for.
			providerName = provider.getName();
			int indProv = Security.addProvider(provider);
			if (CourtFilingUtils.debugMode) {
				System.out.println("Security.addProvider: indProv = " + indProv);
			}
			CourtFilingUtils.logger.log(Level.INFO, "loadKeyStoreFromSmartCard(): Instanziato {0}", "sun.security.pkcs11.SunPKCS11");
		} catch (Exception ex) {
			throw new KeyStoreException("Can not initialize Sun PKCS#11 security provider.\nReason: " + ex.toString());
		}
		char[] pinArray = pin.toCharArray();
		KeyStore aKeyStore = KeyStore.getInstance("PKCS11", provider);
		// The token has no input stream; the PIN passed here is used to log in to it.
		aKeyStore.load(null, pinArray);
		CourtFilingUtils.logger.info("loadKeyStoreFromSmartCard(): keystore PKCS11 loaded");
		return aKeyStore;
	}

	/**
	 * Only a provider whose name starts with "SunPKCS11-" is removed, so Bouncy Castle and
	 * SunMSCAPI stay registered. newLoading only changes the log text.
	 */
	private void removeSunProvider(boolean newLoading) {
		if (providerName != null && providerName.startsWith("SunPKCS11-")) {
			Security.removeProvider(providerName);
			String msg = "Security.removeProvider di " + providerName;
			if (newLoading) {
				msg += " - newLoading";
			}
			CourtFilingUtils.logger.info(msg);

		}
	}

	/**
	 * Returns the first alias that passes the name rule and throws KeyStoreException when none
	 * does. For a keystore file every alias passes, so the first alias in enumeration order is
	 * taken.
	 */
	private SignatureData findKeyEntry(KeyStore aKeyStore, String userPassword, boolean hasKeystore, boolean isSigning) throws
		KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		char[] pin = null;
		if (userPassword != null) {
			pin = userPassword.toCharArray();
		}
		CourtFilingUtils.logger.log(Level.INFO, "getPrivateKeyAndCertChain(): aKeyStore.size(): {0}", aKeyStore.size());
		Enumeration<String> es = aKeyStore.aliases();
		while (es.hasMoreElements()) {
			String alias = es.nextElement();
			Certificate certificate = aKeyStore.getCertificate(alias);
			String certNameFromSubject;
			try {
				// A non-X.509 certificate or a name that cannot be parsed leaves the CN null, and
				// a null CN passes only through the file-keystore or single-entry rules.
				String subjectName = ((X509Certificate) certificate).getSubjectDN().getName();
				Properties subjectNameProps = parseDistinguishedName(subjectName);
				certNameFromSubject = subjectNameProps.getProperty("CN");
			} catch (Exception ex) {
				certNameFromSubject = null;
			}
			CourtFilingUtils.logger.log(Level.INFO, "getPrivateKeyAndCertChain(): Enumera keystore - alias: {0}, certName: {1}", new String[]{alias, certNameFromSubject});
			// Entries are skipped unless the keystore comes from a file, the CN form matches or it is the only entry
			boolean needCheckCN = !hasKeystore;
			// For example, on a token while signing, a CN without "/" is accepted, while a CN
			// containing "/" is skipped unless the keystore has exactly one entry.
			if (isSigning && certNameFromSubject != null && !certNameFromSubject.contains("/")) {
				needCheckCN = false;
			} else if (!isSigning && certNameFromSubject != null && certNameFromSubject.contains("/")) {
				needCheckCN = false;
			} else if (aKeyStore.size() == 1) {
				needCheckCN = false;
			}
			if (needCheckCN) {
				continue;
			}
			Certificate[] certChain = aKeyStore.getCertificateChain(alias);
			/* Get the private key */
			PrivateKey privateKey = (PrivateKey) aKeyStore.getKey(alias, pin);
			if (!isSigning) {
				getFiscalCode((X509Certificate) certificate);
			}
			SignatureData res = new SignatureData();
			res.privateKey = privateKey;
			res.certificate = certificate;
			res.certificateChain = certChain;
			return res;
		}
		throw new KeyStoreException("Nessuna chiave di firma valida trovata.");
	}

	private KeyStore loadWindowsKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		Provider provider = null;
		try {
			provider = Security.getProvider("SunMSCAPI");
			Security.addProvider(provider);
			providerName = provider.getName();
			CourtFilingUtils.logger.info("loadKeyStoreSunMSCAPI(): Instanziato SunMSCAPI");

		} catch (Exception ex) {
			throw new KeyStoreException("Can not initialize SunMSCAPI security provider.\nReason: " + ex.toString());
		}

		KeyStore aKeyStore = KeyStore.getInstance("Windows-MY", provider);
		aKeyStore.load(null, null);
		return aKeyStore;
	}

	/**
	 * Asks ESWinSCard for a certificate's encoding, with err as a one-slot output for its error
	 * text, then returns the Windows-store entry whose certificate has exactly those bytes.
	 */
	private SignatureData findMscapiKeyEntry(KeyStore aKeyStore, String userPassword, boolean isSigning) throws
		KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateEncodingException {
		char[] pin = null;
		if (userPassword != null) {
			pin = userPassword.toCharArray();
		}
		String[] err = new String[1];
		byte[] cardCertEncoded;
		try {
			cardCertEncoded = (byte[]) ESWinSCard.GetSmartCardCertificate(isSigning, err);
		} catch (Throwable t) {
			throw new KeyStoreException(t.toString());
		}
		if (cardCertEncoded != null && cardCertEncoded.length > 0) {
			CourtFilingUtils.logger.info("getPrivateKeyAndCertChainSunMSCAPI(): Certificato trovato dalla dll");
			CourtFilingUtils.logger.log(Level.INFO, "getPrivateKeyAndCertChainSunMSCAPI(): aKeyStore.size(): {0}", aKeyStore.size());
			Enumeration<String> es = aKeyStore.aliases();
			while (es.hasMoreElements()) {
				String alias = es.nextElement();
				Certificate certificate = aKeyStore.getCertificate(alias);
				CourtFilingUtils.logger.log(Level.INFO, "getPrivateKeyAndCertChainSunMSCAPI(): Enumera keystore - alias: {0}", alias);
				// Encodings are compared byte for byte, so only the identical certificate is
				// selected.
				if (!(Arrays.equals(certificate.getEncoded(), cardCertEncoded))) {
					continue;
				}
				Certificate[] certChain = aKeyStore.getCertificateChain(alias);
				/* Get the private key */
				PrivateKey privateKey = (PrivateKey) aKeyStore.getKey(alias, pin);
				if (!isSigning) {
					getFiscalCode((X509Certificate) certificate);
				}
				SignatureData res = new SignatureData();
				res.privateKey = privateKey;
				res.certificate = certificate;
				res.certificateChain = certChain;
				return res;
			}
			throw new KeyStoreException("Nessun certificato di firma valido trovato nel keystore di Windows");
		} else {
			CourtFilingUtils.logger.info("getPrivateKeyAndCertChainSunMSCAPI(): Certificato NON trovato dalla dll");
			// A non-empty error text becomes an exception; no certificate and no text is treated
			// as a cancellation and returns null.
			if (err[0] != null && err[0].length() > 0) {
				throw new KeyStoreException(err[0]);
			}
			CourtFilingUtils.logger.info("getPrivateKeyAndCertChainSunMSCAPI(): errmsg da dll vuoto: annullato da utente");
			return null;
		}
	}

	// Checks an Italian fiscal code, including its control character; an empty code is accepted.
	static public boolean isValidFiscalCode(String fiscalCode) {
		// Weight table indexed by a letter's offset from 'A', used for the characters at even
		// indexes; digits are first shifted onto 'A' to 'J' to reach it.
		int odd[] = {
			1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24,
			23
		};
		if (fiscalCode.length() == 0) {
			return true;
		}
		if (fiscalCode.length() != 16) {
			return false;
		}
		char cfc[] = fiscalCode.toUpperCase().toCharArray();
		for (int i = 0; i < 16; i++) {
			char c;
			// After uppercasing, every character must be a digit or a letter from A to Z.
			if ((c = cfc[i]) < '0' || c > '9' && c < 'A' || c > 'Z') {
				return false;
			}
		}
		int s = 0;
		// Indexes 1, 3 and so on up to 13 add their face value: a digit adds itself and a letter
		// adds its offset from 'A'.
		for (int i = 1; i <= 13; i += 2) {
			char c;
			if ((c = cfc[i]) >= '0' && c <= '9') {
				s += c - 48;
				continue;
			}
			s += c - 65;
		}
		// Indexes 0, 2 and so on up to 14 add their weight from the table; for example the digit
		// '2' is mapped to 'C' and adds odd[2], which is 5.
		for (int i = 0; i <= 14; i += 2) {
			int c;
			if ((c = cfc[i]) >= 48 && c <= 57) {
				c = (c - 48) + 65;
			}
			s += odd[c - 65];
		}
		// The sum modulo 26, read as a letter, must equal the last character; for example a sum of
		// 53 gives 1, so the last character must be 'B'.
		if (s % 26 + 65 != cfc[15]) {
			return false;
		}
		return true;
	}

	// Checks an 11-digit VAT number, or a fiscal code when the value does not start with a digit.
	public static boolean isValidTaxId(String taxId) {

		// A null or empty value falls through and is accepted; a leading digit selects the VAT
		// check, anything else the fiscal-code check.
		if (taxId != null && taxId.length() != 0) {
			if (Character.isDigit(taxId.charAt(0))) {
				String piva = taxId;
				if (piva.length() == 0) {
					return true;
				}
				if (piva.length() != 11) {
					return false;
				}
				for (int i = 0; i < 11; i++) {
					if (piva.charAt(i) < '0' || piva.charAt(i) > '9') {
						return false;
					}
				}

				// Digits at even indexes from 0 to 8 are added as they are; digits at odd indexes
				// are doubled, with 9 subtracted when the result exceeds 9, so a 7 adds 5.
				int s = 0;
				for (int i = 0; i <= 9; i += 2) {
					s += piva.charAt(i) - '0';
				}
				for (int i = 1; i <= 9; i += 2) {
					int c = 2 * (piva.charAt(i) - '0');
					if (c > 9) {
						c = c - 9;
					}
					s += c;
				}
				// The check digit is the amount that brings the sum to a multiple of 10; a sum of
				// 43 needs 7 and a sum of 40 needs 0.
				return ((10 - s % 10) % 10) == piva.charAt(10) - '0';
			} else {
				return P7mSigner.isValidFiscalCode(taxId);
			}
		}
		return true;
	}

	private static Properties parseDistinguishedName(String principalName) throws InvalidNameException {
		// The whole name is uppercased, so keys such as "CN" and "SERIALNUMBER" and all values
		// come out uppercase. Each component is split at its first '='; when a type repeats, the
		// component enumerated last wins.
		Name dName = new LdapName(principalName.toUpperCase());
		Properties dNameProps = new Properties();
		Enumeration<String> rdn = dName.getAll();
		while (rdn.hasMoreElements()) {
			String component = rdn.nextElement();
			int index = component.indexOf('=');
			dNameProps.setProperty(component.substring(0, index), component.substring(index + 1));
		}
		return (dNameProps);
	}

	/**
	 * Appends "SURNAME/GIVENNAME/value", with an "IT:" prefix removed from the value, only when
	 * the requested item exists. For example SURNAME=A, GIVENNAME=B and SERIALNUMBER=IT:C123
	 * append "A/B/C123"; a missing surname or given name is appended as "null".
	 */
	private static boolean appendSubjectPart(Properties p, String item, StringBuffer sb) {
		boolean found = false;
		String tmpStr = p.getProperty(item);
		if (tmpStr != null) {
			found = true;
			sb.append(p.getProperty("SURNAME")).append('/').append(p.getProperty("GIVENNAME")).append('/').append(tmpStr.startsWith(
				"IT:") ? tmpStr.substring(3) : tmpStr);
		}
		return found;
	}

	/**
	 * Tries SERIALNUMBER, then SN, and falls back to the bare CN when neither exists.
	 */
	private String getSignerName(X509Certificate theCert) throws InvalidNameException {
		Properties subjectNameProps = parseDistinguishedName(theCert.getSubjectDN().getName());
		StringBuffer nameAndFiscalCode = new StringBuffer();

		boolean serNumFound = appendSubjectPart(subjectNameProps, "SERIALNUMBER", nameAndFiscalCode);
		if (!serNumFound) {
			serNumFound = appendSubjectPart(subjectNameProps, "SN", nameAndFiscalCode);
		}
		if (!serNumFound) {
			nameAndFiscalCode.append(subjectNameProps.getProperty("CN"));
		}
		return nameAndFiscalCode.toString();
	}

	/**
	 * Takes SERIALNUMBER or, when that is absent or empty, the part of the CN before the first
	 * "/", then drops an "IT:" prefix; for example a CN of "X123/Y" gives "X123".
	 */
	private String getFiscalCode(X509Certificate theCert) {
		String ser = "";
		try {
			Properties subjectNameProps = parseDistinguishedName(theCert.getSubjectDN().getName());
			ser = subjectNameProps.getProperty("SERIALNUMBER");
			if (ser == null || ser.length() <= 0) {
				String cn = subjectNameProps.getProperty("CN");
				ser = cn;
				if (cn != null && cn.length() > 0) {
					int slash = cn.indexOf("/");
					if (slash >= 0) {
						ser = cn.substring(0, slash);
					}
				}
			}
			if (ser != null && ser.length() > 0) {
				String p = ser.substring(0, 3).toUpperCase();
				if (p.equals("IT:")) {
					ser = ser.substring(3);
				}
			}
		} catch (Exception ex) {
			// keep the value found so far
		}
		return ser;
	}

	@SneakyThrows
	public final boolean isSignedBy(final String fileName, final String fiscalCode) {
		if (fiscalCode == null || fiscalCode.length() <= 0) {
			return false;
		}
		byte[] srcFileContent;
		try {
			srcFileContent = readFileBytes(fileName);
		} catch (IOException e) {
			String errMsg = "Can not read the file for verifying " + fileName + ":\n" + e.toString();
			throw new SignatureException(errMsg, e);
		}
		CMSSignedData signedData;
		try {
			signedData = new CMSSignedData(srcFileContent);
		} catch (CMSException cmsexception) {
			return false;
		}
		CertStore certStoreAndCRLs = signedData.getCertificatesAndCRLs("Collection", "BC");
		SignerInformationStore signers = signedData.getSignerInfos();
		Collection collection = signers.getSigners();
		Iterator iterator = collection.iterator();
		while (iterator.hasNext()) {
			SignerInformation signer = (SignerInformation) iterator.next();

			// The first certificate matching the signer's issuer and serial is used for the name.
			Collection collectionCertStores = certStoreAndCRLs.getCertificates(signer.getSID());
			Iterator certIterator = collectionCertStores.iterator();
			X509Certificate signerCert = (X509Certificate) certIterator.next();
			String signerName = getSignerName(signerCert);
			if (signerName != null && signerName.length() > 0 && signerName.contains(fiscalCode)) {
				return true;
			}
		}
		return false;
	}

	@SneakyThrows
	public final Vector getSignerNames(final String fileName) {
		Vector vnames = new Vector();
		if (!CourtFilingUtils.fileExists(fileName)) {
			return vnames;
		}
		byte[] srcFileContent;
		try {
			srcFileContent = readFileBytes(fileName);
		} catch (IOException e) {
			String errMsg = "Can not read the file for verifying " + fileName + ":\n" + e.toString();
			throw new SignatureException(errMsg, e);
		}
		CMSSignedData signedData = new CMSSignedData(srcFileContent);
		CertStore certStoreAndCRLs = signedData.getCertificatesAndCRLs("Collection", "BC");
		SignerInformationStore signers = signedData.getSignerInfos();
		Collection collection = signers.getSigners();
		Iterator iterator = collection.iterator();
		while (iterator.hasNext()) {
			SignerInformation signer = (SignerInformation) iterator.next();

			Collection collectionCertStores = certStoreAndCRLs.getCertificates(signer.getSID());
			Iterator certIterator = collectionCertStores.iterator();
			X509Certificate signerCert = (X509Certificate) certIterator.next();
			String signerName = getSignerName(signerCert);
			vnames.add(signerName);
		}
		return vnames;
	}

	/**
	 * Reads the whole file into one array sized from File.length cast to int, looping because a
	 * single read may return fewer bytes than requested.
	 */
	private static byte[] readFileBytes(String fileName) throws
		IOException {
		File file = new File(fileName);
		InputStream is = new FileInputStream(file);
		try {
			// Get the size of the file
			int length = (int) file.length();

			// Create the byte array to hold the data
			byte[] bytes = new byte[length];

			// Read in the bytes
			int offset = 0;
			while (offset < length) {
				offset += is.read(bytes, offset, length - offset);
			}
			return bytes;
		} finally {
			// Close the input stream
			is.close();
		}
	}

}
