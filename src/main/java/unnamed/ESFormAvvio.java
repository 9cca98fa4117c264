/*
 * Starts the desktop application: main runs each setup step in order on static state imported from
 * CourtFilingUtils, and it returns early when a step fails or the user declines. It detects the
 * OS, sets the look and feel, handles start arguments, checks JVM bitness and version, and works
 * out the data, temp, per-user and shared folders. It then reads the settings properties into
 * static flags and sets up file logging. Finally it sizes and shows the main frame, checks for
 * updates when none is recorded or 14 days have passed, installs or loads certificates, and checks
 * the Java cryptography policy.
 */
package unnamed;

import static unnamed.CourtFilingUtils.*;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import app.mail.MailPart;

public class ESFormAvvio {

  public static void main(String args[]) {
    // loading OS-specific parameters
    isWindows = false;
    isMac = false;
    isUnix = false;
    if ((System.getProperty("os.name").toLowerCase().contains("windows"))) {
      isWindows = true;
    }
    else if ((System.getProperty("os.name").contains("Mac"))) {
      isMac = true;
    }
    else {
      isUnix = true;
    }

    // loading GUI theme
    try {
      // Set cross-platform Java L&F (also called "Metal")
      if (isUnix) {
        // Unix gets the cross-platform look and feel and the other systems get the system one. A
        // failure is shown, but startup continues.
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
      }
      else {
        // set system L&F
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
      ToolTipManager.sharedInstance().setDismissDelay(10000);
    } 
    catch (Exception e) {
      showError(e);
    }

    // Set before handleStartArgs runs; a false result from that call ends startup without any
    // message.
    connectionMode = EditMode.evoslNone;

    if (!SLpctToSL.handleStartArgs(args)) {
      return;
    }

    // only a 32-bit JVM is accepted
    if (!isUnix) {
      String x = System.getProperty("sun.arch.data.model", "?");
      boolean is32bit = x.equals("32");
      if (is32bit == false) {
        is32bit = !(x.equals("64"));
        if (is32bit) {
          x = System.getProperty("java.vm.name", "?");
          is32bit = x.toLowerCase().indexOf("64-bit") < 0;
        }
      }
      if (!is32bit) {
        showMessage("Per poter eseguire questo programma \u00e8 prima necessario\n"
          + "installare java runtime (JRE) a 32 bit da www.java.com\n", JOptionPane.WARNING_MESSAGE);
        return;
      }
    }

    // Example: "1.7.0_40-b43" is cut at '-' to "1.7.0_40", then trimmed to at most 8 characters.
    // Off Windows it is then cut at '_' to "1.7.0", which compares as a string against "1.6.0".
    String javaVer = System.getProperty("java.runtime.version"); // "1.7.0_40" o simile
    int iv = javaVer.indexOf("-");
    if (iv > 0) {
      javaVer = javaVer.substring(0, iv);
    }
    if (javaVer.length() > 8) {
      javaVer = javaVer.substring(0, 8);
    }
    if (!isWindows) {
      // check Java runtime version
      iv = javaVer.indexOf("_");
      if (iv > 0) {
        javaVer = javaVer.substring(0, iv);
      }
      if (javaVer.compareTo("1.6.0") < 0) {
        showMessage("Versione di Java runtime installato su questa macchina non sufficiente:\n" +
          "\u00e8 necessario aggiornarlo alla versione 1.6.0 o successive.", JOptionPane.WARNING_MESSAGE);
        return;
      }
    }

    // data storage starting from current folder
    File dir = new File("");
    // The absolute path of an empty File is the current working directory.
    dataRoot = dir.getAbsolutePath() + File.separatorChar;
    if (isWindows || isMac) {
      // Windows and Mac use the JVM temp directory with a trailing separator, while other systems
      // use /tmp/ directly.
      tempRoot = withTrailingSeparator(System.getProperty("java.io.tmpdir"));
    }
    else {
      tempRoot = "/tmp/";
    }

    // Uses the user's document folder, or the home directory if that folder is empty or null.
    // mkdir creates only the last path level.
    appRoot = DocumentDirs.getUserDocDir();
    if (appRoot == null || appRoot.length() == 0) {
      appRoot = System.getProperty("user.home");
    }
    appRoot = withTrailingSeparator(appRoot);
    // files folder for specific user
    appRoot = appRoot + "SLpct";
    File folder = new File(appRoot);
    if (!folder.exists()) {
      try {
        folder.mkdir();
      }
      catch (Throwable e) {
        showError(e);
        return;
      }
    }
    // The separator is added only after the folder check, so later code can append file names such
    // as Avvocati.xml directly.
    appRoot = appRoot + File.separatorChar;

    usePkcs11Keystore = hasPkcs11Keystore();
    if (isWindows) {
      if (!usePkcs11Keystore) {
        // On Windows, javaVer still carries its update suffix, because the '_' cut runs only on
        // other systems. If the user agrees, PKCS11 is forced instead of exiting.
        if (javaVer.compareTo(minJavaVersion) < 0) {
          showMessage("Versione di Java runtime installato su questa macchina non sufficiente:\n" +
            "\u00e8 necessario aggiornarlo alla versione 1.6.0 update 18 o successive,\n" +
            "\noppure da File - Impostazioni spuntare 'Keystore PKCS11'\n" +
            "per forzare un utilizzo dell'interfaccia PKCS11 durante la firma dei files.", JOptionPane.WARNING_MESSAGE);

          int selection = askConfirmDefault(null,
            "Proseguendo verr\u00e0 forzato un utilizzo dell'interfaccia PKCS11 durante la firma dei files.\n" +
              "Proseguire comunque?",
            JOptionPane.YES_NO_OPTION);
          if (selection != JOptionPane.YES_OPTION) {
            return;
          }
          usePkcs11Keystore = true;
        }
      }
      // If no all-users document folder is found, this falls back to an "All Users" folder beside
      // the user's home directory.
      sharedFolder = withTrailingSeparator(DocumentDirs.getAllUsersDocDir());
      if ((sharedFolder == null) || (sharedFolder.length() == 0)) {
        sharedFolder = System.getProperty("user.home");
        java.io.File homeDir = new java.io.File(sharedFolder);
        sharedFolder = homeDir.getParent() + File.separatorChar + "All Users" + File.separatorChar;
      }
      // files folder valid for everyone
      sharedFolder = sharedFolder + "SLpct" + File.separatorChar;
    }
    else if (isMac) {
      // Mac shares the per-user folder and Unix shares the working directory, so on Mac certs sits
      // under appRoot.
      sharedFolder = appRoot;
    }
    else {
      sharedFolder = dataRoot;
    }

    certificatesFolder = sharedFolder + "certs";
    folder = new File(certificatesFolder);
    if (!(folder.exists())) {
      try {
        // mkdirs also creates any missing parent folders, such as the shared subfolder on Windows.
        folder.mkdirs();
      }
      catch (Throwable e) {
        showError(e);
        return;
      }
    }
    outputFolder = appRoot;
    // output folder for specific user

    // load settings file

    try {
      // The built-in schema stays in effect unless the settings name one of five accepted schemas.
      // Two of those are mapped onto the newest accepted name before being stored.
      currentSchemaVersion = schemaVersion;
      String tempVersion, flagValue;
      Properties prop = CourtFilingUtils.loadProperties(getConfigPath());

      tempVersion = prop.getProperty("VersioneSchema");
      if ((tempVersion != null) && (tempVersion.length() > 0)) {
        if ((tempVersion.equals("Schema20090710")) || (tempVersion.equals("Schema20130906")) ||
          (tempVersion.equals("Schema20131024")) || (tempVersion.equals("Schema20131113")) ||
          (tempVersion.equals("Schema20131120"))) {
          if (tempVersion.equals("Schema20131024")) {
            tempVersion = "Schema20131120";
          }
          if (tempVersion.equals("Schema20131113")) {
            tempVersion = "Schema20131120";
          }
          schemaVersion = tempVersion;
          currentSchemaVersion = schemaVersion;
        }
      }

      flagValue = prop.getProperty("test-mode");
      // Each boolean flag is only switched on, by the value "S"; any other value leaves the
      // setting as it was.
      if ((flagValue != null) && flagValue.equals("S")) {
        testMode = true;
      }
      flagValue = prop.getProperty("debug-mode");
      if ((flagValue != null) && flagValue.equals("S")) {
        debugMode = true;
      }
      flagValue = prop.getProperty("ElencoAttiCompleto");
      if ((flagValue != null) && flagValue.equals("S")) {
        showAllActs = true;
      }
      flagValue = prop.getProperty("last-codfisc-sender");
      if (flagValue != null) {
        senderFiscalCode = flagValue;
      }
      flagValue = prop.getProperty("last-uff-cod");
      if (flagValue != null) {
        lastOfficeCode = flagValue;
      }
      flagValue = prop.getProperty("last-tipo-des-cartella");
      if (flagValue != null) {
        if (flagValue.equals("tdLibera"))
          namingMode = FolderNaming.tdLibera;
        else if (flagValue.equals("tdAnno"))
          namingMode = FolderNaming.tdAnno;
        else if (flagValue.equals("tdAnnoData"))
          namingMode = FolderNaming.tdAnnoData;
      }
      flagValue = prop.getProperty("proxy-enabled");
      if ((flagValue != null) && flagValue.equals("S")) {
        proxyEnabled = true;
      }
      flagValue = prop.getProperty("proxy-host");
      if (flagValue != null) {
        proxyHost = flagValue;
      }
      flagValue = prop.getProperty("proxy-port");
      if (flagValue != null) {
        // A non-numeric port makes the Integer constructor throw, which leaves iport at 0. That
        // value, like any value of 0 or below, keeps the existing proxyPort.
        int iport = 0;
        try {
          iport = new Integer(flagValue);
        }
        catch (Exception e) {
        }
        if (iport > 0) {
          proxyPort = iport;
        }
      }
      flagValue = prop.getProperty("proxy-username");
      if (flagValue != null) {
        proxyUser = flagValue;
      }
      flagValue = prop.getProperty("proxy-password");
      if (flagValue != null) {
        proxyPassword = decodeString(flagValue);
      }
      flagValue = prop.getProperty("desktop-api");
      if ((flagValue != null) && flagValue.equals("S")) {
        useDesktopOpen = true;
      }
      flagValue = prop.getProperty("last-checkupdate");
      if (flagValue != null) {
        lastCheckUpdate = flagValue;
      }

      // The professionals list read here is the data shown in AvvocatiDialog's table.
      lawyers = AvvocatiXml.parseAvvocati(appRoot + "Avvocati.xml");

      if (logToFile) {
        // imposto file di log
        FileHandler fh = new FileHandler(appRoot + "slpctlog%g.log", 2097150, 2, true);
        fh.setFormatter(new SimpleFormatter());
        fh.setLevel(logLevel);
        Logger.getLogger("").addHandler(fh);
      }
    }
    catch (IOException ex) {
      // An I/O error in settings, the professionals list or logging is shown, but startup goes on
      // with whatever was loaded.
      showError(ex);
    }

    if (!SLpctToSL.loadConfig()) {
      return;
    }

    try {
      GraphicsEnvironment gEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
      Rectangle rect = gEnvironment.getMaximumWindowBounds();
      // When the screen's usable height is below the configured window height, both dimensions are
      // replaced by the screen bounds.
      if (rect.getHeight() < windowHeight) {
        windowWidth = new Double(rect.getWidth()).intValue();
        windowHeight = new Double(rect.getHeight()).intValue();
      }
    }
    catch (Throwable t) {
      showError(t);
      return;
    }

    logger.info("Avvio applicazione SL pct 1.2.1\r\n");

    logger.info("java.runtime.version: " + System.getProperty("java.runtime.version")
      + "\r\n");
    // set up GUI

    MainFrame main = new MainFrame();
    main.setSize(new Dimension(windowWidth, windowHeight));
    centerWindow(main);
    main.setVisible(true);

    // These measurements come after setVisible because the frame's insets and menu bar height are
    // reliable only once it is displayed.
    menuBarHeight = main.getJMenuBar().getHeight();
    contentPaneWidth = windowWidth - main.getInsets().left - main.getInsets().right;
    contentPaneHeight = windowHeight - menuBarHeight - main.getInsets().top - main.getInsets().bottom;

    main.setContentPane(main.getMainContentPane());

    try {
      main.getMainContentPane().startEditing();
    }
    catch (Throwable e) {
      showError(e);
    }

    SLpctToSL.cleanTempFiles();

    boolean checkEnabled = false;

    // solo una volta ogni 2 settimane
    if ((lastCheckUpdate == null) || (lastCheckUpdate.length() == 0)) {
      checkEnabled = true;
    }
    else {
      String date1 = lastCheckUpdate;
      Date d1 = null;
      // The stored value is read as an 8-character year, month, day string. The month is made
      // zero-based for Calendar, and the time of day stays as the current time.
      if (date1.length() == 8) {
        int ggg = Integer.parseInt(date1.substring(6, 8));
        int mmm = Integer.parseInt(date1.substring(4, 6));
        int aaa = Integer.parseInt(date1.substring(0, 4));
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, ggg);
        cal.set(Calendar.MONTH, mmm - 1);
        cal.set(Calendar.YEAR, aaa);
        d1 = cal.getTime();
      }

      Date d2 = MailPart.addDays(d1, 14);
      String d3 = MailPart.formatCompactDate(d2);
      // Compact date strings compare in date order. For example, a check made 10 days ago gives a
      // date 4 days ahead, so nothing runs; after 14 or more days the date is not later than
      // today, so the check runs.
      if (d3.compareTo(MailPart.todayCompact()) > 0) {
        checkEnabled = false;
      }
      else {
        checkEnabled = true;
      }
    }

    if (checkEnabled) {
      setBusyCursor(true, main);
      // A true result closes the application.
      if (checkForUpdates(false)) {
        main.closeApplication();
      }
      setBusyCursor(false, main);
    }

    folder = new File(certificatesFolder);
    // A missing or empty certificates folder prompts for installation; otherwise the list of
    // offices is loaded.
    if ((!(folder.exists())) || (folder.listFiles() == null) || (folder.listFiles().length == 0)) {
      int selection = askConfirm(null,
        "Nessun certificato presente: si proceder\u00e0 adesso\r\n" +
          "all'installazione dei certificati degli uffici giudiziari.\r\n" +
          "Proseguire con l'installazione?",
        JOptionPane.YES_NO_OPTION, JOptionPane.YES_OPTION);

      if (selection == JOptionPane.YES_OPTION) {
        installCertificates();
      }
    }
    else {
      loadOfficeList();
    }

    try {
      // A true result means nothing more is needed, and startup ends here.
      if (checkJavaPolicy()) {
        return;
      }
      if (!isWindows) {
        showMessage("La versione di Java in uso non consente tutte le operazioni di crittografia necessarie.\n"
          + "Per proseguire e creare la busta e' necessario installare\n"
          + "Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files\n"
          + "scaricandolo dal sito di java e seguendo le relative istruzioni.", JOptionPane.WARNING_MESSAGE);
      }
      else {
        int selection = askConfirmDefault(null,
          "La versione di Java in uso non consente tutte le operazioni di crittografia necessarie.\n" +
            "Per proseguire e creare la busta e' necessario installare:\n" +
            "Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files.\n" +
            "Installarli adesso?",
          JOptionPane.YES_NO_OPTION);
        if (selection != JOptionPane.YES_OPTION) {
          return;
        }

        // The installer is looked for under the working directory. It is opened and the
        // application closes, because the change takes effect only after a restart.
        String jp = dataRoot + "JCEPFInst" + File.separatorChar + "SetupJCEPF.exe";
        if (CourtFilingUtils.fileExists(jp)) {
          String s = "eseguire il programma\n" + jp + "\n" + "con click destro 'Esegui come Amministratore'";
          showMessage("Per rendere effettiva l'installazione del JCE \u00e8 necessario uscire da SL pct e rientrare.\n" +
            "Se al rientro successivo verr\u00e0 posta di nuovo la domanda precedente allora " + s, JOptionPane.WARNING_MESSAGE);
          CourtFilingUtils.openFileByPath(jp);
          main.closeApplication();
        }
        else {
          showMessage("Impossibile trovare il file " + jp + ":\n" +
            "installazione del JCE Unlimited Strength non eseguita", JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    catch (Exception e) {
    }
  }
}
