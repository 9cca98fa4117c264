/*
 * Links the application to an external document-management program that launches it with a
 * matching first argument on Windows. handleStartArgs records the zip path and working folder, and
 * picks insertion or modification mode depending on whether that zip already exists. loadConfig
 * then reads and deletes EvoSL.ini, fills the static fields and shared settings, loads the lawyers
 * list, and in modification mode unpacks the zip into the output folder. submitDocument later
 * re-zips that folder, copies the archive into the program's document store, and registers it
 * through native methods from a DLL loaded when the class initialises. All state is static and
 * shared, so these calls rely on that order.
 */
package unnamed;

import app.mail.MailPart;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.swing.JOptionPane;

public class SLpctToSL
{
	/**
	 * The archive named by the second start argument; in modification mode it is unpacked at load,
	 * and submitDocument rewrites it at the same path.
	 */
	public static String zipFilePath = "";
	/**
	 * The zip's parent folder with a trailing separator; loadConfig looks for EvoSL.ini here and
	 * makes it the output folder.
	 */
	public static String workDir = "";
	private static String dbPath = "";
	public static String idDb = "";
	public static String clemlType = "";
	// argomenti di EvoSLInviaBustaByEMail senza chiave in EvoSL.ini
	public static String mailAccount = "";
	public static String mailSettings = "";

	public static String praPwReg = "";

	private static String dcmParent = "";
	public static String dcmId = "";
	private static String dcmStudio = "";
	private static String dcmResp = "";
	private static String dcmDescr = "";
	private static String dcmFolder = "";
	public static String dcmIdPra = "";

	public static String windowHandle = "";

	// metodi esterni al JAR
	
	// caricamento DLL: solo in Windows
	static {
		if (System.getProperty("os.name").toLowerCase().contains("windows"))
		{  		 
			File dir = new File("");
			String sPathname = dir.getAbsolutePath() + File.separatorChar;
			System.load(sPathname + "SLpctToSL.dll");		
		}
	}

	public static native boolean EvoSLInviaBustaByEMail(String sFileNamePathDB, String sIDServer, String cServerTypeCall, 
		String sInPasswordCriptata, String strPecMail, String strPecPasw, String strBody, boolean bPECAlert, String sFilePathAtto, 
		String[] arrRet
		);
		
	public static native String EvoSLCalcolaIDSL(String sFileNamePathDB, String sIDServer);
	 
	/**
	 * submitDocument treats a false result as failure with arrRet[0] as its message; on success it
	 * reads arrDcmIds[0] as the document id.
	 */
	public static native boolean EvoSLWriteDocRecord(String sFileNamePathDB, String dcmIdPraParent, String idDcmOrig, 
		String strCodPra, String strCodUfficio, String strDescr, String strFolder, String strNomeFile, String strIDPratica,
		String strAtto, String sHwndEvoluzioniSLExe, String[] arrDcmIds, String[] arrRet
		);

	// comprime i file della cartella in un archivio zip
	private static void zipDirectory(String sZipFilePath, String sSrcFolder) 
		throws IOException 
	{
		// One 64 KiB buffer is reused for every file copied into the archive.
		byte[] bBuffer = new byte[65536]; 
		ZipOutputStream zipOut = null;
		
		// An existing archive is deleted first, so a failure below leaves no archive rather than
		// the old one.
		if (CourtFilingUtils.fileExists(sZipFilePath))
			CourtFilingUtils.deleteFile(sZipFilePath);
			
		sSrcFolder =  CourtFilingUtils.withoutTrailingSeparator(sSrcFolder);

		File fDir = new File(sSrcFolder);
		File[] fFiles = fDir.listFiles();

		// listFiles returns null for a missing or unreadable folder; the method then returns
		// without creating an archive.
		if (fFiles == null)
			return;

		try {

			zipOut = new ZipOutputStream(new FileOutputStream(sZipFilePath));
	     	for (int i = 0; i < fFiles.length; i++) 
			{
				FileInputStream fileIn;
				int len;

				if (fFiles[i].isDirectory())
					continue; // no sottocartelle

				fileIn = null;

				try {
					fileIn = new FileInputStream(fFiles[i]);

					// Add ZIP entry to output stream.
					zipOut.putNextEntry(new ZipEntry(fFiles[i].getName()));
	
					// Transfer bytes from the file to the ZIP file
					while ((len = fileIn.read(bBuffer)) > 0) 
						zipOut.write(bBuffer, 0, len);

					// Complete the entry
 					zipOut.closeEntry();
				
				} finally {				
					if (fileIn != null)
						fileIn.close();
				}
			}
				
    	} finally {
	
			// Runs even when a copy fails, so the partly written archive is always flushed and
			// closed.
			if (zipOut != null) {
   				zipOut.flush();
				zipOut.close();
			}
		}
	}

