package app.ui;

import javax.swing.ButtonGroup;

/** Classe per definire il comportamento esclusivo tra i radio button
 * <p>
 * Da un gruppo radio puo' essere selezionato solo una casella tra quelle realmente esistenti
 * 
 * <br><br><b>getElements()</b> &rarr; restituisce i componenti istanze dei radio button
 * <br><b>setSelected(ButtonModel m, boolean b)</b> &rarr; abilita un componente radio button del gruppo
 */
public final class ToggleGroup extends ButtonGroup {

}
