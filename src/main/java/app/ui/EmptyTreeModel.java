package app.ui;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** Classe per definire un modello vuoto per il JTree
 */
public abstract class EmptyTreeModel implements TreeModel {
	// i listener non vengono registrati
	public void addTreeModelListener(TreeModelListener l) {
	}
	
	// nessun listener da rimuovere
	public void removeTreeModelListener(TreeModelListener l) {
	}
	
	// le modifiche del valore di un nodo sono ignorate
	public void valueForPathChanged(TreePath path, Object newValue) {
	}
	
	// restituisce sempre 0
	public int getIndexOfChild(Object parent, Object child) {
		// Every child reports index 0, whatever its position under the parent.
		return 0;
	}
	
	// nessun nodo e' considerato un nodo foglia
	public boolean isLeaf(Object node) {
		// No node counts as a leaf, so the tree shows every node as expandable.
		return false;
	}
}
