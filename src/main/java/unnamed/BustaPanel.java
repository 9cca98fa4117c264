/*
 * Builds the Swing form for one filing. It collects a main PDF act, a generated act-data file and
 * a list of typed attachments, shows them in a tree, and drives creating, saving and sending the
 * encrypted Atto.enc envelope. Almost all state is shared through static fields of
 * CourtFilingUtils (the attachments vector, mainActPath, outputFolder, envelopeId,
 * connectionMode). The panel itself keeps only the last-used folders and the read-only flag. The
 * edit actions call confirmEnvelopeReset before touching that state, which discards any existing
 * envelope and disables save and send until createEnvelope succeeds again. A successful send marks
 * this panel and an enclosing ActPanel read-only, and the last folders are written to the
 * configuration properties file.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeSelectionModel;

import org.xml.sax.InputSource;

import app.ui.FieldLabel;
import app.ui.FormPanel;
import app.ui.MaxLengthPatternField;
import app.ui.SmallButton;

public final class BustaPanel extends FormPanel
{
   private FieldLabel     attoDescrLabel     = null;
   private FieldLabel     senderCodeLabel    = null;
   private FieldLabel     senderDescrLabel   = null;
   private FieldLabel     envelopeIdLabel      = null;
   private FieldLabel     envelopeIdDescrLabel = null;
   private FieldLabel     officeLabel        = null;
   private FieldLabel     officeDescrLabel   = null;
   private MaxLengthPatternField     officeEmailField   = null;
   private JTree          attachTree         = null;
   private JScrollPane    treeScroll         = null;
   private SmallButton    attachButton       = null;
   /**
    * Package-private so the static handlers below can relabel and enable or disable it per tree
    * selection.
    */
   SmallButton            setButton          = null;
   SmallButton            deleteButton       = null;
   SmallButton            openButton         = null;
   private SmallButton    createEnvelopeButton = null;
   private SmallButton    saveEnvelopeButton   = null;
   private SmallButton    sendEnvelopeButton   = null;
   FieldLabel             envelopeSizeLabel    = null;
   /**
    * Destination office code from the constructor, passed to isIntroductiveAct to decide whether a
    * registration note is generated here and required by createEnvelope.
    */
   String                 officeCode         = null;
   /**
    * True after a successful send or when opened read-only; hides the editing buttons and makes
    * sendEnvelope skip the submitDocument step.
    */
   boolean                isReadOnly         = false;
   /**
    * Folder of the last "save envelope" target, loaded from the "last-busta-path" property and
    * written back by saveSettings.
    */
   String                 lastEnvelopePath    = "";
   /**
    * Folder last used in a file chooser, loaded from the "last-dialog-path" property by
    * getSaveEnvelopeButton and written back by saveSettings.
    */
   private String         lastDialogPath     = "";


   /**
    * Lays out every control at fixed pixel positions, then loads the shared state into the tree
    * and checks the main act. Read-only mode hides the editing controls, and introductive acts get
    * a freshly generated registration note before the tree is filled.
    */
   public BustaPanel(FormPanel parent, String toOfficeCode, String fromOfficeCode, boolean readOnly, int formWidth, int formHeight)
   {
      officeCode = toOfficeCode;
      isReadOnly = readOnly;

      setLayout(new BorderLayout());
      setSize(new Dimension(formWidth, formHeight));

      setOpaque(true);
      // With no layout manager, every child must be placed with setBounds, so the size set just
      // above is what getWidth later returns for the tree width.
      setLayout(null);

      attoDescrLabel = CourtFilingUtils.createFormField("lbAttoDescr",
            CourtFilingUtils.currentActName, 10, 5, 550);
      add(attoDescrLabel);

      // The description label is built first because the code label to its left takes its y from
      // it.
      senderDescrLabel = CourtFilingUtils.createFormField("lbCodFiscSenderDes",
            CourtFilingUtils.senderFiscalCode, 190, attoDescrLabel.getY() + 25, 200);
      add(senderDescrLabel);

      senderCodeLabel = CourtFilingUtils.createFormField("lbCodFiscSender",
            "Codice fiscale del mittente", 10, senderDescrLabel.getY(), 200);
      add(senderCodeLabel);

      // In evoslModifica mode the shared envelope id is recomputed from SLpctToSL's idDb and dcmId
      // before it is shown, overwriting whatever was stored.
      if (CourtFilingUtils.connectionMode == EditMode.evoslModifica)
         CourtFilingUtils.envelopeId = SLpctToSL.EvoSLCalcolaIDSL(
               SLpctToSL.idDb, SLpctToSL.dcmId);

      // The envelope id row only appears when an id exists; the office row below is always placed
      // at the sender row's y plus 40, so it keeps its position either way.
      if (CourtFilingUtils.envelopeId != null && CourtFilingUtils.envelopeId.length() > 0)
      {
         envelopeIdDescrLabel = CourtFilingUtils.createFormField("lbIdBustaDes",
               CourtFilingUtils.envelopeId, senderDescrLabel.getX(), senderDescrLabel.getY() + 20, 400);
         add(envelopeIdDescrLabel);
   
         envelopeIdLabel = CourtFilingUtils.createFormField("lbIdBusta",
               "Identificativo busta", 10, envelopeIdDescrLabel.getY(), 200);
         add(envelopeIdLabel);
      }

      officeDescrLabel = CourtFilingUtils.createFormField("lbUffDes",
            CourtFilingUtils.officeName, senderDescrLabel.getX(),
            senderDescrLabel.getY() + 40, 400);
      add(officeDescrLabel);

      officeLabel = CourtFilingUtils.createFormField("lbUff",
            "Ufficio destinatario", 10, officeDescrLabel.getY(), 200);
      add(officeLabel);

      // The read-only e-mail field and its lookup exist only when an office name is known. The
      // lookup uses CourtFilingUtils.lastOfficeCode, not the toOfficeCode argument.
      if (CourtFilingUtils.officeName != null && CourtFilingUtils.officeName.length() > 0)
      {
         officeEmailField = new MaxLengthPatternField();
         officeEmailField.setName("edUffEMail");
         officeEmailField.setToolTipText("indirizzo e-mail dell'ufficio destinatario");
         officeEmailField.setBounds(officeDescrLabel.getX(),
               officeDescrLabel.getY() + officeDescrLabel.getHeight(), 350, 20);
         officeEmailField.setEditable(false);

         add(officeEmailField);

         // The busy cursor is reset after the try block, because the catch only shows the error
         // and does not rethrow.
         CourtFilingUtils.setBusyCursor(true, this);

         String pecAddress = "";

         try
         {
            pecAddress = OfficeCatalog.getPecAddress(CourtFilingUtils.lastOfficeCode);
         }
         catch (Exception ex)
         {
            CourtFilingUtils.showError(ex);
         }

         CourtFilingUtils.setBusyCursor(false, this);

         // A null or empty lookup result leaves the field blank rather than writing text into it.
         if (pecAddress != null && pecAddress.length() > 0)
            officeEmailField.setText(pecAddress);
      }

      // The tree spans the panel width minus 25 pixels, so a form width of 800 gives a
      // 775-pixel-wide tree starting at x 10, y 120.
      treeScroll = new JScrollPane(getAttachTree());
      treeScroll.setBounds(10, 120, getWidth() - 20 - 5, 300);
      add(treeScroll);

      setButton = new SmallButton();
      setButton.setName("btVaria");
      setButton.setText("Imposta");
      // The four edit buttons form one row 10 pixels below the tree (y 430), each 10 pixels right
      // of the previous one: x 10, 120, 230 and 340. Open is 4 pixels wider.
      setButton.setBounds(treeScroll.getX(), treeScroll.getY()
            + treeScroll.getHeight() + 10, 100, 28);
      setButton.setIcon(CourtFilingUtils.loadImageIcon("images/pencil.png"));
      setButton.addActionListener(new EditAttachmentActionListener(this));
      add(setButton);

      attachButton = new SmallButton();
      attachButton.setName("btNuovo");
      attachButton.setText("Allega");
      attachButton.setBounds(setButton.getX() + setButton.getWidth() + 10,
            setButton.getY(), setButton.getWidth(), setButton.getHeight());
      attachButton.setIcon(CourtFilingUtils.loadImageIcon("images/attach(16).png"));
      attachButton.addActionListener(new AddAttachmentsActionListener(this));
      add(attachButton);

      deleteButton = new SmallButton();
      deleteButton.setName("btElimina");
      deleteButton.setText("Elimina");
      deleteButton.setBounds(
            attachButton.getX() + attachButton.getWidth() + 10, attachButton.getY(),
            setButton.getWidth(), setButton.getHeight());
      deleteButton.setIcon(CourtFilingUtils.loadImageIcon("images/list-remove-4.png"));
      deleteButton.addActionListener(new RemoveAttachmentActionListener(this));
      add(deleteButton);

      openButton = new SmallButton();
      openButton.setName("btApri");
      openButton.setText("Apri");
      openButton.setBounds(
            deleteButton.getX() + deleteButton.getWidth() + 10, deleteButton.getY(),
            setButton.getWidth() + 4, setButton.getHeight());
      openButton.setIcon(CourtFilingUtils.loadImageIcon("images/zoom-3.png"));
      openButton.addActionListener(new ViewItemActionListener(this));
      add(openButton);

      // Order matters here: getCreateEnvelopeButton reads setButton's y, and getSaveEnvelopeButton
      // also loads lastEnvelopePath and lastDialogPath from the configuration file as a side
      // effect.
      add(getCreateEnvelopeButton());
      add(getSaveEnvelopeButton());

      // The send button is created on every platform because confirmEnvelopeReset and the
      // read-only branch call setEnabled on it; it is only shown on Windows and Mac.
      if (CourtFilingUtils.isWindows || CourtFilingUtils.isMac)
         add(getSendEnvelopeButton());
      else
         getSendEnvelopeButton();

      // The size label sits 35 pixels under the button row and stays empty until an envelope
      // exists.
      envelopeSizeLabel = CourtFilingUtils.createFormField("lbBustaSize", "", setButton.getX(),
            setButton.getY() + 35, 250);
      envelopeSizeLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
      add(envelopeSizeLabel);

      // In read-only mode only Open, Save and Send stay usable. Open moves into the hidden set
      // button's slot, and the size label reports the existing Atto.enc in the output folder.
      if (isReadOnly)
      {
         attachButton.setVisible(false);
         setButton.setVisible(false);
         deleteButton.setVisible(false);
         openButton.setBounds(setButton.getBounds());

         getCreateEnvelopeButton().setVisible(false);

         getSaveEnvelopeButton().setEnabled(true);
         getSendEnvelopeButton().setEnabled(true);

         envelopeSizeLabel.setText("Dimensione busta: "
               + CourtFilingUtils.formatFileSizeOf(CourtFilingUtils.outputFolder + "Atto.enc"));
      }

      // For an editable introductive act, the previously generated registration note and its .p7m
      // signature are deleted before addRegistrationNote writes a new one, so no stale signature
      // survives.
      if (!isReadOnly && CourtFilingUtils.isIntroductiveAct(officeCode))
      {
         String registrationNotePath = CourtFilingUtils.outputFolder + "NotaIscrizioneRuolo.pdf";

         CourtFilingUtils.deleteFile(registrationNotePath);
         P7mSigner.deleteP7mFile(registrationNotePath);

         addRegistrationNote();
      }

      // The tree is rebuilt from the shared state. Row 1 is selected when no main act is set, so
      // the user lands on the node to fill in; otherwise row 0 is selected.
      CourtFilingUtils.reloadActTree(getAttachTree());
      int rowIndex = 0;

      if (CourtFilingUtils.mainActPath.length() == 0)
         rowIndex = 1;

      CourtFilingUtils.selectActNodeAt(getAttachTree(), rowIndex);

      FieldLabel iconLabel = new FieldLabel();
      iconLabel.setBounds(650, 10, 100, 100);
      iconLabel.setIcon(CourtFilingUtils.loadImageIcon("images/application-pgp-signature.png"));
      add(iconLabel);

      // The main act is only validated when editable, in a connected mode other than evoslNone,
      // and when the path names an existing file. A failed PDF header check stops here. If the
      // check itself throws, the message is shown and checkPdfContent still runs.
      if (!isReadOnly && CourtFilingUtils.connectionMode != EditMode.evoslNone
            && CourtFilingUtils.mainActPath != null && CourtFilingUtils.mainActPath.length() > 0
            && CourtFilingUtils.fileExists(CourtFilingUtils.mainActPath))
      {
         try
         {
            if (!FileSignatures.hasAnySignature(new File(CourtFilingUtils.mainActPath),
                  new byte[][] { FileSignatures.pdfSignature }))
            {
               CourtFilingUtils.showMessage("Formato dell'atto principale "
                     + CourtFilingUtils.mainActPath + " non consentito.", JOptionPane.ERROR_MESSAGE);
               return;
            }
         }
         catch (Exception ex)
         {
            CourtFilingUtils
                  .showMessage("Errore durante la verifica della validità del file \r\n"
                        + CourtFilingUtils.mainActPath + ":\r\n" + ex.toString(), JOptionPane.ERROR_MESSAGE);
         }

         CourtFilingUtils.checkPdfContent(CourtFilingUtils.mainActPath);
      }
   }

   /**
    * Creates the attachment tree on first call and returns the same instance afterwards. It has an
    * empty label root, single selection and a selection listener built with this panel. If
    * construction throws, the error is shown, null is returned and the next call tries again.
    */
   final JTree getAttachTree()
   {
      if (attachTree == null)
      {
         try
         {
            LabelNode rootNode = new LabelNode("");

            DocumentTreeModel treeModel = new DocumentTreeModel(rootNode);
            attachTree = new JTree(treeModel);
            attachTree.setCellRenderer(new ItemTreeCellRenderer());
            attachTree.getSelectionModel().setSelectionMode(
                  DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
            attachTree.addTreeSelectionListener(new TreeSelectionForwarder(this));
         }
         catch (java.lang.Throwable e)
         {
            CourtFilingUtils.showError(e);
         }
      }

      return attachTree;
   }

   /**
    * Returns true at once when no Atto.enc exists. Otherwise it asks whether to regenerate: No
    * returns false so the caller aborts; Yes deletes the envelope, its ".test" companion,
    * busta.ini and, in connected modes, attachment files whose path ends in .p7m. Save and send
    * are then disabled until a new envelope is created. The size label is cleared on every true
    * result.
    */
   final boolean confirmEnvelopeReset()
   {
      if (CourtFilingUtils.fileExists(CourtFilingUtils.outputFolder + "Atto.enc"))
      {
         if (CourtFilingUtils
               .askConfirmDefault(
                     this,
                     "ATTENZIONE\r\n"
                           + "Per questo atto è già presente una busta.\r\nRigenerarne una nuova?",
                     JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
         {
            return false;
         }

         CourtFilingUtils.deleteFile(CourtFilingUtils.outputFolder + "Atto.enc");

         String testEnvelopePath;

         if (CourtFilingUtils.fileExists(testEnvelopePath = CourtFilingUtils.outputFolder + "Atto.enc"
               + ".test"))
            CourtFilingUtils.deleteFile(testEnvelopePath);

         CourtFilingUtils.deleteFile(CourtFilingUtils.outputFolder + "busta.ini");

         /*
          * le firme .p7m degli allegati vengono eliminate
          */
         if (CourtFilingUtils.connectionMode != EditMode.evoslNone)
         {
            for (int i = 0; i < CourtFilingUtils.attachments.size(); i++)
            {
               AttachmentInfo attachment = (AttachmentInfo) CourtFilingUtils.attachments.elementAt(i);

               // The extension test is case-insensitive, so "DOC.PDF.P7M" is also deleted.
               if (attachment.filePath.toLowerCase().endsWith(".p7m"))
                  P7mSigner.deleteP7mFile(attachment.filePath);
            }
         }

         getSaveEnvelopeButton().setEnabled(false);
         getSendEnvelopeButton().setEnabled(false);
      }

      envelopeSizeLabel.setText("");

      return true;
   }

   /**
    * Runs in two steps. A dialog on a blank AttachmentInfo chooses the attachment type, then a
    * multi-select file chooser filtered by that type picks the files. Only the type is carried
    * over from the dialog; every file gets an empty description and is marked unsigned. The
    * envelope reset is confirmed first, so cancelling it leaves everything unchanged.
    */
   public final void addAttachments()
   {
      if (!confirmEnvelopeReset())
         return;

      boolean inserted = false;
      AttachType attachType = AttachType.taSemplice;

      try
      {
         AttachmentInfo attachment = new AttachmentInfo();
         AttachmentDialog dialog = new AttachmentDialog(true, RowEditType.tiInserimento,
               attachment, lastDialogPath);

         dialog.setTitle("Allegati: inserimento");

         if (dialog.showDialog())
         {
            inserted = true;
            attachType = attachment.type;
         }

         dialog.dispose();
      }
      catch (java.lang.Throwable e)
      {
         CourtFilingUtils.showError(e);
      }

      if (inserted)
      {
         FilteredFileChooser chooser;

         // Telematic payment receipts are limited to plain or signed XML; every other type uses
         // the shared list of allowed extensions.
         if (attachType == AttachType.taRicTelematica)
            chooser = new FilteredFileChooser(new String[] { ".xml", ".xml.p7m" },
                  "file xml o xml firmato (.xml o .xml.p7m)");
         else
            chooser = new FilteredFileChooser(AttachmentConstants.allowedExtensions,
                  AttachmentConstants.allowedExtensionsText);

         chooser.setMultiSelectionEnabled(true);

         if (lastDialogPath != null && lastDialogPath.length() > 0)
            chooser.setCurrentDirectory(new File(lastDialogPath));

         if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
         {
            File[] files = chooser.getSelectedFiles();

            if (files != null && files.length > 0)
            {
               // The remembered folder is taken from one selected file's parent; the chooser's
               // selected files all come from a single folder.
               lastDialogPath = chooser.getSelectedFile().getParentFile().getAbsolutePath();

               // The old size is the index of the first new attachment, and attachments start at
               // tree row index + 2. With 3 existing attachments, the first new one is index 3 and
               // row 5 is selected.
               int firstInsertedIndex = CourtFilingUtils.attachments.size();

               for (int i = 0; i < files.length; i++)
               {
                  String filePath = files[i].getAbsolutePath();
                  String p7mFilePath = P7mSigner.toP7mPath(filePath);

                  // Any leftover signature for the same file is removed so the new attachment
                  // starts unsigned, matching signed = false below.
                  CourtFilingUtils.deleteFile(p7mFilePath);
                  // A name rejected by checkFileName ends the loop; files before it stay added and
                  // later ones are skipped.
                  if (!CourtFilingUtils.checkFileName(filePath))
                     break;

                  AttachmentInfo attachment = new AttachmentInfo();

                  attachment.filePath = filePath;
                  attachment.description = "";
                  attachment.signed = false;
                  attachment.type = attachType;

                  CourtFilingUtils.attachments.add(attachment);
               }

               CourtFilingUtils.reloadActTree(getAttachTree());
               CourtFilingUtils.selectActNodeAt(getAttachTree(), firstInsertedIndex + 2);

               // A failure to persist the folder is only reported; the attachments already added
               // stay in the list.
               try
                  {saveSettings();}
               catch (Exception ex)
               {
                  CourtFilingUtils.showError(ex);
               }

               getAttachTree().requestFocus();
            }
         }
      }
   }

   /**
    * Acts on the selected node. For an attachment it edits the stored AttachmentInfo in place
    * through the dialog. For the main act it replaces the PDF path after checking the file. Other
    * node types and non-ItemNode selections do nothing. The envelope reset is confirmed before
    * either branch, so changing the main act also discards an existing envelope.
    */
   public final void editSelectedAttachment()
   {
      Object selection = getAttachTree().getLastSelectedPathComponent();

      if (selection == null)
         return;

      if (!(selection instanceof ItemNode))
         return;

      if (!confirmEnvelopeReset())
         return;

      ItemNode itemNode = (ItemNode) selection;
      ItemType itemType = itemNode.getType();

      if ((itemType == ItemType.tfAttach) && itemNode.getIndex() >= 0)
      {
         RowEditType editType = RowEditType.tiModifica;
         int rowIndex = itemNode.getIndex();

         try
         {
            String title = "Allegati";
            AttachmentInfo attachment;

            if (editType == RowEditType.tiInserimento)
            {
               title += ": inserimento";
               attachment = new AttachmentInfo();
            }
            else
            {
               title += ": modifica";
               // elementAt returns the object held in the shared vector, so the dialog's changes
               // apply directly to the stored attachment.
               attachment = (AttachmentInfo) CourtFilingUtils.attachments.elementAt(rowIndex);
            }

            AttachmentDialog dialog = new AttachmentDialog(false, editType, attachment,
                  lastDialogPath);

            dialog.setTitle(title);

            // In modify mode the browse button is hidden, so only the attachment's metadata can
            // change, not its file.
            if (editType == RowEditType.tiModifica)
               dialog.getBrowseButton().setVisible(false);

            if (dialog.showDialog())
            {
               lastDialogPath = dialog.lastDirectory;

               if (editType == RowEditType.tiInserimento)
               {
                  // In insertion mode each file chosen in the dialog becomes its own attachment,
                  // copying the dialog's description, signed flag and type, and the selection
                  // moves to the first new one.
                  rowIndex = CourtFilingUtils.attachments.size();

                  for (int i = 0; i < dialog.selectedFiles.length; i++)
                  {
                     AttachmentInfo newAttachment = new AttachmentInfo();

                     newAttachment.filePath = dialog.selectedFiles[i].getAbsolutePath();
                     newAttachment.description = attachment.description;
                     newAttachment.signed = attachment.signed;
                     newAttachment.type = attachment.type;

                     CourtFilingUtils.attachments.add(newAttachment);
                  }
               }

               CourtFilingUtils.reloadActTree(getAttachTree());
               // Attachment index i is shown at tree row i + 2, so editing index 0 reselects row
               // 2.
               CourtFilingUtils.selectActNodeAt(getAttachTree(), rowIndex + 2);

               try
                  {saveSettings();}
               catch (Exception ex)
               {
                  CourtFilingUtils.showError(ex);
               }

               getAttachTree().requestFocus();
            }

            dialog.dispose();
         }
         catch (java.lang.Throwable e)
         {
            CourtFilingUtils.showError(e);
         }
      }
      else if (itemType == ItemType.tfAttoPrinc)
      {
         // The chooser opens on the current main act when one is set; otherwise it opens in the
         // last folder used.
         FilteredFileChooser chooser = new FilteredFileChooser(new String[] { ".pdf" },
               "file PDF (.PDF)");
         String mainActPath = CourtFilingUtils.mainActPath;

         if (mainActPath != null && mainActPath.length() > 0)
            chooser.setSelectedFile(new File(mainActPath));
         else if (lastDialogPath != null && lastDialogPath.length() > 0)
            chooser.setCurrentDirectory(new File(lastDialogPath));

         if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
         {
            String filePath = chooser.getSelectedFile().getAbsolutePath();

            if (CourtFilingUtils.checkFileName(filePath))
            {
               try
               {
                  // The file's leading bytes must match the PDF signature; the extension filter
                  // alone does not guarantee the content.
                  if (!FileSignatures.hasAnySignature(chooser.getSelectedFile(),
                        new byte[][] { FileSignatures.pdfSignature }))
                  {
                     CourtFilingUtils.showMessage("Formato dell'atto principale " + filePath
                           + " non consentito.", JOptionPane.ERROR_MESSAGE);
                     return;
                  }
               }
               catch (Exception ex)
               {
                  CourtFilingUtils.showMessage(
                        "Errore durante la verifica della validità del file \r\n"
                              + filePath + ":\r\n" + ex.toString(), JOptionPane.ERROR_MESSAGE);
               }

               CourtFilingUtils.checkPdfContent(filePath);

               // Before switching, the old main act's signature and the copy of it kept in the
               // output folder under the same file name are deleted.
               if (mainActPath != null && mainActPath.length() > 0)
               {
                  P7mSigner.deleteP7mFile(mainActPath);
                  CourtFilingUtils.deleteFile(CourtFilingUtils.outputFolder
                        + CourtFilingUtils.getFileName(mainActPath));
               }

               lastDialogPath = chooser.getSelectedFile().getParentFile().getAbsolutePath();
               // Any existing signature of the newly chosen file is removed, so the new main act
               // starts unsigned. Row 1 is then reselected as the main act node.
               P7mSigner.deleteP7mFile(filePath);
               CourtFilingUtils.mainActPath = filePath;

               CourtFilingUtils.reloadActTree(getAttachTree());
               CourtFilingUtils.selectActNodeAt(getAttachTree(), 1);

               try
                  {saveSettings();}
               catch (Exception ex)
               {
                  CourtFilingUtils.showError(ex);
               }

               getAttachTree().requestFocus();
            }
         }
      }
   }

   /**
    * Only attachment nodes can be removed; main act and data nodes are ignored. The envelope reset
    * is confirmed before the separate removal question is asked.
    */
   public final void removeAttachment()
   {
      Object selection = getAttachTree().getLastSelectedPathComponent();

      if (selection == null)
         return;

      if (!(selection instanceof ItemNode))
         return;

      ItemNode itemNode = (ItemNode) selection;
      ItemType itemType = itemNode.getType();

      if ((itemType == ItemType.tfAttach) && itemNode.getIndex() >= 0)
      {
         if (!confirmEnvelopeReset())
            return;

         if (CourtFilingUtils.askConfirmDefault(this,
               "Confermare eliminazione dell'allegato selezionato?",
               JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
         {
            // The signature file goes first, then the vector entry at the node's index. The tree
            // is then rebuilt because every later attachment shifts down one index and one row.
            P7mSigner.deleteP7mFile(itemNode.getFilePath());
            CourtFilingUtils.attachments.removeElementAt(itemNode.getIndex());
            CourtFilingUtils.reloadActTree(getAttachTree());
            CourtFilingUtils.selectActNodeAt(getAttachTree(), 0);

            getAttachTree().requestFocus();
         }
      }
   }

   /**
    * For the act-data node it renders DatiAtto.xml as an HTML page in a temporary file and opens
    * that. Any other node with a non-empty file path is opened directly.
    */
   public final void viewSelectedItem()
   {
      Object selection = getAttachTree().getLastSelectedPathComponent();

      if (selection == null)
         return;

      if (!(selection instanceof ItemNode))
         return;

      ItemNode itemNode = (ItemNode) selection;
      ItemType itemType = itemNode.getType();
      String path;

      if (itemType == ItemType.tfDatiAtto)
      {
         try
         {
            File file = new File(CourtFilingUtils.outputFolder + "DatiAtto.xml");

            FileInputStream fis = new FileInputStream(file);
            InputSource inputSource = new InputSource(fis);

            String htmlDoc;
            try
            {
               htmlDoc = XmlUtils.buildHtmlPage(inputSource, "DatiAtto.xml", null, null);
            }
            finally
            {
               // The input stream is closed in finally, so it is released even when the HTML
               // conversion throws.
               fis.close();
            }

            File tempFile = File.createTempFile("datiatto", ".html");
            FileWriter writer;

            // la pagina dichiara charset UTF-8
            writer = new FileWriter(tempFile, StandardCharsets.UTF_8);
            try
            {
               writer.write(htmlDoc);
            }
            finally
            {
               writer.close();
            }

            // The temporary page is only marked for deletion at JVM exit, so the external viewer
            // can still read it after this method returns.
            tempFile.deleteOnExit();

            CourtFilingUtils.openFile(tempFile);
         }
         catch (Exception ex)
         {
            CourtFilingUtils.showError(ex);
            return;
         }
      }
      else if ((path = itemNode.getFilePath()) != null && path.length() > 0)
         CourtFilingUtils.openFileByPath(path);
   }

   /**
    * Works only on the shared attachments vector. It scans the taNIR entries: with none, the note
    * PDF is written and added. With this note already listed, the file is rewritten but not added
    * again, so repeated calls never duplicate it. With only a different note, nothing is done.
    */
   private static void addRegistrationNote()
   {
      // se è allegata solo un'altra nota di iscrizione a ruolo
      // non viene generata quella personalizzata
      boolean alreadyAttached = false, otherNoteAttached = false;

      for (int i = 0; i < CourtFilingUtils.attachments.size(); i++)
      {
         AttachmentInfo attachment = (AttachmentInfo) CourtFilingUtils.attachments.elementAt(i);

         if (attachment.type == AttachType.taNIR)
         {
            if (attachment.filePath.equals(CourtFilingUtils.outputFolder + "NotaIscrizioneRuolo.pdf"))
               alreadyAttached = true;
            else
               otherNoteAttached = true;
         }
      }

      if (otherNoteAttached && !alreadyAttached)
         return;

      try
      {
         String outputFilePath = CourtFilingUtils.outputFolder + "NotaIscrizioneRuolo.pdf";
         PdfNoticeWriter writer = new PdfNoticeWriter();

         // The PDF is regenerated even when the note is already attached, because the constructor
         // deletes the old file before calling this.
         writer.writeNotice(outputFilePath);

         if (!alreadyAttached)
         {
            AttachmentInfo attachment = new AttachmentInfo();

            attachment.filePath = outputFilePath;
            attachment.description = "";
            attachment.type = AttachType.taNIR;
            attachment.signed = false;

            CourtFilingUtils.attachments.addElement(attachment);
         }
      }
      catch (java.lang.Throwable e)
      {
         CourtFilingUtils.showError(e);
      }
   }

   /**
    * Creates the "Crea busta" button on first call. Its y comes from setButton, so it must not be
    * called before the constructor has built setButton.
    */
   private SmallButton getCreateEnvelopeButton()
   {
      if (createEnvelopeButton == null)
      {
         try
         {
            createEnvelopeButton = new SmallButton();
            createEnvelopeButton.setName("btCreaBusta");
            createEnvelopeButton.setText("Crea busta");
            createEnvelopeButton.setToolTipText("<html>Accede alla finestra di firma e creazione busta<html>");
            createEnvelopeButton.setBounds(510, setButton.getY(), 120, 28);
            createEnvelopeButton.setIcon(CourtFilingUtils.loadImageIcon("images/email.png"));
            createEnvelopeButton.addActionListener(new CreateEnvelopeActionListener(this));
         }
         catch (java.lang.Throwable e)
         {
            CourtFilingUtils.showError(e);
         }
      }

      return createEnvelopeButton;
   }

   /**
    * Returns the index of the first attachment whose file name, ignoring folder and case, equals
    * that of filePath, or -1 when none does. skipIndex lets an attachment skip itself; -1 matches
    * no index, so nothing is skipped. For example, "a/Doc.PDF" and "b/doc.pdf" are reported as
    * duplicates.
    */
   static int findDuplicateName(String filePath, int skipIndex)
   {
      File file = new File(filePath);
      String fileName = file.getName().toLowerCase();
      int foundIndex = -1;

      for (int i = 0; i < CourtFilingUtils.attachments.size(); i++)
      {
         if (i == skipIndex)
            continue;

         AttachmentInfo attachment = (AttachmentInfo) CourtFilingUtils.attachments.elementAt(i);

         File attachmentFile = new File(attachment.filePath);

         if (attachmentFile.getName().toLowerCase().equals(fileName))
         {
            foundIndex = i;
            break;
         }
      }

      return foundIndex;
   }

   /**
    * Creates the save button on first call, disabled. The first call also loads lastEnvelopePath
    * and lastDialogPath from the configuration file; absent keys leave the fields at their
    * defaults.
    */
   final SmallButton getSaveEnvelopeButton()
   {
      if (saveEnvelopeButton == null)
      {
         try
         {
            saveEnvelopeButton = new SmallButton();
            saveEnvelopeButton.setName("btSaveBusta");
            saveEnvelopeButton.setText("Salva busta in");
            saveEnvelopeButton.setToolTipText("<html>Consente di salvare il file Atto.enc in una cartella specifica del computer.<br>Sarà così possibile in seguito inviare la busta a quei siti<br>che richiedono direttamente l'invio del file Atto.enc.<html>");
            // Placed one row (30 pixels) below the create button, in the column at x 645 that the
            // send button shares.
            saveEnvelopeButton.setBounds(645, getCreateEnvelopeButton().getY() + 30, 135, 28);
            saveEnvelopeButton.setIcon(CourtFilingUtils.loadImageIcon("images/document-export.png"));
            saveEnvelopeButton.setEnabled(false);

            Properties properties = CourtFilingUtils.loadProperties(CourtFilingUtils
                  .getConfigPath());
            String value = properties.getProperty("last-busta-path");

            if (value != null)
               lastEnvelopePath = value;

            value = properties.getProperty("last-dialog-path");

            if (value != null)
               lastDialogPath = value;

            saveEnvelopeButton.addActionListener(new SaveEnvelopeActionListener(this));
         }
         catch (java.lang.Throwable e)
         {
            CourtFilingUtils.showError(e);
         }
      }

      return saveEnvelopeButton;
   }

   /**
    * Creates the send button on first call, disabled. It sits in the save button's column on the
    * create button's row, so it appears directly above save.
    */
   final SmallButton getSendEnvelopeButton()
   {
      if (sendEnvelopeButton == null)
      {
         try
         {
            sendEnvelopeButton = new SmallButton();
            sendEnvelopeButton.setName("btSendBusta");
            sendEnvelopeButton.setText("Invia Deposito");
            sendEnvelopeButton.setToolTipText("<html>Apre il programma di posta elettronica predefinito con il messaggio<br>di posta contenente la busta in attesa di essere inviato.<html>");
            sendEnvelopeButton.setBounds(getSaveEnvelopeButton().getX(), getCreateEnvelopeButton().getY(),
                  135, 28);
            sendEnvelopeButton.setIcon(CourtFilingUtils.loadImageIcon("images/email_go.png"));
            sendEnvelopeButton.setEnabled(false);
            sendEnvelopeButton.addActionListener(new SendEnvelopeActionListener(this));
         }
         catch (java.lang.Throwable e)
         {
            CourtFilingUtils.showError(e);
         }
      }

      return sendEnvelopeButton;
   }

   /**
    * Reads the configuration, updates the two folder keys and writes everything back, so other
    * stored properties are kept. Empty values are not written, so an existing stored folder is
    * never blanked. IO failures propagate to the callers, which show them.
    */
   final void saveSettings() throws IOException
   {
      String filePath = CourtFilingUtils.getConfigPath();
      Properties properties = CourtFilingUtils.loadProperties(filePath);

      if (lastEnvelopePath != null && lastEnvelopePath.length() > 0)
         properties.setProperty("last-busta-path", lastEnvelopePath);

      if (lastDialogPath != null && lastDialogPath.length() > 0)
         properties.setProperty("last-dialog-path", lastDialogPath);

      CourtFilingUtils.storeProperties(filePath, properties);
   }

   /**
    * Updates the edit buttons for the newly selected node. The main act can be set but not
    * deleted; the data node can neither be changed nor deleted and its open button reads "Dati
    * atto"; an attachment allows all three. Other ItemNode types leave the buttons as they were,
    * and any non-ItemNode selection disables set and delete.
    */
   static void handleTreeSelection(BustaPanel panel, TreeSelectionEvent event)
   {
      Object lastPathComponent = event.getPath().getLastPathComponent();

      if (lastPathComponent instanceof ItemNode)
      {
         ItemNode itemNode = (ItemNode) lastPathComponent;

         switch (itemNode.getType())
         {
            case tfAttoPrinc:
               panel.setButton.setText("Imposta");
               panel.setButton.setEnabled(true);
               panel.deleteButton.setEnabled(false);
               panel.openButton.setText("Apri");
               break;
            case tfDatiAtto:
               panel.setButton.setText("Varia");
               panel.setButton.setEnabled(false);
               panel.deleteButton.setEnabled(false);
               panel.openButton.setText("Dati atto");
               break;
            case tfAttach:
               panel.setButton.setText("Varia");
               panel.setButton.setEnabled(true);
               panel.deleteButton.setEnabled(true);
               panel.openButton.setText("Apri");
               break;
            default:
               return;
         }
      }
      else
      {
         panel.setButton.setEnabled(false);
         panel.deleteButton.setEnabled(false);
         panel.openButton.setText("Apri");
      }
   }

   /**
    * Runs a fixed chain of checks, each of which shows its reason and stops: envelope reset,
    * office certificates, main act and data file present, name clashes, per-attachment checks, the
    * registration note count, and rules for introductive acts. Only then is the signing and
    * creation frame opened, and save and send are enabled when it reports success.
    */
   static void createEnvelope(BustaPanel panel, ActionEvent event)
   {
      if (!panel.confirmEnvelopeReset())
         return;

      String officeId = CourtFilingUtils.lastOfficeCode;
      File certificatesDir = new File(CourtFilingUtils.certificatesFolder);

      // listFiles returns null when the path is not a readable directory, so a missing folder, a
      // plain file and an empty folder all stop here.
      if (!(certificatesDir.exists() && certificatesDir.listFiles() != null
            && certificatesDir.listFiles().length != 0))
      {
         CourtFilingUtils.showMessage("Certificati degli uffici non presenti: impossibile continuare",
               JOptionPane.ERROR_MESSAGE);
         return;
      }

      // Each office's encryption certificate is looked up as "<office code>.cer" inside the
      // certificates folder.
      String certificatePath = CourtFilingUtils.certificatesFolder + File.separatorChar + officeId + ".cer";

      // in modalità di test il certificato dell'ufficio di prova viene estratto dalle risorse
      if (CourtFilingUtils.testMode && officeId != null && officeId.equals("987654321V")
            && !CourtFilingUtils.fileExists(certificatePath))
         CourtFilingUtils.copyResourceToFile("987654321V.cer", certificatePath);

      // The check is repeated after the optional resource copy above, so that copy can satisfy it.
      if (!CourtFilingUtils.fileExists(CourtFilingUtils.certificatesFolder + File.separatorChar + officeId + ".cer"))
      {
         CourtFilingUtils.showMessage("L'ufficio destinatario scelto non possiede un certificato per la cifratura dell'atto: impossibile continuare",
               JOptionPane.ERROR_MESSAGE);
         return;
      }

      if (CourtFilingUtils.mainActPath.length() == 0)
      {
         CourtFilingUtils.showMessage("Impostare l'atto principale", JOptionPane.ERROR_MESSAGE);
         // Row 1 holds the main act node, so the user is taken to where it is set.
         CourtFilingUtils.selectActNodeAt(panel.getAttachTree(), 1);
         panel.getAttachTree().requestFocus();
         return;
      }

      String mainActPath = CourtFilingUtils.mainActPath;
      String actDataPath = CourtFilingUtils.outputFolder + "DatiAtto.xml";

      if (!CourtFilingUtils.fileExists(mainActPath))
      {
         CourtFilingUtils.showMessage("Impossibile trovare " + mainActPath, JOptionPane.ERROR_MESSAGE);
         return;
      }

      if (!CourtFilingUtils.fileExists(actDataPath))
      {
         CourtFilingUtils.showMessage("Impossibile trovare " + actDataPath, JOptionPane.ERROR_MESSAGE);
         return;
      }

      // The main act's file name must differ, ignoring case, from every attachment's. A clash at
      // attachment index 0 selects tree row 2 and is reported as row 3, because messages count
      // rows from 1.
      int duplicateIndex = findDuplicateName(mainActPath, -1);

      if (duplicateIndex >= 0)
      {
         CourtFilingUtils.selectActNodeAt(panel.getAttachTree(), duplicateIndex + 2);
         CourtFilingUtils.showMessage("Nome dell'allegato alla riga " + (duplicateIndex + 3)
               + " coincidente con quello dell'Atto principale: impossibile continuare",
               JOptionPane.ERROR_MESSAGE);
         panel.getAttachTree().requestFocus();
         return;
      }

      // The same rule applies to the DatiAtto.xml name against every attachment.
      duplicateIndex = findDuplicateName(actDataPath, -1);

      if (duplicateIndex >= 0)
      {
         CourtFilingUtils.selectActNodeAt(panel.getAttachTree(), duplicateIndex + 2);
         CourtFilingUtils.showMessage("Nome dell'allegato alla riga " + (duplicateIndex + 3)
               + " coincidente con " + "DatiAtto.xml" + ": impossibile continuare",
               JOptionPane.ERROR_MESSAGE);
         panel.getAttachTree().requestFocus();
         return;
      }

      // Each attachment is compared with all the others, skipping itself. If attachments 0 and 2
      // share a name, i = 0 finds index 2, selects row 4 and reports row 5 clashing with row 3.
      for (int i = 0; i < CourtFilingUtils.attachments.size(); i++)
      {
         AttachmentInfo attachment = (AttachmentInfo) CourtFilingUtils.attachments.elementAt(i);
         int attachmentDuplicateIndex = findDuplicateName(attachment.filePath, i);

         if (attachmentDuplicateIndex >= 0)
         {
            CourtFilingUtils.selectActNodeAt(panel.getAttachTree(), attachmentDuplicateIndex + 2);
            CourtFilingUtils.showMessage("Nome dell'allegato alla riga " + (attachmentDuplicateIndex + 3)
                  + " (" + attachment.filePath + ")\r\n"
                  + "coincidente con quello dell'allegato alla riga " + (i + 3)
                  + ": impossibile continuare", JOptionPane.ERROR_MESSAGE);
            panel.getAttachTree().requestFocus();
            return;
         }
      }

      for (int i = 0; i < CourtFilingUtils.attachments.size(); i++)
      {
         AttachmentInfo attachment = (AttachmentInfo) CourtFilingUtils.attachments.elementAt(i);

         // On a false result this method only selects and focuses the failing row; it shows no
         // message of its own.
         if (!CourtFilingUtils.checkAttachment(attachment.filePath, attachment.type))
         {
            CourtFilingUtils.selectActNodeAt(panel.getAttachTree(), i + 2);
            panel.getAttachTree().requestFocus();
            return;
         }
      }

      int registrationNoteCount = 0;

      for (int i = 0; i < CourtFilingUtils.attachments.size(); i++)
      {
         AttachmentInfo attachment = (AttachmentInfo) CourtFilingUtils.attachments.elementAt(i);

         // Thanks to the && short-circuit, the counter only increases for taNIR entries, so the
         // second note found triggers the error.
         if (attachment.type == AttachType.taNIR && ++registrationNoteCount > 1)
         {
            CourtFilingUtils.showMessage("Sono presenti più allegati di tipo nota di iscrizione a ruolo: impossibile continuare",
                  JOptionPane.ERROR_MESSAGE);
            panel.getAttachTree().requestFocus();
            return;
         }
      }

      // For introductive acts a registration note is mandatory. A payment receipt (unified
      // contribution or telematic) and a power of attorney are only warned about, and the user may
      // continue without them.
      if (CourtFilingUtils.isIntroductiveAct(panel.officeCode))
      {
         boolean registrationNoteFound = false;
         boolean powerOfAttorneyFound = false;
         boolean paymentReceiptFound = false;

         for (int i = 0; i < CourtFilingUtils.attachments.size(); i++)
         {
            AttachmentInfo attachment = (AttachmentInfo) CourtFilingUtils.attachments.elementAt(i);

            if (attachment.type == AttachType.taNIR)
               registrationNoteFound = true;

            if (attachment.type == AttachType.taRicPagContribUni || attachment.type == AttachType.taRicTelematica)
               paymentReceiptFound = true;

            if (attachment.type == AttachType.taProcuraLiti)
               powerOfAttorneyFound = true;
         }

         if (!registrationNoteFound)
         {
            CourtFilingUtils.showMessage("Allegato di tipo nota di iscrizione a ruolo non presente",
                  JOptionPane.ERROR_MESSAGE);
            panel.getAttachTree().requestFocus();
            return;
         }

         if (!paymentReceiptFound && CourtFilingUtils.askConfirmDefault(panel,
               "Allegato di tipo ricevuta di pagamento per il contributo unificato\r\no di tipo ricevuta di pagamento telematico non presente.\r\nProseguire comunque?",
               JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
         {
            panel.getAttachTree().requestFocus();
            return;
         }

         if (!powerOfAttorneyFound && CourtFilingUtils.askConfirmDefault(panel,
               "Allegato di tipo procura alle liti non presente. Proseguire comunque?",
               JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
         {
            panel.getAttachTree().requestFocus();
            return;
         }
      }

      try
      {
         // The frame is sized from shared constants. Either way the tree is reloaded afterwards,
         // because the frame may have changed the files listed in it.
         CreateEnvelopeFrame dialog = new CreateEnvelopeFrame(CourtFilingUtils.envelopeFrameWidth,
               CourtFilingUtils.envelopeFrameHeight);

         if (dialog.showDialog())
         {
            panel.envelopeSizeLabel.setText("Dimensione busta: "
                  + CourtFilingUtils.formatFileSizeOf(CourtFilingUtils.outputFolder + "Atto.enc"));
            CourtFilingUtils.reloadActTree(panel.getAttachTree());
            CourtFilingUtils.selectActNodeAt(panel.getAttachTree(), 0);
            panel.getSaveEnvelopeButton().setEnabled(true);
            panel.getSendEnvelopeButton().setEnabled(true);
            panel.getSaveEnvelopeButton().requestFocus();
         }
         else
         {
            CourtFilingUtils.reloadActTree(panel.getAttachTree());
            CourtFilingUtils.selectActNodeAt(panel.getAttachTree(), 0);
         }

         dialog.dispose();
      }
      catch (java.lang.Throwable e)
      {
         CourtFilingUtils.showError(e);
      }
   }

   /**
    * Suggests "Atto.enc" inside the last save folder, copies the envelope from the output folder
    * to the chosen path, and remembers and persists that path's parent folder. A cancelled or
    * empty choice does nothing.
    */
   static void saveEnvelope(BustaPanel panel, ActionEvent event)
   {
      String fileName = "Atto.enc";

      if (panel.lastEnvelopePath != null && panel.lastEnvelopePath.length() > 0)
         fileName = panel.lastEnvelopePath + File.separatorChar + fileName;

      String targetPath = CourtFilingUtils.chooseSaveFile(panel, fileName);

      if (targetPath != null && targetPath.length() > 0)
      {
         // The parent of the chosen file becomes the next suggested folder, e.g. "/x/y/Atto.enc"
         // stores "/x/y".
         panel.lastEnvelopePath = new File(targetPath).getParentFile().toString();
         CourtFilingUtils.copyFile(CourtFilingUtils.outputFolder + "Atto.enc", targetPath);

         try
            {panel.saveSettings();}
         catch (Exception ex)
         {
            CourtFilingUtils.showError(ex);
         }
      }
   }

   /**
    * Warns and asks before continuing when the envelope exceeds 31457280 bytes, which is 30 × 1024
    * × 1024, the 30 MB in the message. It then looks up the office e-mail, builds the subject,
    * optionally copies the envelope to a temporary file, and hands it to the platform's mail
    * route. Success locks the panel into read-only mode.
    */
   static void sendEnvelope(BustaPanel panel, ActionEvent event)
   {
      // The && short-circuit means the confirmation dialog is only shown when the file is over the
      // limit.
      if (CourtFilingUtils.getFileSize(CourtFilingUtils.outputFolder + "Atto.enc") > 31457280L
            && CourtFilingUtils.askConfirmDefault(panel,
                  "ATTENZIONE\r\nLa dimensione della busta ("
                        + CourtFilingUtils.formatFileSizeOf(CourtFilingUtils.outputFolder + "Atto.enc")
                        + ") supera il limite consentito di " + "30 MB" + ":\r\n"
                        + "la busta non potrà essere inviata via internet.\r\n"
                        + "Usare il pulsante 'Salva busta in' per salvare la busta su un altro supporto.\r\n"
                        + "Proseguire comunque?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
         return;

      CourtFilingUtils.setBusyCursor(true, panel);

      String officeEmail = "";

      try
      {
         officeEmail = OfficeCatalog.getPecAddress(CourtFilingUtils.lastOfficeCode);
      }
      catch (Exception ex)
      {
         CourtFilingUtils.showError(ex);
      }

      CourtFilingUtils.setBusyCursor(false, panel);

      // A missing address does not stop the send by itself; the user may confirm continuing with
      // an empty recipient.
      if ((officeEmail == null || officeEmail.length() == 0)
            && CourtFilingUtils.askConfirmDefault(panel,
                  "ATTENZIONE\r\nNon è stato trovato nessun indirizzo e-mail per l'ufficio specificato:\r\nproseguire comunque?",
                  JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
         return;

      // in modalità di debug la busta viene inviata a un indirizzo di prova
      if (CourtFilingUtils.debugMode)
         officeEmail = "tester@mail.example";

      String subjectPrefix = "DEPOSITO ";
      String subject;

      if (CourtFilingUtils.connectionMode != EditMode.evoslNone)
      {
         // In connected mode, an editable panel must first submit the document successfully; a
         // read-only panel skips this step.
         if (!panel.isReadOnly && !SLpctToSL.submitDocument(true, false))
            return;

         String envelopeId = SLpctToSL.EvoSLCalcolaIDSL(SLpctToSL.idDb, SLpctToSL.dcmId);
         String name = new File(SLpctToSL.zipFilePath).getName();

         if (name.endsWith(".pct"))
            name = name.substring(0, name.length() - 4);

         // The subject wraps the computed id in "(-" and "-)" and appends the package file name
         // without its ".pct" suffix, e.g. id "X" with "pratica.pct" gives "DEPOSITO (-X-)
         // pratica".
         subject = subjectPrefix + "(-" + envelopeId + "-) " + name;
      }
      else if (CourtFilingUtils.envelopeId != null && CourtFilingUtils.envelopeId.length() > 0)
         subject = subjectPrefix + "(" + CourtFilingUtils.envelopeId + ")";
      else
         subject = subjectPrefix + "busta";

      // A null type is normalised to "" so the toUpperCase call below never receives null.
      if (SLpctToSL.clemlType == null || SLpctToSL.clemlType.length() <= 0)
         SLpctToSL.clemlType = "";

      String attachmentPath = CourtFilingUtils.outputFolder + "Atto.enc";
      String attachmentName = "Atto.enc";
      boolean temporaryCopy = false;

      // con il client PENNY la busta viene inviata da una copia temporanea
      if (CourtFilingUtils.connectionMode != EditMode.evoslNone
            && SLpctToSL.clemlType.toUpperCase().indexOf("PENNY") >= 0)
      {
         // The flag is passed on to the Windows sending routine together with the temporary copy's
         // path; a failed copy or temp file creation stops the send.
         temporaryCopy = true;

         try
         {
            File tempFile = File.createTempFile("esTmpAtto", null);

            if (!CourtFilingUtils.copyFile(CourtFilingUtils.outputFolder + "Atto.enc", tempFile.getAbsolutePath()))
               return;

            attachmentPath = tempFile.getAbsolutePath();
         }
         catch (Exception ex)
         {
            CourtFilingUtils.showError(ex);
            return;
         }
      }

      boolean sent = false;

      CourtFilingUtils.setBusyCursor(true, panel);

      try
      {
         // On Windows the routine reports failure by returning false and filling the one-element
         // errorMessage array, which is turned into an exception. Mac opens a mail draft, and any
         // other platform throws. Every failure ends in the single catch below.
         if (CourtFilingUtils.isWindows)
         {
            String[] errorMessage = new String[1];

            if (!SLpctToSL.EvoSLInviaBustaByEMail(SLpctToSL.clemlType, SLpctToSL.idDb,
                  SLpctToSL.mailAccount, officeEmail, subject, attachmentPath, attachmentName,
                  temporaryCopy, SLpctToSL.mailSettings, errorMessage))
               throw new Exception(errorMessage[0]);

            sent = true;
         }
         else
         {
            if (!CourtFilingUtils.isMac)
               throw new Exception("Funzionalità ancora non gestita.");

            CourtFilingUtils.openMailDraft(subject, officeEmail, attachmentPath);
            sent = true;
         }
      }
      catch (java.lang.Throwable e)
      {
         CourtFilingUtils.showMessage(e.toString() + "\r\n\r\n"
               + "Impossibile aprire il programma di posta elettronica.", JOptionPane.ERROR_MESSAGE);
      }

      // The busy cursor is reset after the catch, so it is restored on both success and failure.
      CourtFilingUtils.setBusyCursor(false, panel);

      if (sent)
      {
         // Once sent, this panel and an enclosing ActPanel are both marked read-only, and the
         // ActPanel's owner refreshes its read-only state; later sends then skip submitDocument.
         panel.isReadOnly = true;

         Container parent = panel.getParent();

         if (parent != null && parent instanceof ActPanel)
         {
            ((ActPanel) parent).isReadOnly = true;
            ((ActPanel) parent).owner.refreshReadOnlyState();
         }
      }
   }
}
