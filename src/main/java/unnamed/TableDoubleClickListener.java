/*
 * Turns a double-click on the panel's table into editRow. This happens only while the panel's
 * editable flag is set and the Edit button is visible and enabled, so a double-click edits only
 * when the button itself could. Single clicks are ignored.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

final class TableDoubleClickListener extends MouseAdapter {
	
	private EditableTablePanel grid;
	
	TableDoubleClickListener(EditableTablePanel grid) {
		super();
		this.grid = grid;
	}
	
	@Override
	public final void mouseClicked(MouseEvent e) {
	
		JTable table;
		
		if (e.getClickCount() != 2)
			return;
			
		if (! this.grid.editable)
			return;
		
		table = (JTable) e.getSource();
		
		if (table.equals(this.grid.getTable())) {
			if (this.grid.getEditButton().isVisible()
				&& this.grid.getEditButton().isEnabled())
			{
				this.grid.editRow();
			}
		}
	}
}
