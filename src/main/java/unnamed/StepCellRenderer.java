package unnamed;

import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import app.ui.FieldLabel;

/**
 * Renderer del contenuto per la singola cella relativa a un certo passo della procedura
 */
final class StepCellRenderer extends FieldLabel implements ListCellRenderer {

	/** Indirizzo del wizard chiamante */
	private WizardPanel wizard = null;

	/** Carattere del testo */
	private Font cellFont = null;

	/**
     * Costruttore del controller.
     * 
	 * @param w
	 */
	public StepCellRenderer(WizardPanel w) {
		super();
		this.wizard = w;
		setOpaque(true);
		setHorizontalAlignment(CENTER);
		setVerticalAlignment(CENTER);
	}

	/**
     * Aggiorna il contenuto della cella della lista con:
     * 
     * <li>il testo della cella a partire dall'elemento della lista richiesto</li>
     * <li>l'icona relativa a quell'elemento</li>
     * <li>lo sfondo in funzione del fatto che la cella sia selezionata o meno</li>
	 * 
	 * @param list
	 * @param entry
	 * @param number
     * @param isSelected
     * @param cellHasFocus
	 * @return segment component
	 */
	public final Component getListCellRendererComponent(JList list, Object entry, int number,
					boolean isSelected, boolean cellHasFocus) {
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}
		ImageIcon tempIcon = null;
		// number indexes wizard.stepIcons, so it must stay below that array's length, which is 30.
		// A negative index means no icon.
		if (number >= 0) {
			tempIcon = this.wizard.stepIcons[number];
		}
		String tooltip = (tempIcon != null) ? tempIcon.getDescription() : null;
		setToolTipText(tooltip);
		setIcon(tempIcon);
		if (tempIcon != null) {
			// The icon description set by refreshStepList (the step title) serves as both tooltip
			// and caption under the icon.
			setText(tooltip);
			setIconTextGap(0);
			setVerticalTextPosition(BOTTOM);
			setHorizontalTextPosition(CENTER);
			setFont(list.getFont().deriveFont(10f));
		} else {
			String text = entry + " (no image available)";
			Font nfont = list.getFont();
			// The italic font is derived once, from the first list font seen, and reused
			// afterwards.
			if (this.cellFont == null) {
				this.cellFont = nfont.deriveFont(Font.ITALIC);
			}
			setFont(cellFont);
			setText(text);
		}
		return this;
	}
}
