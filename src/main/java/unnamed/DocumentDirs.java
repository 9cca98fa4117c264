package unnamed;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

/**
 * Cartelle documenti di Windows: dell'utente e comune a tutti gli utenti.
 * Sugli altri sistemi restituisce "" e il chiamante ripiega su user.home.
 */
public final class DocumentDirs {

  public static String getUserDocDir() {
    if (!CourtFilingUtils.isWindows) {
      return "";
    }
    // On Windows this default directory is the user's Documents folder.
    return FileSystemView.getFileSystemView().getDefaultDirectory().getPath();
  }

  public static String getAllUsersDocDir() {
    String publicDir = System.getenv("PUBLIC");
    // Empty off Windows or when PUBLIC is unset; PUBLIC=C:\Users\Public gives
    // C:\Users\Public\Documents.
    if (!CourtFilingUtils.isWindows || publicDir == null) {
      return "";
    }
    return publicDir + File.separatorChar + "Documents";
  }
}
