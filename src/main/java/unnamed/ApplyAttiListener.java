package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApplyAttiListener implements ActionListener {
	
	private CreateEnvelopeFrame dialog;
	
	ApplyAttiListener(CreateEnvelopeFrame dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		CreateEnvelopeFrame.signSelected(this.dialog, e);
	}
}
