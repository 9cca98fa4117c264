/*
 * Forwards every button click to the panel's addRow, which asks a subclass for a new row's values.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AddRowListener implements ActionListener {
	
	private EditableTablePanel grid;
	
	AddRowListener(EditableTablePanel grid) {
		this.grid = grid;
	}
	
	public final void actionPerformed(ActionEvent e) {
		this.grid.addRow();
	}
}