	// decomprimere file nella directory
	private static void unzipToDirectory(String sZipFileName, String sDestDir) 
		throws IOException 
	{
		ZipFile inFile = null;
		
		try {
			
			inFile = new ZipFile(sZipFileName);

			File f = new File(CourtFilingUtils.withoutTrailingSeparator(sDestDir));
			// The canonical destination is the base for the containment check below.
			File fBase = f.getCanonicalFile();

			// Unzip all files except PCT
			for (Enumeration<? extends ZipEntry> e = inFile.entries(); e.hasMoreElements();)
			{
				ZipEntry zipEntry = (ZipEntry) e.nextElement();
				
				// Directory entries are skipped; folders needed by file entries are created with
				// mkdirs instead.
				if (zipEntry.isDirectory())
					continue;
				
				if (zipEntry.getName().toLowerCase().endsWith(".pct"))
					continue;

				File targetFile = new File(f, zipEntry.getName());

				// Rejects any entry whose resolved path falls outside the destination, such as
				// "../x.txt". The IOException stops extraction, and files written before it stay
				// on disk.
				if (!targetFile.getCanonicalFile().toPath().startsWith(fBase.toPath()))
					throw new IOException("Percorso non valido nell'archivio: " + zipEntry.getName());
	
				if (!targetFile.getParentFile().exists())
					targetFile.getParentFile().mkdirs();
									
				// FileOutputStream truncates an existing file of the same name, so unpacked
				// entries overwrite what is in the output folder.
				CourtFilingUtils.copyStream(inFile.getInputStream(zipEntry), new BufferedOutputStream(new FileOutputStream(targetFile)));
			}

		} finally {			
			if (inFile != null)							
				inFile.close();
		}
	}

	/**
	 * Returns true when the application was not launched by the external program, or when nothing
	 * needed packaging. It returns false when a required step fails, when DatiAtto.xml is missing,
	 * or when an error is caught and shown.
	 */
	public static boolean submitDocument(boolean bFinalize, boolean bExit)
	{
		boolean bReturn = true;

		if (CourtFilingUtils.connectionMode != EditMode.evoslNone)
		{
			try {
				// In modification mode without bFinalize, packaging is skipped and only the bExit
				// cleanup can run.
				if (CourtFilingUtils.connectionMode == EditMode.evoslInserimento
					|| bFinalize)
				{
					bReturn = false;
					CourtFilingUtils.saveAppState();
				
					// Without DatiAtto.xml nothing is zipped or registered, and the result stays
					// false with no message.
					if (CourtFilingUtils.fileExists(CourtFilingUtils.outputFolder + "DatiAtto.xml")) 
					{
						zipDirectory(SLpctToSL.zipFilePath, CourtFilingUtils.outputFolder);
											
						try {

							final String s_ATTO_C_TERMINALE = "C";
							String sAttoCode = ""; 

							// The native call receives "C" when Atto.enc is present in the output
							// folder, and an empty code otherwise.
							if (CourtFilingUtils.fileExists(CourtFilingUtils.outputFolder + "Atto.enc"))
								sAttoCode = s_ATTO_C_TERMINALE;

							// copia della busta in DBPATH + 'Documenti' + DCMFOLDER
							String sDirTo = CourtFilingUtils.withTrailingSeparator(dbPath) + "Documenti" + dcmFolder;

							File fBusta = new File(SLpctToSL.zipFilePath);

							if (!CourtFilingUtils.copyFile(SLpctToSL.zipFilePath, 
								CourtFilingUtils.withTrailingSeparator(sDirTo) + fBusta.getName()))
									throw new Exception("Errore durante la copia della busta negli archivi di Evoluzioni SL");

							String[] arrRet = new String[1]; 
							String[] arrDcmIds = new String[1];

							boolean bRet =
								SLpctToSL.EvoSLWriteDocRecord(
									dbPath,	dcmParent, dcmId,
									dcmStudio, dcmResp, dcmDescr,
									dcmFolder,
									fBusta.getName(), dcmIdPra,	
									sAttoCode, 
									SLpctToSL.windowHandle,
									arrDcmIds, arrRet
									); 
					
							if (!bRet)
								throw new Exception(arrRet[0]); 

							// Stores the returned id and switches to modification mode, so a later
							// call without bFinalize skips packaging.
							SLpctToSL.dcmId = arrDcmIds[0];

							CourtFilingUtils.connectionMode = EditMode.evoslModifica;

							bReturn = true;

						} finally {

							// in caso di errore la busta resta da importare manualmente (messaggio sotto)
							if (bReturn && CourtFilingUtils.fileExists(SLpctToSL.zipFilePath))
								CourtFilingUtils.deleteFile(SLpctToSL.zipFilePath);
						}					
					}	
				}

				// Clears and removes the output folder. It runs after a successful or skipped
				// submission, but not after an exception, which goes straight to the catch.
				if (bExit) 
				{	
					if (CourtFilingUtils.deleteDirectoryContents(CourtFilingUtils.outputFolder))
						CourtFilingUtils.deleteFile(CourtFilingUtils.withoutTrailingSeparator(CourtFilingUtils.outputFolder));
					else
						CourtFilingUtils.showMessage("Impossibile cancellare la cartella:\r\n" + CourtFilingUtils.outputFolder, JOptionPane.ERROR_MESSAGE);
				}

			} catch (Throwable t) {
				
				// The message joins the error text with the archive path, so the user can import
				// the zip by hand.
				String s = "";
						
				s += t.toString();
				s += "\r\n\r\n";

				s += "Importare manualmente in Evoluzioni SL il file " + "\r\n" + SLpctToSL.zipFilePath;

				CourtFilingUtils.showMessage(s.trim(), JOptionPane.ERROR_MESSAGE);
			}
		}

		return bReturn;
	}

