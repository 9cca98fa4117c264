/*
 * Downloads the office table and each chosen office's certificate into a temporary folder, moves
 * them into the certificates folder, then rebuilds the shared office list. readTableFile fills
 * data as column lists in COLUMNS order, so index 0 holds codes, 1 names, 2 the telematic flag and
 * 3 the PEC address, aligned by row. buildOfficeList and getPecAddress read only the installed
 * table, so they see new data only after a download has been moved in.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/*
 * Uffici giudiziari: scarica dall'area download l'elenco uffici (uffici.tbl,
 * CODICE|DESCRIZIONE|TELEMATICO|PEC) e i certificati (<codice>.cer) nella cartella
 * dei certificati, poi risponde da quei file.
 */
public class OfficeCatalog {

    private static final String TABLE_NAME = "uffici.tbl";
    private static final String[] COLUMNS = {"CODICE", "DESCRIZIONE", "TELEMATICO", "PEC"};

    public static int downloadCertificates(String certFolder, boolean onlyTelematic) throws IOException {
        // scarica in una cartella temporanea: se il download fallisce non resta nulla a metà
        File tmpDir = Files.createTempDirectory("certs").toFile();
        // Counts the certificates downloaded, which the method returns.
        int nCerts = 0;
        try {
            ArrayList data = new ArrayList();
            try {
                CourtFilingUtils.downloadFile(CourtFilingUtils.downloadBaseUrl + TABLE_NAME + ".txt",
                        tmpDir + File.separator + TABLE_NAME);
                CourtFilingUtils.readTableFile(tmpDir.getPath(), TABLE_NAME, COLUMNS, data);
                // The isEmpty guard avoids get(0) when readTableFile added no columns.
                for (int i = 0; !data.isEmpty() && i < ((ArrayList) data.get(0)).size(); i++) {
                    // With onlyTelematic, only rows whose TELEMATICO value is exactly "S" get a
                    // certificate.
                    if (!onlyTelematic || "S".equals(((ArrayList) data.get(2)).get(i))) {
                        String code = (String) ((ArrayList) data.get(0)).get(i);
                        CourtFilingUtils.downloadFile(CourtFilingUtils.downloadBaseUrl + "certificati/" + code + ".cer",
                                tmpDir + File.separator + code + ".cer");
                        nCerts++;
                    }
                }
            } catch (IOException ex) {
                // Any download or read failure is wrapped with a connection hint; nothing has been
                // moved yet, so the installed folder is untouched.
                throw new IOException(CourtFilingUtils.appendInternetHint(ex.toString()), ex);
            }
            new File(certFolder).mkdirs();
            // Files are moved one by one, the table included, replacing any of the same name.
            for (File f : tmpDir.listFiles()) {
                Files.move(f.toPath(), new File(certFolder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Runs on success and failure alike; after a full move the folder holds nothing left
            // to delete.
            for (File f : tmpDir.listFiles()) {
                f.delete();
            }
            tmpDir.delete();
        }
        // Rebuilds the list from the installed folder, keeping offices with a certificate,
        // telematic or not.
        buildOfficeList(certFolder, true, false);
        return nCerts;
    }

    // riempie CourtFilingUtils.officeList dall'elenco installato (certFolder null: cartella dei certificati)
    public static void buildOfficeList(String certFolder, boolean withCertificate, boolean onlyTelematic) {
        if (certFolder == null) {
            certFolder = CourtFilingUtils.certificatesFolder;
        }
        ArrayList data = new ArrayList();
        CourtFilingUtils.readTableFile(certFolder, TABLE_NAME, COLUMNS, data);
        CourtFilingUtils.officeList.clear();
        for (int i = 0; !data.isEmpty() && i < ((ArrayList) data.get(0)).size(); i++) {
            String code = (String) ((ArrayList) data.get(0)).get(i);
            // Example: with withCertificate and onlyTelematic both true, a row is kept only if
            // <code>.cer exists in certFolder and its TELEMATICO is "S".
            if ((!withCertificate || CourtFilingUtils.fileExists(certFolder + File.separatorChar + code + ".cer"))
                    && (!onlyTelematic || "S".equals(((ArrayList) data.get(2)).get(i)))) {
                CourtFilingUtils.officeList.add(new OfficeEntry(code, (String) ((ArrayList) data.get(1)).get(i)));
            }
        }
    }

    // indirizzo PEC dell'ufficio dall'elenco installato ("" se non trovato)
    public static String getPecAddress(String officeCode) {
        ArrayList data = new ArrayList();
        CourtFilingUtils.readTableFile(CourtFilingUtils.certificatesFolder, TABLE_NAME, COLUMNS, data);
        // indexOf needs an exact code match; -1 yields "" when the code or the table is missing.
        int i = data.isEmpty() ? -1 : ((ArrayList) data.get(0)).indexOf(officeCode);
        return i < 0 ? "" : (String) ((ArrayList) data.get(3)).get(i);
    }
}
