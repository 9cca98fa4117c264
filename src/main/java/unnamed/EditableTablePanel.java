/*
 * Wraps a table in a scroll pane with New, Edit and Delete buttons, and lets subclasses supply row
 * contents. Each button's listener calls addRow, editRow or deleteRow. The first two ask
 * collectRowValues for values; the base version returns null, so nothing changes until a subclass
 * overrides it. The methods then write into the table's DefaultTableModel and call selectRow,
 * which moves the selection and enables or disables Edit and Delete depending on whether rows
 * exist. A double-click on the table also runs editRow unless disableEditing has cleared editable.
 * The constructor calls initialize, which builds and wires the components through their lazy
 * getters.
 */
package unnamed;

import app.table.AppTable;
import app.ui.FormPanel;
import app.ui.SmallButton;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class EditableTablePanel extends FormPanel 
{
	/**
	 * setEnabled casts this to Component, so it must hold a Component or null.
	 */
	public Object linkedComponent = null;
	private JScrollPane scrollPane = null;
	private AppTable table = null;
	private SmallButton newButton = null;
	private SmallButton editButton = null;
	private SmallButton deleteButton = null;
	private FormPanel buttonPanel = null;
	protected String caption = null;
	/**
	 * TableDoubleClickListener reads this directly; once it is false, double-clicks stop editing,
	 * while the Edit button still works.
	 */
	protected boolean editable = true;

	public EditableTablePanel(String aCaption)
	{
		super();
		caption = aCaption;
		initialize();
	}

	/**
	 * With at least one row, selects nRow and enables Edit and Delete; with an empty table, only
	 * disables them. Either way the table is redrawn.
	 */
	public void selectRow(int nRow)
	{
		if (getTable().getRowCount() > 0)
		{
			getTable().getSelectionModel().setSelectionInterval(nRow, nRow);
			getEditButton().setEnabled(true);
			getDeleteButton().setEnabled(true);
		}
		else 
		{
			getEditButton().setEnabled(false);
			getDeleteButton().setEnabled(false);
		}
		
		getTable().revalidate();
		getTable().repaint();
	}

	/**
	 * Subclasses return one string per column, or null or an empty array to change nothing. An
	 * insert gets tiInserimento with row -1; an edit gets tiModifica with the selected row's
	 * index.
	 */
	protected String[] collectRowValues(RowEditType editType, int nRowNum)
	{
		// Override in caller
		return null;
	}

	// Override in caller
	protected void onRowDeleted(int nRow)
	{
	}

	/**
	 * Components are created here, inside the constructor, so later calls to the getters return
	 * them without rebuilding.
	 */
	private void initialize()
	{
		try {
			this.setLayout(new BorderLayout());
			this.add(getScrollPane(), BorderLayout.CENTER);
			this.add(getButtonPanel(), BorderLayout.SOUTH);

			getTable().addMouseListener(
				new TableDoubleClickListener(this)
		    );

		} catch (Throwable t) {
			CourtFilingUtils.showError(t);
		}
	}

	/**
	 * This method initializes newButton
	 * 
	 * @return app.ui.SmallButton
	 */
	protected final SmallButton getNewButton() 
	{
		if (newButton == null) 
		{
			try {
				newButton = new SmallButton();
				newButton.setName("btNuovo");
				newButton.setPreferredSize(new Dimension(100, 25));
				newButton.setText("Nuovo");
	            newButton.setIcon(CourtFilingUtils.loadImageIcon("images/list-add-4.png"));
				newButton.addActionListener(
					new AddRowListener(this)
				);

			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}
		return newButton;
	}

	/**
	 * This method initializes editButton
	 * 
	 * @return app.ui.SmallButton
	 */
	protected final SmallButton getEditButton() {
		if (editButton == null) 
		{
			try {
				editButton = new SmallButton();
				editButton.setName("btVaria");
				editButton.setPreferredSize(new Dimension(100, 25));
				editButton.setText("Varia");
				editButton.setIcon(CourtFilingUtils.loadImageIcon("images/pencil.png"));
				editButton.addActionListener(
					new EditRowListener(this)
				);

			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}
		return editButton;
	}

	/**
	 * This method initializes deleteButton
	 * 
	 * @return app.ui.SmallButton
	 */
	protected final SmallButton getDeleteButton() 
	{
		if (deleteButton == null) 
		{
			try {
				deleteButton = new SmallButton();
				deleteButton.setName("btElimina");
				deleteButton.setPreferredSize(new Dimension(100, 25));
				deleteButton.setText("Elimina");
				deleteButton.setIcon(CourtFilingUtils.loadImageIcon("images/list-remove-4.png"));
				deleteButton.addActionListener(
					new DeleteRowListener(this)
				);

			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}
		return deleteButton;
	}

	/**
	 * This method initializes buttonPanel
	 * 
	 * @return app.ui.FormPanel
	 */
	private FormPanel getButtonPanel() 
	{
		if (buttonPanel == null) 
		{
			try {
				buttonPanel = new FormPanel();
				buttonPanel.setName("pnButtons");
				buttonPanel.setLayout(new FlowLayout());
				buttonPanel.add(getNewButton(), getNewButton().getName());
				buttonPanel.add(getEditButton(), getEditButton().getName());
				buttonPanel.add(getDeleteButton(), getDeleteButton().getName());

			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}
		return buttonPanel;
	}

	/**
	 * This method initializes scrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getScrollPane() 
	{
		if (scrollPane == null) 
		{
			try {
				scrollPane = new JScrollPane();
				scrollPane.setName("ScrollPaneTable");
				scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				scrollPane.setViewportView(getTable());

			} catch (Throwable e) {
		 		CourtFilingUtils.showError(e);
			}
		}
		return scrollPane;
	}

	/**
	 * This method initializes table
	 * 
	 * @return app.table.AppTable
	 */
	protected final AppTable getTable() 
	{
		if (table == null) 
		{
			try {
				table = new AppTable();
 
				if (CourtFilingUtils.isUnix)
					table.setForeground(Color.BLACK);
				else 
					table.setForeground(Color.WHITE);

				table.setName("Table");
				// getScrollPane has already stored scrollPane before its setViewportView call
				// reaches getTable, so this call returns that pane instead of recursing.
				getScrollPane().setColumnHeaderView(table.getTableHeader());
				getScrollPane().getViewport().putClientProperty("EnableWindowBlit", Boolean.TRUE); 
				table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
				table.setBounds(0, 0, 440, 110);

			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}

		return table;
	}

	public final int getSelectedRow()
	{
		return getTable().getSelectedRow();
	}

	public final int getRowCount()
	{
		return getTable().getRowCount();
	}
	
	public final String getCaption()
	{
		return caption;
	}

	/**
	 * Adds the row without changing the selection or the button states; the model must be a
	 * DefaultTableModel for the cast to work.
	 */
	public final void appendRow(String[] arrData)
	{
		((DefaultTableModel) getTable().getModel()).addRow(arrData);
	}

	public final void setColumnWidths(int[] arrWidth)
	{
		getTable().setColumnWidths(arrWidth);
	}

	/**
	 * Selecting row 0 afterwards enables Edit and Delete for a non-empty table, or disables them
	 * if arrData has no rows.
	 */
	public final void setRows(String[][] arrData)
	{
		getTable().setTableData(arrData);
		selectRow(0);
	}

	public final void setColumnNames(String[] arrRet)
	{
		getTable().setColumnNames(arrRet);
	}

	// disattiva sempre la modifica con doppio clic, il parametro non è usato
	public final void disableEditing(boolean bReadOnly)
	{
		editable = false;
	}
	
	@Override
	public void setEnabled(boolean bEnabled)
	{
		super.setEnabled(bEnabled);

		if (linkedComponent != null)
			((Component) linkedComponent).setEnabled(bEnabled);

		getTable().setEnabled(bEnabled);

		// Also disables or enables the scroll pane's own children, such as the viewport and scroll
		// bars.
		for (int i = 0; i < getScrollPane().getComponentCount(); i++)
			getScrollPane().getComponent(i).setEnabled(bEnabled);

		for (int i = 0; i < getButtonPanel().getComponentCount(); i++)
			getButtonPanel().getComponent(i).setEnabled(bEnabled);

		// Re-enabling turns all buttons on in the loop above; selectRow(0) then turns Edit and
		// Delete off again if the table is empty.
		if (bEnabled)
			selectRow(0);	
	}

	public final void addRow()
	{
		String[] arrRet = collectRowValues(RowEditType.tiInserimento, -1);

		// A null or empty result means nothing is added, but focus still returns to the table.
		if (arrRet != null && arrRet.length > 0)
		{
			((DefaultTableModel) getTable().getModel()).addRow(arrRet);
			// Selects the row just appended; with 3 rows before the add, getRowCount is 4 and row
			// 3 is selected.
			selectRow(getTable().getRowCount() - 1);
		}

		getTable().requestFocus();
	}

	public final void editRow()
	{
		String[] arrData;
		
		int nRow = getTable().getSelectedRow();

		// getSelectedRow gives -1 when nothing is selected, so no values are requested.
		if (nRow >= 0)
		{
			arrData = collectRowValues(RowEditType.tiModifica, nRow);
	
			if (arrData != null && arrData.length > 0)
			{
				// Writes the i-th value into column i. A shorter array leaves the remaining
				// columns as they were; each index must be a valid column.
				for (int i = 0; i < arrData.length; i++)
					((DefaultTableModel) getTable().getModel()).setValueAt(arrData[i], nRow, i);

				selectRow(nRow);
			}
		}

		getTable().requestFocus();
	}

	public void deleteRow()
	{
		int nRow = getTable().getSelectedRow();

		if (nRow >= 0)
		{
			// Only an explicit Yes removes the row; any other answer leaves the table unchanged.
			if (CourtFilingUtils.askConfirmDefault(
				this, "Confermare eliminazione della riga selezionata?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				((DefaultTableModel) getTable().getModel()).removeRow(nRow);
				onRowDeleted(nRow);

				// Deleting the last of 3 rows (index 2) leaves 2 rows, so the selection moves to
				// 1. Deleting the only row gives -1 with an empty table, and selectRow then just
				// disables Edit and Delete.
				if (nRow >= getTable().getRowCount())
					nRow -= 1;

				selectRow(nRow);
			}
		}

		getTable().requestFocus();
	}

}