	/**
	 * Does nothing and returns true when the application was not launched by the external program.
	 * Otherwise it returns false after showing any error. Each key overwrites its target only when
	 * present, so missing keys keep their earlier values.
	 */
	public static boolean loadConfig()
	{
		if (CourtFilingUtils.connectionMode != EditMode.evoslNone)
		{
			try {
				// Depends on workDir from handleStartArgs; a missing file becomes an IOException,
				// so the method returns false.
				if (!CourtFilingUtils.fileExists(workDir + "EvoSL.ini"))
					throw new IOException("File " + workDir + "EvoSL.ini" + " non presente");
				
				Properties p = CourtFilingUtils.loadProperties(workDir + "EvoSL.ini");
				
				String s = p.getProperty("DBPATH");
				if (s != null)
					dbPath = s;

				s = p.getProperty("IDDB");
				if (s != null)
					idDb = s;

				s = p.getProperty("CLEMLTIPO");
				if (s != null)
					clemlType = s;

				s = p.getProperty("AVVCODFISC");
				if (s != null)
					CourtFilingUtils.senderFiscalCode = s;

				s = p.getProperty("PRAUFGCOD");
				if (s != null)
					CourtFilingUtils.lastOfficeCode = s;

				s = p.getProperty("PRAPWREG");
	
				if (s != null)
				 	SLpctToSL.praPwReg = s;

				s = p.getProperty("PRAANNORUO");
	
				if (s != null)			
					CourtFilingUtils.annoRuolo = s;

				s = p.getProperty("PRANUMRUO");
				if (s != null)
					CourtFilingUtils.numeroRuolo = s;

				s = p.getProperty("PRASUBPROC");
			
				if (s != null)
				{
					CourtFilingUtils.subProcedimento = s;
				}
			
				s = p.getProperty("CODOGGETTO");
				if (s != null)
					CourtFilingUtils.oggettoCode = s;

				s = p.getProperty("TIPOPARTE");
				if (s != null)
					CourtFilingUtils.tipoParte = s;
	
				s = p.getProperty("PRAVAL");

				if (s != null)
					CourtFilingUtils.valoreCausa = s;

				s = p.getProperty("DCMPARENT");

				if (s != null)
					dcmParent = s; 

				s = p.getProperty("DCMID");

				if (s != null)
					dcmId = s;

				s = p.getProperty("DCMSTUDIO");

				if (s != null)
					dcmStudio = s;

				s = p.getProperty("DCMRESP");

				if (s != null)
					dcmResp = s;

				s = p.getProperty("DCMDESCR");

				if (s != null)
					dcmDescr = s; 

				s = p.getProperty("DCMFOLDER");

				if (s != null)
					dcmFolder = s;

				s = p.getProperty("DCMIDPRA");
	
				if (s != null)
					dcmIdPra = s;

				s = p.getProperty("WINDOWHANDLE");

				if (s != null)
					windowHandle = s;
	
				// The ini is deleted once read, so a second call fails the existence check above.
				CourtFilingUtils.deleteFile(workDir + "EvoSL.ini");

				CourtFilingUtils.outputFolder = workDir;
			
				// carica gli avvocati da AvvocatiSL.xml, se presente
				CourtFilingUtils.lawyers.clear();

				if (CourtFilingUtils.fileExists(CourtFilingUtils.outputFolder + "AvvocatiSL.xml"))
				{
					CourtFilingUtils.lawyers = AvvocatiXml.parseAvvocati(CourtFilingUtils.outputFolder + "AvvocatiSL.xml");
					CourtFilingUtils.deleteFile(CourtFilingUtils.outputFolder + "AvvocatiSL.xml");
				}
				
				if (CourtFilingUtils.connectionMode == EditMode.evoslModifica)
				{
					// Unpacks before deleting, so the folder holds the previous contents;
					// submitDocument recreates the zip at the same path.
					unzipToDirectory(zipFilePath, CourtFilingUtils.outputFolder);
					CourtFilingUtils.deleteFile(zipFilePath);
				}
							
			} catch (Throwable t) {
				CourtFilingUtils.showError(t);
				return false;
			}
		}

		return true;
	}

