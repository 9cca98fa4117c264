package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfirmAttiListener implements ActionListener {
	
	private CreateEnvelopeFrame dialog;

	ConfirmAttiListener(CreateEnvelopeFrame dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		CreateEnvelopeFrame.signAll(this.dialog, e);
	}
}
