/*
 * Lets the user enter a share as a numerator and denominator, and returns it as a decimal in the
 * public quota field. initialize lays out the fields at absolute positions and pre-fills them by
 * turning the incoming quota into the smallest matching fraction it finds. The confirm button
 * checks the pair, divides and rounds the result, sets confirmed and hides the dialog. Callers
 * read confirmed from showDialog and then read quota.
 */
package unnamed;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import app.ui.FieldLabel;
import app.ui.NumberField;
import app.ui.SmallButton;

/**
 * Finestra per impostazione quota come frazione
 *
 */
public final class QuotaFractionDialog extends BaseDialog {	
	NumberField numeratorField = null;
	NumberField denominatorField = null;
	private FieldLabel slashLabel = null;
	private SmallButton confirmButton = null;
	private SmallButton cancelButton = null;
	
	/**
	 * Holds the value passed to the constructor. It is replaced by the rounded fraction only when
	 * Conferma succeeds, so after a cancel it still holds the initial value.
	 */
	public double quota = 0;


	/**
	 * @param quota: quota da preselezionare come frazione
	 */
	public QuotaFractionDialog(double quota) {
		this.quota = quota;

		this.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		initialize();
	}

	public QuotaFractionDialog(Dialog windowOwner, double quota) {
		super(windowOwner, true);

		this.quota = quota;
		
		initialize();
	}
	
	
	/**
	 * This method initializes btConferma	
	 *     
	 * @return SmallButton	
	 */
	private SmallButton getConfirmButton() {
		if (confirmButton == null) {
			try {
				confirmButton = new SmallButton();
				confirmButton.setName("btConferma");
				confirmButton.setText("Conferma");
				confirmButton.setBounds(40, 100, 110,
						28);
				confirmButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-ok-2.png"));

				confirmButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						double val1 = numeratorField.getBigDecimalValue().doubleValue();
						double val2 = denominatorField.getBigDecimalValue().doubleValue();

						// controllo i valori immessi
						if (val1 < 1.0 || val2 < 1.0 || val1 > val2) {
							CourtFilingUtils.showMessage("Valori frazione non validi.", JOptionPane.ERROR_MESSAGE);
							numeratorField.requestFocus();
							
							return;
						}
						
						double newVal = val1 / val2;
						
						// Rounds to seven decimals: 1 / 3 = 0.333333333… becomes 0.3333333. The
						// loop in initialize maps that back to 1 / 3, because 3 × 0.3333333
						// differs from 1 by 1e-7.
						newVal = (double)Math.round(newVal * 10000000) / 10000000;
						quota = newVal;

						confirmed = true;
						setVisible(false);
					}
				});
				
			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}

		return confirmButton;
	}

	/**
	 * This method initializes btAnnulla	
	 *     
	 * @return SmallButton	
	 */
	private SmallButton getCancelButton() {
		if (cancelButton == null) {
			try {
				cancelButton = new SmallButton();
				cancelButton.setName("btAnnulla");
				cancelButton.setText("Annulla");
				// Placed 20 pixels right of Conferma on the same row: 40 + 110 + 20 = 170.
				cancelButton.setBounds(getConfirmButton().getX() + getConfirmButton().getWidth() + 20, getConfirmButton().getY(), 110,
						28);
				cancelButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-cancel-2.png"));

				cancelButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						cancel();
					}
				});
				
			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}

		return cancelButton;
	}

	
	private void initialize() {

		try {
			this.setName("esFormDlgFrazioneQuota");
			
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			this.setSize(new Dimension(320, 180));
			this.setResizable(false);
			this.setTitle("Quota");
			
			this.getContentPane().setLayout(null);
			///////////////////////////////////////////////////////////////////
			// Etichette

			FieldLabel summaryLabel = CourtFilingUtils.createFormField("lbMsg", "<html>Impostare il numeratore ed il denominatore della frazione per il calcolo della quota (es. 1 / 3)</html>", 20, 5, 300);
			summaryLabel.setBounds(20, 5, 300, 40);

			this.getContentPane().add(summaryLabel);
			///////////////////////////////////////////////////////////////////
			// Testo

			numeratorField = new NumberField(0, '.', ',', 1, 0);
			numeratorField.setName("edNumeratore");
			numeratorField.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
			numeratorField.setBounds(40, 50, 50, CourtFilingUtils.fieldHeight);
			this.getContentPane().add(numeratorField);

			slashLabel = CourtFilingUtils.createFormField("lbFrazione", "/", numeratorField.getX() + numeratorField.getWidth() + 5, numeratorField.getY(), 20);
			slashLabel.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, 18));
			this.getContentPane().add(slashLabel);

			denominatorField = new NumberField(0, '.', ',', 1, 0);
			denominatorField.setName("edDenominatore");
			denominatorField.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
			denominatorField.setBounds(numeratorField.getX() + numeratorField.getWidth() + 15, numeratorField.getY(), numeratorField.getWidth(), CourtFilingUtils.fieldHeight);
			this.getContentPane().add(denominatorField);
			
			// These defaults show 1 / 1 when quota is outside (0, 1), or when no denominator up to
			// 100 fits.
			int minNumerator = 1;
			int minDenominator = 1;
			
			// converto la quota nella frazione col minimo denominatore (fino a 100)
			if (this.quota > 0 && this.quota < 1) {
				// Tries denominators 2 to 100 and keeps the first one that gives a whole numerator
				// within 0.00001. For 0.25, denominator 2 gives 0.5 (off by 0.5), 3 gives 0.75
				// (off by 0.25), and 4 gives exactly 1, so the fields show 1 / 4.
				for (int approxVal = 2; approxVal <= 100; approxVal++) {
					
					double approxNumerator = approxVal * quota;
					int roundedNumerator = (int) Math.round(approxNumerator);
					
					double approxQuota = Math.abs(approxNumerator - roundedNumerator);
					
					if (approxQuota < 0.00001) {
						minNumerator = roundedNumerator;
						minDenominator = approxVal;
						break;
					}
				}
			}
			
			numeratorField.setValue(minNumerator);
			denominatorField.setValue(minDenominator);
			
			this.getContentPane().add(this.getConfirmButton());
			this.getContentPane().add(this.getCancelButton());
		} catch (Throwable e) {
			CourtFilingUtils.showError(e);
		}
	}
}
