package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReloadAttiListener implements ActionListener {
	
	private ActionDialog dialog;
	
	ReloadAttiListener(ActionDialog dialog) {
		
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		ActionDialog.reload(this.dialog, e);
	}
}
