/*
 * Sends every action event, together with the frame given at construction, to the static
 * CreateEnvelopeFrame.createEnvelope method.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CreateEnvelopeListener implements ActionListener {
	
	private CreateEnvelopeFrame dialog;
	
	CreateEnvelopeListener(CreateEnvelopeFrame dialog) {
		
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		CreateEnvelopeFrame.createEnvelope(this.dialog, e);
	}
}
