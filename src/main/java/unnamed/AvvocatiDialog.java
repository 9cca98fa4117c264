/*
 * Builds a fixed-size modal dialog that lists professionals in a table, filled from
 * CourtFilingUtils.lawyers and given fiscalCodeToLocate, with a confirm button and an exit button.
 * Each component is created lazily by its getter and placed at absolute coordinates, because
 * initialize sets a null layout. Both buttons hide the dialog and copy the table's modified flag
 * into modified, setting confirmed to true or false, so callers read these two fields once the
 * modal dialog returns.
 */
package unnamed;

import java.awt.Dialog;

import app.ui.SmallButton;

/**
 * This class creates the top-level panel and its components
 * for the viewing/editing dialog that displays the professionals
 */
public final class AvvocatiDialog extends BaseDialog {

  private AvvocatiTable ivjesAvvocatiTable = null;
  private SmallButton ivjbtConferma = null;
  private SmallButton ivjbtAnnulla = null;
  private String fiscalCodeToLocate = null;
  /**
   * Copied from the table's flag when either button closes the dialog; it stays false until then.
   */
  public boolean modified = false;

  /**
   * constructor
   */
  public AvvocatiDialog(String fiscalCode) {
    super();
    // Modality is set here because this constructor calls super() without the modal flag that the
    // owner constructor passes.
    setModalityType(DEFAULT_MODALITY_TYPE);
    fiscalCodeToLocate = fiscalCode;
    initialize();
  }

  /**
   * con riferimento al padre
   */
  public AvvocatiDialog(Dialog owner, String fiscalCode) {
    super(owner, true);
    fiscalCodeToLocate = fiscalCode;
    initialize();
  }

  /**
   * professionals list
   */
  public final AvvocatiTable getesAvvocatiTable() {
    // Built on the first call only. If construction throws, the error is shown and null is
    // returned, and the next call tries again.
    if (ivjesAvvocatiTable == null) {
      try {
        ivjesAvvocatiTable = new AvvocatiTable("Professionisti", CourtFilingUtils.lawyers, fiscalCodeToLocate);
        ivjesAvvocatiTable.setBounds(20, 20, 500, 200);
        ivjesAvvocatiTable.setColumnWidths(new int[] {50, 160, 120, 150});
      } catch (Throwable e) {
        CourtFilingUtils.showError(e);
      }
    }
    return ivjesAvvocatiTable;
  }

  /**
   * pulsante Conferma
   */
  public final SmallButton getbtConferma() {
    if (ivjbtConferma == null) {
      try {
        ivjbtConferma = new SmallButton();
        ivjbtConferma.setName("btConferma");
        ivjbtConferma.setText("Conferma");
        ivjbtConferma.setBounds(270, 240, 110, 28);
        ivjbtConferma.setIcon(CourtFilingUtils.loadImageIcon("images/" + "dialog-ok-2.png"));
        ivjbtConferma.addActionListener(new ConfirmDialogListener(this));
      } catch (Throwable e) {
        CourtFilingUtils.showError(e);
      }
    }
    return ivjbtConferma;
  }

  /**
   * pulsante Annulla
   */
  public final SmallButton getbtAnnulla() {
    if (ivjbtAnnulla == null) {
      try {
        ivjbtAnnulla = new SmallButton();
        ivjbtAnnulla.setName("btAnnulla");
        ivjbtAnnulla.setText("Esci");
        ivjbtAnnulla.setBounds(410, 240, 110, 28);
        ivjbtAnnulla.setIcon(CourtFilingUtils.loadImageIcon("images/" + "dialog-cancel-2.png"));
        ivjbtAnnulla.addActionListener(new CancelDialogListener(this));
      } catch (Throwable e) {
        CourtFilingUtils.showError(e);
      }
    }
    return ivjbtAnnulla;
  }

  /**
   * called from Cancel button
   */
  @Override
  protected final void cancel() {
    confirmed = false;
    // Cancelling still reports table edits through modified, so only confirmed tells the two
    // buttons apart.
    modified = getesAvvocatiTable().modified;
    setVisible(false);
  }

  /**
   * initialization
   */
  private void initialize() {
    try {
      setName("esAvvocatiDialog");
      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      setSize(new java.awt.Dimension(560, 320));
      this.setResizable(false);
      setTitle("Professionisti");
      // With a null layout, components rely on the setBounds values in their getters and must fit
      // the 560x320 size set above.
      getContentPane().setLayout(null);
      getContentPane().add(getesAvvocatiTable());
      getContentPane().add(getbtConferma());
      getContentPane().add(getbtAnnulla());
    } catch (Throwable e) {
      CourtFilingUtils.showError(e);
    }
  }
}
