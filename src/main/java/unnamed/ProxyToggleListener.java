/*
 * Forwards each action event it receives to the dialog's onProxyToggled, holding only the dialog
 * reference.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProxyToggleListener implements ActionListener {
	private OptionsDialog dialog;
	
	ProxyToggleListener(OptionsDialog dialog) {
		super();
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		dialog.onProxyToggled(e);
	}
}
