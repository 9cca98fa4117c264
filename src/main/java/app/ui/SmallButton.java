package app.ui;

import java.awt.Font;

import javax.swing.JButton;

/** Classe per il componente SmallButton
 * <p>
 * Il pulsante e' un JButton con font 11 Plain
 */
public final class SmallButton extends JButton {
	public Object userData = null; // informazioni aggiuntive per il pulsante per la propria gestione
	public Object target = null; // campo su cui agisce il pulsante
	public Object linkedComponent = null; // componente collegato al pulsante
	
	/* costruttore by default che crea il pulsante con caratteristiche uniformi di dimensioni
	 */
	public SmallButton() {
		// Keeps the default font family and forces plain style at size 11, so all small buttons
		// match.
		Font font = this.getFont();
		this.setFont(new Font(font.getName(), Font.PLAIN, 11));
	}
}
