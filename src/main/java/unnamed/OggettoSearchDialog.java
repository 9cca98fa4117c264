/*
 * Dialog that shows a ruolo - materia - oggetto tree from RoleTreeModel, filtered by the given
 * role and subject, and preselects the current oggetto. Confirm accepts only a trOggetto node and
 * copies its code and the code of the path's first node under the root into the public fields.
 * Cancel leaves those fields at the values passed in.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import app.ui.SmallButton;

/**
 * Ricerca dell'oggetto nell'albero ruolo - materia - oggetto (materie.tbl e oggetti.tbl).
 */
public final class OggettoSearchDialog extends BaseDialog {

	private JTree tree = null;
	public String selectedRuolo = "";
	public String selectedOggetto = "";

	public OggettoSearchDialog(String ruolo, String oggetto, String roleFilter, String subjectFilter) {
		selectedRuolo = ruolo;
		selectedOggetto = oggetto;

		setName("esFormOggettoSearch");
		setTitle("Ricerca oggetto");
		setSize(new Dimension(600, 450));
		setResizable(false);
		getContentPane().setLayout(null);

		RoleTreeModel model = new RoleTreeModel(roleFilter, subjectFilter);
		tree = new JTree(model);
		tree.setName("treeOggetti");
		tree.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.setBounds(20, 20, 555, 330);
		getContentPane().add(scrollPane);

		// Depth-first search that returns the first oggetto with that code; null when none
		// matches.
		RoleNode found = findOggetto((RoleNode) model.getRoot(), oggetto);
		if (found != null) {
			// The path is built by hand and assumes each oggetto sits exactly three levels below
			// the root.
			TreePath path = new TreePath(new Object[] {found.getParent().getParent().getParent(), found.getParent().getParent(), found.getParent(), found});
			tree.setSelectionPath(path);
			tree.scrollPathToVisible(path);
		}
		else if (tree.getRowCount() > 1) {
			// With no preselection, expands the first row under the root, if there is one.
			tree.expandRow(1);
		}

		SmallButton confirmButton = new SmallButton();
		confirmButton.setName("btConferma");
		confirmButton.setText("Conferma");
		confirmButton.setBounds(325, 365, 110, 28);
		confirmButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-ok-2.png"));
		confirmButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				TreePath path = tree.getSelectionPath();
				// With nothing selected, or a ruolo or materia node selected, the click does
				// nothing and the dialog stays open.
				if (path == null || ((RoleNode) path.getLastPathComponent()).getNodeType() != NodeType.trOggetto) {
					return;
				}
				// Path component 1 is the root's direct child on the path, the ruolo level.
				selectedRuolo = ((RoleNode) path.getPathComponent(1)).getCode();
				selectedOggetto = ((RoleNode) path.getLastPathComponent()).getCode();
				confirmed = true;
				setVisible(false);
			}
		});
		getContentPane().add(confirmButton);

		SmallButton cancelButton = new SmallButton();
		cancelButton.setName("btAnnulla");
		cancelButton.setText("Annulla");
		cancelButton.setBounds(465, 365, 110, 28);
		cancelButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-cancel-2.png"));
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				cancel();
			}
		});
		getContentPane().add(cancelButton);
	}

	// cerca il nodo oggetto con il codice dato
	private static RoleNode findOggetto(RoleNode node, String code) {
		// An oggetto node ends its branch of the search, whether or not it matches.
		if (node.getNodeType() == NodeType.trOggetto) {
			return node.getCode().equals(code) ? node : null;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			RoleNode found = findOggetto(node.getChild(i), code);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
