package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfirmAttiListener implements ActionListener {
	
	private ActionDialog dialog;

	ConfirmAttiListener(ActionDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		ActionDialog.confirm(this.dialog, e);
	}
}
