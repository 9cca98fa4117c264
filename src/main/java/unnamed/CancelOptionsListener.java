/*
 * Forwards a click on its button to the options dialog's cancel method and keeps no state beyond
 * the dialog reference.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelOptionsListener implements ActionListener {
	private OptionsDialog dialog;
	
	CancelOptionsListener(OptionsDialog dialog) {
		super();
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		dialog.cancel();
	}
}
