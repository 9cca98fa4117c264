package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseAttiListener implements ActionListener {
	
	private CreateEnvelopeFrame dialog;
	
	CloseAttiListener(CreateEnvelopeFrame dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		this.dialog.cancel();
	}
}
