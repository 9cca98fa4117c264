/*
 * Read-only table over a DefaultTableModel: callers set column names, then widths, then replace
 * all rows from string arrays.
 */
package app.table;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/** Tabella di sola lettura su un DefaultTableModel
 */
public class AppTable extends JTable {

	public AppTable() {
		// The anonymous model refuses every edit, so no cell can be edited.
		super(new DefaultTableModel() {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
		getTableHeader().setReorderingAllowed(false);
	}

	private DefaultTableModel getTableModel() {
		return (DefaultTableModel) getModel();
	}

	public void setColumnNames(String[] names) {
		getTableModel().setColumnIdentifiers(names);
	}

	/**
	 * Widths apply only to columns that already exist, so call after setColumnNames; extra widths
	 * are ignored.
	 */
	public void setColumnWidths(int[] widths) {
		for (int i = 0; i < widths.length && i < getColumnModel().getColumnCount(); i++)
			getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
	}

	public void setTableData(String[][] data) {
		DefaultTableModel model = getTableModel();
		// Existing rows are cleared first; a null array leaves the table empty.
		model.setRowCount(0);
		for (int i = 0; data != null && i < data.length; i++)
			model.addRow(data[i]);
	}

	public void setSingleColumnData(String[] data) {
		DefaultTableModel model = getTableModel();
		model.setRowCount(0);
		for (int i = 0; data != null && i < data.length; i++)
			model.addRow(new Object[] { data[i] });
	}
}
