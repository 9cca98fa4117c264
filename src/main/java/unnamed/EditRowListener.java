/*
 * Forwards every button click to the panel's editRow, which overwrites the selected row with new
 * values.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EditRowListener implements ActionListener {

	private EditableTablePanel grid;

	EditRowListener(EditableTablePanel grid) {
		this.grid = grid;
	}
	
	public final void actionPerformed(ActionEvent e) {
		this.grid.editRow();
	}
}
