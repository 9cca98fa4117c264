/*
 * Table panel for a repeatable schema element, where each row is one occurrence kept as a
 * SchemaTreeModel in node.nestedModels at the same index. Adding or editing opens a nested
 * WizardDialog one level deeper. On confirmation the wizard's description becomes the row label
 * and the root's valueSummary. Deletion first asks SchemaTreeBuilder whether the occurrence's key
 * is referenced, then drops the row and its model.
 */
package unnamed;

import java.awt.Dialog;

import javax.swing.JOptionPane;

// Elemento ripetibile: una riga per occorrenza (node.nestedModels), inserita e variata con un wizard annidato
public final class RepeatableListField extends EditableTablePanel
{
	private Dialog owner;
	private int depth;
	private SchemaNode node;
	private int maxOccurs;

	public RepeatableListField(Dialog owner, int depth, SchemaNode node, String caption, int maxOccurs)
	{
		super(caption);
		this.owner = owner;
		this.depth = depth;
		this.node = node;
		this.maxOccurs = maxOccurs;
		selectRow(0);
	}

	public final boolean isRequired()
	{
		return node.minOccurs > 0;
	}

	public final int getMinOccurs()
	{
		return node.minOccurs;
	}

	public final void setItemLabels(String[] labels)
	{
		getTable().setSingleColumnData(labels);
		selectRow(0);
	}

	// Inserimento (index -1) o modifica di una riga con il wizard annidato
	@Override
	protected final String[] collectRowValues(RowEditType editType, int index)
	{
		// A maxOccurs of 0 or less means no limit; e.g. maxOccurs 3 with three models blocks a
		// fourth insert.
		if (index < 0 && maxOccurs > 0 && node.nestedModels.size() >= maxOccurs)
		{
			CourtFilingUtils.showMessage(caption + ": numero massimo di elementi (" + maxOccurs + ") raggiunto", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// An insert starts from the element node itself; an edit starts from the stored
		// occurrence's root.
		SchemaNode start = index < 0 ? node : (SchemaNode) ((SchemaTreeModel) node.nestedModels.elementAt(index)).getRoot();
		WizardDialog dialog = new WizardDialog(owner, depth + 1);
		dialog.setTitle(caption + ": " + (index < 0 ? "inserimento" : "modifica"));
		dialog.getWizardPane().start(start, false, SchemaTreeBuilder.getTree(node), new Integer(index));
		String[] values = null;
		if (dialog.showModal())
		{
			SchemaTreeModel model = dialog.getWizardPane().getSchemaModel();
			values = new String[] {dialog.getWizardPane().getDescription()};
			((SchemaNode) model.getRoot()).valueSummary = values[0];
			if (index < 0)
				node.nestedModels.add(model);
			else
				node.nestedModels.setElementAt(model, index);
		}
		// Disposed on both confirm and cancel; values stays null on cancel, as it does when the
		// limit is reached.
		dialog.dispose();
		return values;
	}

	// Non elimina una riga il cui identificativo e' riferito altrove (es. parte rappresentata da un avvocato)
	@Override
	public final void deleteRow()
	{
		String[] message = new String[1];
		int row = getSelectedRow();
		if (row >= 0 && !SchemaTreeBuilder.canDeleteKeyValue(SchemaTreeBuilder.getTree(node), (SchemaTreeModel) node.nestedModels.elementAt(row), message))
		{
			CourtFilingUtils.showMessage(message[0], JOptionPane.ERROR_MESSAGE);
			return;
		}
		super.deleteRow();
	}

	@Override
	protected final void onRowDeleted(int index)
	{
		// Removes the model at the deleted row's index, keeping nestedModels aligned with the
		// rows.
		node.nestedModels.removeElementAt(index);
	}
}
