package unnamed;

import java.io.File;

// Metodo esterno al JAR (solo Windows): sceglie il certificato della smart card dal keystore di Windows.
// Restituisce il certificato DER (byte[]); null/vuoto con err[0] vuoto = annullato dall'utente, altrimenti err[0] = errore.
final class ESWinSCard
{
	// caricamento DLL: solo in Windows
	static {
		// The DLL is loaded from the working directory, and only on Windows; elsewhere the native
		// method has no library behind it.
		if (System.getProperty("os.name").toLowerCase().contains("windows"))
		{
			File dir = new File("");
			String sPathname = dir.getAbsolutePath() + File.separatorChar;
			System.load(sPathname + "ESWinSCard.dll");
		}
	}

	/**
	 * Returns DER bytes; null or empty with err[0] empty means the user cancelled, otherwise
	 * err[0] holds the error.
	 */
	public static native Object GetSmartCardCertificate(boolean isSigning, String[] err);
}
