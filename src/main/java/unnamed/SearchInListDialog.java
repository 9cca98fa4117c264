/*
 * Modal list picker that shows every element of items except the first and lets the user choose
 * one row, optionally finding it by text. List rows are shifted by one against items, so row r
 * shows items[r + 1]. selectedIndex is a row index, both when passed in and when read back. The
 * Enter key in the search field and the Cerca button run the same forward search, starting after
 * the current row and wrapping to the top once. Conferma stores the selected row, sets confirmed
 * and hides the dialog; Annulla uses BaseDialog's cancel.
 */
package unnamed;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import app.ui.FieldLabel;
import app.ui.MaxLengthPatternField;
import app.ui.SmallButton;

/**
 * Ricerca in lista dati (la 1a riga non viene mostrata)
 *
 */
public final class SearchInListDialog extends BaseDialog {

	JList list = null;
	private FieldLabel searchLabel = null;
	MaxLengthPatternField searchField = null;
	private SmallButton searchButton = null;
	private SmallButton confirmButton = null;
	private SmallButton cancelButton = null;
	
	Vector items = null;
	/**
	 * A row index into the list, not into items. A negative value passed in means no preselection
	 * and becomes 0 when the list has rows.
	 */
	public int selectedIndex = -1;

	/**
	 * This is the default constructor
	 */
	public SearchInListDialog(Vector items, int selectedIndex) {
		this.items = items;
		this.selectedIndex = selectedIndex;

		this.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		initialize();
	}

	public SearchInListDialog(Dialog windowOwner, Vector items, int selectedIndex) {
		super(windowOwner, true);
		this.items = items;
		this.selectedIndex = selectedIndex;
		
		initialize();
	}
	
	/**
	 * Puts the list in a scroll pane at x 20, y 40 with the given width and height, and adds the
	 * pane, not the list, to the container. If construction throws, the error is shown and the
	 * returned list may be null.
	 */
	private static JList createList(Container c, String name, int x, int y, int w, int h) {
		JList list = null;

		try 
		{
			DefaultListModel dlm = new DefaultListModel();
			list = new JList(dlm);
			list.setName(name);
			list.setFont(new Font(CourtFilingUtils.dialogFontName, Font.PLAIN, CourtFilingUtils.fontSize));
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setLayoutOrientation(JList.VERTICAL);
			list.setVisibleRowCount(-1);

			// Create a scroll pane and add the list to it.
			JScrollPane scrollPane = new JScrollPane(list);
			scrollPane.setBounds(20, 40, w, h);
			c.add(scrollPane);
		} catch (Throwable e) {
			CourtFilingUtils.showError(e);
		}
		
		return list;
	}