	// return false = exit with error
	public static boolean handleStartArgs(String args[])
	{
		// Acts only with at least two arguments on Windows and an exact, case-sensitive match of
		// the first; otherwise it returns true and leaves connectionMode unchanged.
		if (args.length >= 2
			&& CourtFilingUtils.isWindows)
		{
			if (args[0].compareTo("FROMEVOLUZIONISL") == 0)
			{
				File fZip;
				zipFilePath = args[1];

				// Catches an empty second argument, which cannot start a session.
				if (zipFilePath == null || zipFilePath.length() <= 0)
				{
					CourtFilingUtils.showMessage("Avvio da Evoluzioni SL:\r\nparametro nome file zip mancante, impossibile continuare", JOptionPane.ERROR_MESSAGE);	
					return false;
				}			

				fZip = new File(zipFilePath);
				workDir = fZip.getParent();
				
				if (!CourtFilingUtils.directoryExists(workDir))
				{
					CourtFilingUtils.showMessage("Avvio da Evoluzioni SL:\r\n" +
												  "cartella di lavoro " + workDir + "\r\n" +
												  "inesistente, impossibile continuare",
												  JOptionPane.ERROR_MESSAGE);
					return false;
				}

				workDir = CourtFilingUtils.withTrailingSeparator(workDir);
				// Defaults to insertion. An already existing zip switches to modification, which
				// makes loadConfig unpack it.
				CourtFilingUtils.connectionMode = EditMode.evoslInserimento; 

				if (CourtFilingUtils.fileExists(zipFilePath)) 
					CourtFilingUtils.connectionMode = EditMode.evoslModifica;
			}
		}

		return true;
	}

	/**
	 * Does nothing unless the application was launched by the external program, and returns early
	 * if tempRoot cannot be listed.
	 */
	public static void cleanTempFiles()
	{
		if (CourtFilingUtils.connectionMode != EditMode.evoslNone)
		{		
			File fTmp = new File(CourtFilingUtils.tempRoot);	

			File[] fFiles = fTmp.listFiles();

			if (fFiles == null)
				return;

			String s = "esTmpAtto*.tmp";
			
			// converte il modello in espressione regolare
			s = s.replace("?",  ".?");
			// Turns the file-name pattern into a regular expression: * becomes .*? and ? becomes
			// .?, so a name such as esTmpAtto42.tmp matches.
			s = s.replace("*", ".*?");

			for (int i = 0; i < fFiles.length; i++) 
			{
				if (fFiles[i].isDirectory())
					continue;

				if (fFiles[i].getName().matches(s))
				{
					Date dLastMod = new Date(fFiles[i].lastModified());
					Date dDel = MailPart.addDays(dLastMod, 7);

					String sDel = MailPart.formatCompactDate(dDel);
					String sNow = MailPart.todayCompact();

					// Deletes a matching file once the compact date string for its last change
					// plus seven days sorts before today's compact date string.
					if (sDel.compareTo(sNow) < 0)
						fFiles[i].delete();
				}
			}
		}
	}
}
