/*
 * Builds the dialog that prepares a filing envelope. It shows the main act, the DatiAtto.xml data
 * file and the attachments in a tree, signs one or all of them into .p7m copies through P7mSigner,
 * and writes the encrypted Atto.enc with EnvelopeExporter. All paths, the attachment list and the
 * connection mode are read from static fields of CourtFilingUtils, and initialize clears earlier
 * signatures before the dialog is laid out. The static handlers signSelected, signAll and
 * createEnvelope each receive the frame. They share its attoSigned and datiAttoSigned flags, the
 * per-attachment signed flags and the cached conformity result. After each successful signing the
 * tree is reloaded and updateSizeEstimate refreshes sizeLabel, which createEnvelope later weighs
 * against a 30 MB limit.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.tree.TreeSelectionModel;

import app.dialog.WaitDialog;
import app.mail.EnvelopeExporter;
import app.ui.FieldLabel;
import app.ui.SmallButton;

public final class CreateEnvelopeFrame extends BaseDialog
{
    private FieldLabel descrLabel = null;

    private FieldLabel senderCodeCaption = null;

    private FieldLabel senderCodeLabel = null;

    private FieldLabel envelopeIdCaption = null;

    private FieldLabel envelopeIdLabel = null;

    private FieldLabel officeCaption = null;

    private FieldLabel officeLabel = null;

    private SmallButton signButton = null;

    private SmallButton signAllButton = null;

    private SmallButton createButton = null;

    private SmallButton cancelButton = null;

    private FieldLabel conformityLabel = null;

    FieldLabel sizeLabel = null;

    private JTree fileTree = null;

    private JScrollPane fileTreeScroll = null;

    /**
     * Set only when signing the main act through this dialog succeeds; datiAttoSigned plays the
     * same role for DatiAtto.xml, and createEnvelope treats a .p7m without its flag as signed
     * externally.
     */
    boolean attoSigned = false;

    boolean datiAttoSigned = false;

    /**
     * Caches only a positive conformity result, so a negative or cancelled check is asked again on
     * the next signing attempt.
     */
    private boolean conformityOk = false;

    /**
     * Envelope size estimate in bytes, rebuilt from scratch by updateSizeEstimate and compared
     * against 31457280 in createEnvelope.
     */
    long sizeEstimate = 0l;

    public CreateEnvelopeFrame(int width, int height)
    {
        super();
        // The size must be set before initialize, because the tree scroll pane width is derived
        // from getWidth().
        setSize(new Dimension(width, height));
        initialize();
    }

    private void initialize()
    {
        this.setTitle("Crea busta");
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setResizable(false);
        // With no layout manager every component is placed by absolute bounds, so positions below
        // are chained from earlier components.
        this.getContentPane().setLayout(null);
        // reset "signed" flags and removes existed p7m files
        P7mSigner.deleteP7mFile(CourtFilingUtils.mainActPath);
        P7mSigner.deleteP7mFile(CourtFilingUtils.outputFolder + "DatiAtto.xml");

        // Every attachment starts unsigned; a .p7m copy is deleted unless the attachment itself is
        // a .p7m and the connection mode is not evoslNone.
        for (int i = 0; i < CourtFilingUtils.attachments.size(); i++)
        {
            AttachmentInfo c = (AttachmentInfo) CourtFilingUtils.attachments.elementAt(i);
            c.signed = false;
            if ((CourtFilingUtils.connectionMode == EditMode.evoslNone) || (!c.filePath.toLowerCase().endsWith(".p7m")))
                P7mSigner.deleteP7mFile(c.filePath);

            // An attachment that is already a .p7m is copied to its p7m path when that copy is
            // missing, so later lookups by toP7mPath find it.
            if (c.filePath.toLowerCase().endsWith(".p7m"))
            {
                String p7mCopy = P7mSigner.toP7mPath(c.filePath);
                if (CourtFilingUtils.fileExists(c.filePath) && !CourtFilingUtils.fileExists(p7mCopy))
                    CourtFilingUtils.copyFile(c.filePath, p7mCopy);
            }
        }

        descrLabel = CourtFilingUtils.createFormField("lbAttoDescr", CourtFilingUtils.currentActName, 10, 10, 550);
        this.getContentPane().add(descrLabel);

        senderCodeLabel = CourtFilingUtils.createFormField("lbCodFiscSenderDes", CourtFilingUtils.senderFiscalCode, 190, descrLabel.getY() + 30, 200);
        this.getContentPane().add(senderCodeLabel);

        senderCodeCaption = CourtFilingUtils.createFormField("lbCodFiscSender", "Codice fiscale del mittente", 10, senderCodeLabel.getY(), 200);
        this.getContentPane().add(senderCodeCaption);

        // The envelope id row is added only for a non-empty id; the office row below still sits 40
        // pixels under the sender row, leaving that slot empty otherwise.
        if (CourtFilingUtils.envelopeId != null && CourtFilingUtils.envelopeId.length() > 0)
        {
            envelopeIdLabel = CourtFilingUtils.createFormField("lbIdBustaDes", CourtFilingUtils.envelopeId, senderCodeLabel.getX(),
                    senderCodeLabel.getY() + 20, 400);
            this.getContentPane().add(envelopeIdLabel);

            envelopeIdCaption = CourtFilingUtils.createFormField("lbIdBusta", "Identificativo busta", 10, envelopeIdLabel.getY(), 200);
            this.getContentPane().add(envelopeIdCaption);
        }

        officeLabel = CourtFilingUtils.createFormField("lbUffDes", CourtFilingUtils.officeName, senderCodeLabel.getX(), senderCodeLabel
                .getY() + 40, 400);
        this.getContentPane().add(officeLabel);

        officeCaption = CourtFilingUtils.createFormField("lbUff", "Ufficio destinatario", 10, officeLabel.getY(), 200);
        this.getContentPane().add(officeCaption);

        // The scroll pane must exist before the buttons are created, since getSignAllButton reads
        // its Y and height to place the button row.
        fileTreeScroll = new JScrollPane(getFileTree());
        // Leaves 10 pixels on the left and 15 on the right; for example a dialog 800 wide gives a
        // tree 775 wide.
        fileTreeScroll.setBounds(10, 120, this.getWidth() - 10 - 10 - 5, 300);
        this.getContentPane().add(fileTreeScroll);

        this.getContentPane().add(getSignAllButton());
        this.getContentPane().add(getSignButton());
        this.getContentPane().add(getCreateButton());
        this.getContentPane().add(getCancelButton());

        // Shares the create button's Y, so getCreateButton (and through it the sign-all button) is
        // already built at this point.
        conformityLabel = CourtFilingUtils.createFormField("lbConformita", "Verifica conformità: non eseguita", 20, getCreateButton()
                .getY(), 250);
        conformityLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
        this.getContentPane().add(conformityLabel);

        sizeLabel = CourtFilingUtils.createFormField("lbStimaBustaSize", "Stima dimensione busta:", conformityLabel.getX(), conformityLabel
                .getY()
                + 20, 250);
        sizeLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
        this.getContentPane().add(sizeLabel);

        FieldLabel fl = new FieldLabel();
        fl.setBounds(650, 10, 100, 100);
        fl.setIcon(CourtFilingUtils.loadImageIcon("images/application-pgp-signature.png"));
        this.getContentPane().add(fl);

        // The tree is created with an empty root, and only this call fills it with the act, data
        // file and attachment nodes.
        CourtFilingUtils.reloadActTree(getFileTree());

        // Needs sizeLabel, so it runs only after that label has been created.
        updateSizeEstimate();

        this.ignoreEscape = true;
    }

    final JTree getFileTree()
    {
        // Created once on first use; if construction throws, the error is shown and null is
        // returned.
        if (fileTree == null)
        {
            try
            {
                LabelNode rootNode = new LabelNode("");
                DocumentTreeModel treeModel = new DocumentTreeModel(rootNode);
                fileTree = new JTree(treeModel);
                fileTree.setCellRenderer(new ItemTreeCellRenderer());
                fileTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            }
            catch (Throwable e)
            {
                CourtFilingUtils.showError(this, e);
            }
        }

        return fileTree;
    }

    // estimated space taken by the file once base64-encoded into the envelope
    private static long estimateSize(String path)
    {
        long size = 0;

        if (CourtFilingUtils.fileExists(path))
        {
            long fileSize = CourtFilingUtils.getFileSize(path);

            // Pads the size up to a multiple of 3 for base64, then adds two bytes for each full
            // 76-character line. For a 1000-byte file: padding 2, base64 (1002/3)*4 = 1336, line
            // breaks 1336/76*2 = 34.
            long padding = fileSize % 3 != 0 ? 3 - fileSize % 3 : 0;
            long base64 = (fileSize + padding) / 3 * 4;
            long cr = base64 / 76 * 2;

            // Adds fixed per-entry overheads of 300 and 75 plus the path length; the 1000-byte
            // example with a 20-character path totals 1336+34+300+75+20 = 1765. A missing file
            // counts 0.
            size = base64 + cr + 300;
            size += 75 + path.length();
        }

        return size;
    }

    final void updateSizeEstimate()
    {
        // Recomputed from zero on each call, so repeated calls after signing do not accumulate.
        sizeEstimate = 0;

        String mainAct = CourtFilingUtils.mainActPath;
        String mainActP7m = P7mSigner.toP7mPath(mainAct);

        // The signed copy is counted when present, because that is the file the envelope will
        // carry; the same rule applies to DatiAtto.xml below.
        if (CourtFilingUtils.fileExists(mainActP7m))
            mainAct = mainActP7m;

        sizeEstimate += estimateSize(mainAct);

        String datiAtto = CourtFilingUtils.outputFolder + "DatiAtto.xml";
        String datiAttoP7m = P7mSigner.toP7mPath(datiAtto);

        if (CourtFilingUtils.fileExists(datiAttoP7m))
            datiAtto = datiAttoP7m;

        sizeEstimate += estimateSize(datiAtto);

        for (int i = 0; i < CourtFilingUtils.attachments.size(); i++)
        {
            AttachmentInfo c = (AttachmentInfo) CourtFilingUtils.attachments.elementAt(i);
            String path = c.filePath;
            // Attachments switch to their p7m path only through the signed flag, not by checking
            // which file exists.
            if (c.signed)
                path = P7mSigner.toP7mPath(c.filePath);

            sizeEstimate += estimateSize(path);
        }

        // A fixed 300-byte allowance for the envelope itself is added after the per-file totals.
        sizeEstimate += 300;

        // Adds a 0.4% margin in integer arithmetic; for example 100000 becomes 100400.
        sizeEstimate = (sizeEstimate * 1004) / 1000;

        sizeLabel.setText("Stima dimensione busta: " + CourtFilingUtils.formatFileSize(sizeEstimate));
    }

    final boolean checkConformity()
    {
        // The comparison dialog is shown only until a positive result is cached; once conformityOk
        // is true, later calls return at once.
        if (!conformityOk)
        {
            File attoFile = new File(CourtFilingUtils.mainActPath);
            File datiFile = new File(CourtFilingUtils.outputFolder + "DatiAtto.xml");

            CompareAttiDialog cad = new CompareAttiDialog(this, attoFile, datiFile);
            cad.setVisible(true);

            // The result is whatever the checkbox holds when setVisible returns, and the label is
            // then rewritten in green or red HTML.
            conformityOk = cad.verifiedCheckBox.isSelected();

            String text = "<html>Verifica conformità: ";
            if (conformityOk)
                text = text + "<font color=green>POSITIVA";
            else
                text = text + "<font color=red>NEGATIVA";

            text = text + "</font></html>";
            conformityLabel.setText(text);
        }

        return conformityOk;
    }

    final SmallButton getSignButton()
    {
        if (signButton == null)
        {
            try
            {
                signButton = new SmallButton();
                signButton.setName("btFirmaSingola");
                signButton.setText("Firma");
                // Placed 30 pixels right of the sign-all button on the same row, so that button is
                // built first if needed.
                signButton.setBounds(getSignAllButton().getX() + getSignAllButton().getWidth() + 30, getSignAllButton().getY(), 120, 28);
                signButton.setIcon(CourtFilingUtils.loadImageIcon("images/document-sign-2.png"));
                signButton.addActionListener(new SignSelectedListener(this));
            }
            catch (Throwable e)
            {
                CourtFilingUtils.showError(this, e);
            }
        }

        return signButton;
    }

    private SmallButton getSignAllButton()
    {
        if (signAllButton == null)
        {
            try
            {
                signAllButton = new SmallButton();
                signAllButton.setName("btFirmaTutto");
                signAllButton.setText("Firma tutto");
                // Sits 10 pixels below the tree scroll pane, which must already be laid out.
                signAllButton.setBounds(10, fileTreeScroll.getY() + fileTreeScroll.getHeight() + 10, 120, 28);
                signAllButton.setIcon(CourtFilingUtils.loadImageIcon("images/document-sign-2.png"));
                signAllButton.addActionListener(new SignAllListener(this));
            }
            catch (Throwable e)
            {
                CourtFilingUtils.showError(this, e);
            }
        }

        return signAllButton;
    }

    private SmallButton getCreateButton()
    {
        if (createButton == null)
        {
            try
            {
                createButton = new SmallButton();
                createButton.setName("btCreaBusta");
                createButton.setText("Crea busta");
                createButton.setToolTipText("<html>Genera il file Atto.enc codificato in base all'ufficio<br>destinatario in attesa di essere inviato.<html>");
                // The create button is fixed at x 650, one row (40 pixels) below the sign buttons.
                createButton.setBounds(650, getSignAllButton().getY() + 40, 120, 28);
                createButton.setIcon(CourtFilingUtils.loadImageIcon("images/email.png"));
                createButton.addActionListener(new CreateEnvelopeListener(this));
            }
            catch (Throwable e)
            {
                CourtFilingUtils.showError(this, e);
            }
        }

        return createButton;
    }

    private SmallButton getCancelButton()
    {
        if (cancelButton == null)
        {
            try
            {
                cancelButton = new SmallButton();
                cancelButton.setName("btAnnulla");
                cancelButton.setText("Annulla");
                // The cancel button is placed 150 pixels left of the create button on the same
                // row.
                cancelButton.setBounds(getCreateButton().getX() - 150, getCreateButton().getY(), 120, 28);
                cancelButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-cancel-2.png"));
                cancelButton.addActionListener(new CancelEnvelopeListener(this));
            }
            catch (java.lang.Throwable e)
            {
                CourtFilingUtils.showError(this, e);
            }
        }

        return cancelButton;
    }

    // signs the file selected in the tree
    static void signSelected(CreateEnvelopeFrame frame, ActionEvent event)
    {
        // Only ItemNode selections are handled; no selection or any other node type leaves
        // everything unchanged.
        Object selected = frame.getFileTree().getLastSelectedPathComponent();
        if (selected != null && selected instanceof ItemNode)
        {
            ItemNode node = (ItemNode) selected;
            String path = null;
            // Selects the path to sign from the node type; any type other than main act, data file
            // or attachment returns without signing.
            switch (node.getType())
            {
                case tfAttoPrinc:
                    path = CourtFilingUtils.mainActPath;
                    if (path != null && path.length() > 0)
                    {
                        try
                        {
                            // Signing the main act is gated by the conformity check; a negative
                            // result stops here, while an exception in the check is reported and
                            // signing continues.
                            if (!frame.checkConformity())
                                return;
                        }
                        catch (Exception e)
                        {
                            CourtFilingUtils.showMessage("Impossibile eseguire il test di conformit\u00e0:\n" + e.toString(), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    break;
                case tfDatiAtto:
                    path = CourtFilingUtils.outputFolder + "DatiAtto.xml";
                    break;
                case tfAttach:
                    if (CourtFilingUtils.attachments.size() > 0)
                    {
                        // The node's index selects the attachment in CourtFilingUtils.attachments;
                        // a negative index leaves path null, so nothing is signed.
                        int index = node.getIndex();
                        if (index >= 0)
                            path = ((AttachmentInfo) CourtFilingUtils.attachments.elementAt(index)).filePath;
                    }
                    break;
                default:
                    return;
            }

            if (path != null && path.length() > 0)
            {
                try
                {
                    P7mSigner signer = new P7mSigner();
                    // signFiles receives a one-element array; a false result leaves all flags, the
                    // tree and the estimate unchanged.
                    if (signer.signFiles(frame, new String[] { path }))
                    {
                        switch (node.getType())
                        {
                            case tfAttoPrinc:
                                frame.attoSigned = true;
                                break;
                            case tfDatiAtto:
                                frame.datiAttoSigned = true;
                                break;
                            case tfAttach:
                                if (CourtFilingUtils.attachments.size() > 0)
                                {
                                    int index = node.getIndex();
                                    if (index >= 0)
                                        ((AttachmentInfo) CourtFilingUtils.attachments.elementAt(index)).signed = true;
                                }
                                break;
                            default:
                                break;
                        }

                        // The tree is rebuilt before the node is reselected, so the user's
                        // selection survives the reload, and the estimate is refreshed to count
                        // the new .p7m.
                        CourtFilingUtils.reloadActTree(frame.getFileTree());
                        CourtFilingUtils.selectActNode(frame.getFileTree(), node);
                        frame.updateSizeEstimate();

                        String shownPath = path;
                        // In any mode other than evoslNone, the message shows only the file name
                        // instead of the full path.
                        if (CourtFilingUtils.connectionMode != EditMode.evoslNone)
                            shownPath = CourtFilingUtils.getFileName(path);

                        CourtFilingUtils.showMessage("File \"" + shownPath + "\" firmato con successo", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                catch (SignatureException e)
                {
                    CourtFilingUtils.showError(frame, e);
                }
                catch (Exception e)
                {
                    CourtFilingUtils.showError(frame, e);
                }
            }
        }
    }

    // signs the main act, DatiAtto.xml and all the attachments
    static void signAll(CreateEnvelopeFrame frame, ActionEvent event)
    {
        // Does nothing when no main act path is set; otherwise the conformity gate works as in
        // signSelected.
        String mainAct = CourtFilingUtils.mainActPath;
        if (mainAct != null && mainAct.length() > 0)
        {
            try
            {
                if (!frame.checkConformity())
                    return;
            }
            catch (Exception e)
            {
                CourtFilingUtils.showMessage("Impossibile eseguire il test di conformit\u00e0:\n" + e.toString(), JOptionPane.ERROR_MESSAGE);
            }

            CourtFilingUtils.setBusyCursor(true, frame);

            // Fixed layout: index 0 main act, 1 DatiAtto.xml, then attachments in list order; with
            // 3 attachments the array holds 5 paths.
            String[] paths = new String[CourtFilingUtils.attachments.size() + 2];
            paths[0] = mainAct;
            paths[1] = CourtFilingUtils.outputFolder + "DatiAtto.xml";
            for (int i = 0; i < CourtFilingUtils.attachments.size(); i++)
                paths[i + 2] = ((AttachmentInfo) CourtFilingUtils.attachments.elementAt(i)).filePath;

            try
            {
                P7mSigner signer = new P7mSigner();
                // Flags are set for all files together, and only when signFiles reports success
                // for the whole batch.
                if (signer.signFiles(frame, paths))
                {
                    frame.attoSigned = true;
                    frame.datiAttoSigned = true;
                    for (int i = 0; i < CourtFilingUtils.attachments.size(); i++)
                        ((AttachmentInfo) CourtFilingUtils.attachments.elementAt(i)).signed = true;

                    CourtFilingUtils.reloadActTree(frame.getFileTree());
                    frame.updateSizeEstimate();
                    CourtFilingUtils.showMessage("Files firmati con successo", JOptionPane.INFORMATION_MESSAGE);
                }
            }
            catch (SignatureException e)
            {
                CourtFilingUtils.showError(frame, e);
            }
            catch (Exception e)
            {
                CourtFilingUtils.showError(frame, e);
            }

            // Both catch blocks handle every Exception, so the busy cursor is cleared after a
            // failed signing as well.
            CourtFilingUtils.setBusyCursor(false, frame);
        }
    }

    // checks the signed files and builds the encrypted envelope Atto.enc
    static void createEnvelope(CreateEnvelopeFrame frame, ActionEvent event)
    {
        // Runs the checks in order and stops with a message at the first failure. These are the
        // office certificates, the main act and data file, external signatures, the sender's
        // signatures and the required attachment signatures, followed by the size limit. Only then
        // is the envelope built.
        String sender = CourtFilingUtils.senderFiscalCode;
        String envelopeId = CourtFilingUtils.envelopeId;
        String officeId = CourtFilingUtils.lastOfficeCode;

        File certFolder = new File(CourtFilingUtils.certificatesFolder);
        // listFiles returns null when the path is not a readable directory, so a missing or empty
        // certificate folder goes to the error at the end.
        if (certFolder.exists() && certFolder.listFiles() != null && certFolder.listFiles().length != 0)
        {
            // In test mode, for this one office code, a bundled certificate resource is copied
            // into the folder when no certificate file exists there yet.
            if (CourtFilingUtils.testMode && officeId != null && officeId.equals("987654321V")
                    && !CourtFilingUtils.fileExists(CourtFilingUtils.certificatesFolder + File.separatorChar + officeId + ".cer"))
                CourtFilingUtils.copyResourceToFile("987654321V.cer", CourtFilingUtils.certificatesFolder + File.separatorChar + officeId + ".cer");

            // Encryption needs a certificate file named after the office code with a .cer
            // extension.
            if (!CourtFilingUtils.fileExists(CourtFilingUtils.certificatesFolder + File.separatorChar + officeId + ".cer"))
            {
                CourtFilingUtils.showMessage("L'ufficio destinatario scelto non possiede un certificato per la cifratura dell'atto: impossibile continuare", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // A main act path made only of whitespace counts as missing.
            if (CourtFilingUtils.mainActPath.trim().length() == 0)
            {
                CourtFilingUtils.showMessage("L'atto principale e' un campo obbligatorio", JOptionPane.ERROR_MESSAGE);
                return;
            }

            String mainAct = CourtFilingUtils.mainActPath;
            String datiAtto = CourtFilingUtils.outputFolder + "DatiAtto.xml";
            String mainActP7m = P7mSigner.toP7mPath(mainAct);
            String datiAttoP7m = P7mSigner.toP7mPath(datiAtto);

            if (!CourtFilingUtils.fileExists(mainAct))
            {
                CourtFilingUtils.showMessage("Impossibile trovare " + mainAct, JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (!CourtFilingUtils.fileExists(datiAtto))
            {
                CourtFilingUtils.showMessage("Impossibile trovare " + datiAtto, JOptionPane.ERROR_MESSAGE);
                return;
            }

            String[] attachmentPaths = null;
            String[] attachmentTypes = null;
            boolean mainActExternal = false;
            boolean datiAttoExternal = false;
            boolean externallySigned = false;

            // One flag per attachment, true when its signed copy came from outside this dialog.
            boolean[] externalAttachments = new boolean[CourtFilingUtils.attachments.size()];
            for (int i = 0; i < externalAttachments.length; i++)
                externalAttachments[i] = false;

            // files having a p7m not produced by this dialog were signed externally
            if (!frame.attoSigned && CourtFilingUtils.fileExists(mainActP7m))
            {
                // An externally signed main act still has to pass the conformity check before it
                // is accepted.
                try
                {
                    if (!frame.checkConformity())
                        return;
                }
                catch (Exception e)
                {
                    CourtFilingUtils.showMessage("Impossibile eseguire il test di conformit\u00e0:\n" + e.toString(), JOptionPane.ERROR_MESSAGE);
                }
                mainActExternal = true;
                externallySigned = true;
            }

            if (!frame.datiAttoSigned && CourtFilingUtils.fileExists(datiAttoP7m))
            {
                datiAttoExternal = true;
                externallySigned = true;
            }

            for (int i = 0; i < CourtFilingUtils.attachments.size(); i++)
            {
                AttachmentInfo c = (AttachmentInfo) CourtFilingUtils.attachments.elementAt(i);
                // Attachments whose own file is a .p7m are never marked external, since initialize
                // makes their p7m copy itself.
                if (!c.signed && !c.filePath.toLowerCase().endsWith(".p7m") && CourtFilingUtils.fileExists(P7mSigner.toP7mPath(c.filePath)))
                {
                    externalAttachments[i] = true;
                    externallySigned = true;
                }
            }

            // The warning is shown only when some file was signed externally; answering anything
            // but yes skips straight to the final return.
            if (!externallySigned || CourtFilingUtils.askConfirmDefault(frame,
                    "ATTENZIONE\r\nUno o pi\u00f9 file della busta sono stati firmati esternamente:\r\n\u00e8 responsabilit\u00e0 dell'utente controllare la correttezza e la congruenza di tali file.\r\nProseguire nella generazione della busta?",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                // Fails when the .p7m copy is missing, or when neither a signing here nor an
                // external signature has been recorded for the main act.
                if (!frame.attoSigned && !mainActExternal || !CourtFilingUtils.fileExists(mainActP7m))
                {
                    CourtFilingUtils.showMessage("Atto principale non firmato", JOptionPane.ERROR_MESSAGE);
                    frame.getSignButton().requestFocus();
                    return;
                }

                if (!frame.datiAttoSigned && !datiAttoExternal || !CourtFilingUtils.fileExists(datiAttoP7m))
                {
                    CourtFilingUtils.showMessage("DatiAtto.xml non firmato", JOptionPane.ERROR_MESSAGE);
                    frame.getSignButton().requestFocus();
                    return;
                }

                try
                {
                    P7mSigner signer = new P7mSigner();
                    // The sender's fiscal code must be among the signers of both the main act and
                    // the data file, or creation stops and focus moves to the sign button.
                    if (!signer.isSignedBy(mainActP7m, sender))
                    {
                        CourtFilingUtils.showMessage("Il mittente non e' tra i firmatari dell'atto principale", JOptionPane.ERROR_MESSAGE);
                        frame.getSignButton().requestFocus();
                        return;
                    }

                    if (!signer.isSignedBy(datiAttoP7m, sender))
                    {
                        CourtFilingUtils.showMessage("Il mittente non e' tra i firmatari di DatiAtto.xml", JOptionPane.ERROR_MESSAGE);
                        frame.getSignButton().requestFocus();
                        return;
                    }

                    // With no attachments, both arrays stay null and are passed to writeEnvelope
                    // as such.
                    if (CourtFilingUtils.attachments.size() > 0)
                    {
                        attachmentPaths = new String[CourtFilingUtils.attachments.size()];
                        attachmentTypes = new String[CourtFilingUtils.attachments.size()];
                        for (int i = 0; i < CourtFilingUtils.attachments.size(); i++)
                        {
                            AttachmentInfo c = (AttachmentInfo) CourtFilingUtils.attachments.elementAt(i);
                            String path = c.filePath;
                            if (!CourtFilingUtils.fileExists(path))
                            {
                                CourtFilingUtils.showMessage("Impossibile trovare " + path, JOptionPane.ERROR_MESSAGE);
                                return;
                            }

                            // Unsigned attachments go in as the plain file, except the note of
                            // enrolment and the litigation power of attorney types, which must be
                            // signed.
                            if (!c.signed && !externalAttachments[i])
                            {
                                if (c.type == AttachType.taNIR)
                                {
                                    CourtFilingUtils.showMessage("La nota di iscrizione a ruolo deve essere firmata", JOptionPane.ERROR_MESSAGE);
                                    frame.getFileTree().requestFocus();
                                    return;
                                }

                                if (c.type == AttachType.taProcuraLiti)
                                {
                                    CourtFilingUtils.showMessage("La procura alle liti deve essere firmata", JOptionPane.ERROR_MESSAGE);
                                    frame.getFileTree().requestFocus();
                                    return;
                                }
                            }
                            else
                            {
                                // Signed or external attachments go in as their .p7m copy, which
                                // must exist and carry the sender's signature.
                                path = P7mSigner.toP7mPath(c.filePath);
                                if (!CourtFilingUtils.fileExists(path))
                                {
                                    CourtFilingUtils.showMessage("File " + path + " non firmato", JOptionPane.ERROR_MESSAGE);
                                    return;
                                }

                                if (!signer.isSignedBy(path, sender))
                                {
                                    CourtFilingUtils.showMessage("Il mittente non e' tra i firmatari dell'allegato " + c.filePath, JOptionPane.ERROR_MESSAGE);
                                    frame.getFileTree().requestFocus();
                                    return;
                                }
                            }

                            attachmentPaths[i] = path;
                            // Type codes are looked up by enum ordinal, so the codes array must
                            // follow the AttachType declaration order.
                            attachmentTypes[i] = AttachmentTypeNames.codes[c.type.ordinal()];
                        }
                    }
                }
                catch (Exception e)
                {
                    CourtFilingUtils.showError(frame, e);
                    return;
                }

                // 31457280 bytes = 30 MB
                if (frame.sizeEstimate > 31457280L && CourtFilingUtils.askConfirmDefault(frame,
                        "E' molto probabile che la dimensione della busta superi\r\nil limite consentito di 30 MB. Proseguire comunque?",
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                {
                    frame.getFileTree().requestFocus();
                    return;
                }

                String envelopePath = CourtFilingUtils.outputFolder + "Atto.enc";
                // A one-element array lets writeEnvelope return an error text next to its boolean
                // result.
                String[] errorMessage = new String[1];
                EnvelopeExporter builder = new EnvelopeExporter();
                try
                {
                    WaitDialog progress = new WaitDialog(frame, 521, 122);
                    progress.show(true, "Creazione busta in corso ...");
                    CourtFilingUtils.setBusyCursor(true, progress);
                    CourtFilingUtils.setBusyCursor(true, frame);
                    // The finally block clears both busy cursors and disposes the progress dialog
                    // even when writeEnvelope throws.
                    try
                    {
                        frame.confirmed = builder.writeEnvelope(mainActP7m, datiAttoP7m, attachmentPaths, attachmentTypes, envelopeId,
                                CourtFilingUtils.certificatesFolder, officeId, sender, envelopePath, CourtFilingUtils.testMode, progress,
                                errorMessage);
                    }
                    finally
                    {
                        CourtFilingUtils.setBusyCursor(false, frame);
                        CourtFilingUtils.setBusyCursor(false, progress);
                        progress.dispose();
                    }

                    // On success the application state is saved and the label switches from the
                    // estimate to the real size of Atto.enc.
                    if (frame.confirmed)
                    {
                        CourtFilingUtils.saveAppState();
                        String shownPath = envelopePath;
                        if (CourtFilingUtils.connectionMode != EditMode.evoslNone)
                            shownPath = "Atto.enc";

                        frame.sizeLabel.setText("Dimensione busta: " + CourtFilingUtils.formatFileSizeOf(envelopePath));
                        // The real file is checked against the same 30 MB limit; an oversized
                        // envelope is still created, but the user is warned instead of shown plain
                        // success.
                        if (CourtFilingUtils.getFileSize(envelopePath) > 31457280L)
                        {
                            CourtFilingUtils.showMessage(new StringBuilder().append("Busta \"").append(shownPath).append("\"\ncreata con successo,")
                                    .append("ma la sua dimensione (").append(CourtFilingUtils.formatFileSizeOf(envelopePath))
                                    .append(") supera il limite consentito di ").append("30 MB").append(":\n")
                                    .append("la busta non potr\u00e0 essere inviata via internet.\n")
                                    .append("Usare il pulsante 'Salva busta in' per salvare la busta su un altro supporto.")
                                    .toString(), JOptionPane.WARNING_MESSAGE);
                        }
                        else
                        {
                            CourtFilingUtils.showMessage("Busta \"" + shownPath + "\"\ncreata con successo", JOptionPane.INFORMATION_MESSAGE);
                        }

                        // The dialog is hidden rather than disposed after a successful build.
                        frame.setVisible(false);
                        return;
                    }

                    // On failure, only a non-empty error text from the builder is shown, and the
                    // dialog stays open.
                    if (errorMessage[0] != null && errorMessage[0].length() > 0)
                        CourtFilingUtils.showMessage(errorMessage[0], JOptionPane.ERROR_MESSAGE);

                    return;
                }
                catch (Throwable e)
                {
                    CourtFilingUtils.showError(frame, e);
                    return;
                }
            }

            return;
        }

        // Reached only when the certificate folder is missing, unreadable or empty.
        CourtFilingUtils.showMessage("Certificati degli uffici non presenti: impossibile continuare", JOptionPane.ERROR_MESSAGE);
    }
}