	/**
	 * This method initializes btConferma	
	 *     
	 * @return SmallButton	
	 */
	private SmallButton getConfirmButton() {
		if (confirmButton == null) {
			try {
				confirmButton = new SmallButton();
				confirmButton.setName("btConferma");
				confirmButton.setText("Conferma");
				// getHeight() is read when the button is first built, so initialize must call
				// setSize before this. With a height of 580, the button sits at y 515.
				confirmButton.setBounds(460, getHeight() - 65, 110,
						28);
				confirmButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-ok-2.png"));
				confirmButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						selectedIndex = (list.getSelectedIndex());
						// With no row selected, the dialog stays open and confirmed is untouched,
						// but selectedIndex is now -1.
						if (selectedIndex < 0) {
							return;
						}
						
						confirmed = true;
						setVisible(false);
					}
				});
				
			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}

		return confirmButton;
	}

	/**
	 * This method initializes btAnnulla	
	 *     
	 * @return SmallButton	
	 */
	private SmallButton getCancelButton() {
		if (cancelButton == null) {
			try {
				cancelButton = new SmallButton();
				cancelButton.setName("btAnnulla");
				cancelButton.setText("Annulla");
				cancelButton.setBounds(600, getConfirmButton().getY(), 110,
						28);
				cancelButton.setIcon(CourtFilingUtils.loadImageIcon("images/dialog-cancel-2.png"));
				cancelButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						cancel();
					}
				});
				
			} catch (Throwable e) {
				CourtFilingUtils.showError(e);
			}
		}

		return cancelButton;
	}

	
	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {

		try {
			this.setName("esFormSearchInList");
			
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			this.setSize(new Dimension(760, 580));
			this.setResizable(false);
			this.setTitle("Cerca");
			
			this.getContentPane().setLayout(null);
			///////////////////////////////////////////////////////////////////
			// Etichette

			searchLabel = CourtFilingUtils.createFormField("lbCerca", "Cerca", 20, 10, 60);
			this.getContentPane().add(searchLabel);
			///////////////////////////////////////////////////////////////////
			// Testo
			searchField = new MaxLengthPatternField();
			searchField.setName("edCerca");
			searchField.setBounds(80, searchLabel.getY(), 300, CourtFilingUtils.fieldHeight);
			searchField.addKeyListener(new java.awt.event.KeyAdapter() {
				
				@Override
				public void keyPressed(java.awt.event.KeyEvent e) {
					if (e.getKeyCode() != KeyEvent.VK_ENTER) {
						// enter not pressed
						return;						
			        }
					
					String textToSearch = searchField.getText();
					if (textToSearch == null) {
						return;
					}
					
					textToSearch = textToSearch.trim().toLowerCase();
					if (textToSearch.length() == 0) {
						return;
					}
					
					// Row r holds items[r + 1], so the row after the selection is items[r + 2];
					// with row 0 selected, the search starts at items[2]. No selection (-1 + 2 =
					// 1) starts at items[1], and a start past the last element wraps back to
					// items[1].
					int i = list.getSelectedIndex() + 2;
					if (i <= 0) {
						i = 1;
					}
					if (i >= items.size()) {
						i = 1;
					}
					
					String item = "";
					int itemIndexFound = -1;
					for (int c = i; c < items.size(); c++) {
						item = items.elementAt(c).toString();
						
						if (item == null) {
							continue;
						}
						
						item = item.toLowerCase();
						if (item.contains(textToSearch)) {
							// Subtracting 1 turns the items index back into the matching list row.
							itemIndexFound = c - 1;
							break;
						}
					}
					
					// If we didn't find a match
					if (itemIndexFound < 0 && i > 1) {
						// We wrap the search, starting from the top of the list
						for (int c = 1; c < items.size(); c++) {
							item = items.elementAt(c).toString();
							
							if (item == null) {
								continue;
							}
							
							item = item.toLowerCase();
							if (item.contains(textToSearch)) {
								itemIndexFound = c - 1;
								break;
							}
						}
					}
					// The second pass runs only when the first did not start at items[1], because
					// a search from 1 has already covered every element. A miss leaves the
					// selection unchanged.
					if (itemIndexFound >= 0) {
						list.setSelectedIndex(itemIndexFound);
					    // Scrolls the found row's cell bounds into view inside the scroll pane.
					    list.scrollRectToVisible( list.getCellBounds(itemIndexFound, itemIndexFound) );
					}
				}
			});
			this.getContentPane().add(searchField);

			
			searchButton = new SmallButton();
			searchButton.setName("btCerca");
			searchButton.setText("Cerca");
			searchButton.setBounds(410, searchField.getY() - 2, 110,
					28);
			searchButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Same search as the Enter handler above, with the same index shift and
					// wrap-around. A change to one needs the same change in the other.
					String textToSearch = searchField.getText();
					if (textToSearch == null) {
						return;
					}
					
					textToSearch = textToSearch.trim().toLowerCase();
					if (textToSearch.length() == 0) {
						return;
					}

					int i = list.getSelectedIndex() + 2;
					if (i <= 0) {
						i = 1;
					}
					if (i >= items.size()) {
						i = 1;
					}
					
					String item = "";
					int itemIndexFound = -1;
					for (int c = i; c < items.size(); c++) {
						item = items.elementAt(c).toString();
						
						if (item == null) {
							continue;
						}
						
						item = item.toLowerCase();
						if (item.contains(textToSearch)) {
							itemIndexFound = c - 1;
							break;
						}
					}
					
					// If we didn't find a match
					if (itemIndexFound < 0 && i > 1) {
						// We wrap the search, starting from the top of the list
						for (int c = 1; c < items.size(); c++) {
							item = items.elementAt(c).toString();
							
							if (item == null) {
								continue;
							}
							
							item = item.toLowerCase();
							if (item.contains(textToSearch)) {
								itemIndexFound = c - 1;
								break;
							}
						}
					}
					if (itemIndexFound >= 0) {
					    list.setSelectedIndex(itemIndexFound);
					    list.scrollRectToVisible( list.getCellBounds(itemIndexFound, itemIndexFound) );
					}
				}
			});
			this.getContentPane().add(searchButton);
			///////////////////////////////////////////////////////////////////
			// Lista
			list = SearchInListDialog.createList(this.getContentPane(), "", 20, 40, getWidth() - 40, getHeight() - 120);
			
			this.getContentPane().add(getConfirmButton());
			this.getContentPane().add(getCancelButton());
			///////////////////////////////////////////////////////////////////
			DefaultListModel dlm = (DefaultListModel)list.getModel();
			dlm.clear();
			
			// Starts at 1, so items[0] never appears and row r holds items[r + 1].
			for (int itemIndex = 1; itemIndex < items.size(); itemIndex++) {
				dlm.addElement(items.elementAt(itemIndex).toString());
			}
			
			// An empty list leaves selectedIndex as passed and disables Conferma, so the dialog
			// can only be closed without confirming.
			if (dlm.getSize() > 0) {
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				
				list.setSelectedIndex(selectedIndex);
				list.scrollRectToVisible( list.getCellBounds(selectedIndex, selectedIndex) );
			}
			else {
				// no items to search among
				getConfirmButton().setEnabled(false);
			}
		} catch (Throwable e) {
			CourtFilingUtils.showError(e);
		}
	}
}
