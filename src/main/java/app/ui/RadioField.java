package app.ui;

import javax.swing.JRadioButton;

/** Classe per il componente per la selezione di una opzione in un gruppo
 * <p>
 * Da un gruppo radio puo' essere selezionato solo una casella tra quelle realmente esistenti
 */
public final class RadioField extends JRadioButton {

}
