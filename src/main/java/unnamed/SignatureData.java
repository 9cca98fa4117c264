package unnamed;

import java.security.PrivateKey;
import java.security.cert.Certificate;

// Chiave privata e certificati di firma letti dal keystore (P12, smart card o Windows).
final class SignatureData {
	/**
	 * Plain holder with package-private fields and no checks.
	 */
	PrivateKey privateKey;
	Certificate certificate;
	Certificate[] certificateChain;
}
