/*
 * Forwards every button click to the panel's deleteRow, which asks for confirmation before
 * removing the selected row.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DeleteRowListener implements ActionListener {

	private EditableTablePanel grid;

	DeleteRowListener(EditableTablePanel grid) {
		this.grid = grid;
	}
	
	public final void actionPerformed(ActionEvent e) {
		this.grid.deleteRow();
	}
}
