package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApplyAttiListener implements ActionListener {
	
	private ActionDialog dialog;
	
	ApplyAttiListener(ActionDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		ActionDialog.apply(this.dialog, e);
	}
}
