package app.ui;

import javax.swing.JPanel;

/** Classe per il contenitore di dati con componenti evoluti
 */
public class FormPanel extends JPanel {

	/**
	 * Uses the default JPanel constructor, so the layout is FlowLayout.
	 */
	public FormPanel() {
		super();
	}

}
