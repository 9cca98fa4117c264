package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReloadAttiListener implements ActionListener {
	
	private CreateEnvelopeFrame dialog;
	
	ReloadAttiListener(CreateEnvelopeFrame dialog) {
		
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		CreateEnvelopeFrame.createEnvelope(this.dialog, e);
	}
}
