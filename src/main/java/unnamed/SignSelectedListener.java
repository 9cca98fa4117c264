/*
 * Sends every action event, together with the frame given at construction, to the static
 * CreateEnvelopeFrame.signSelected method.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SignSelectedListener implements ActionListener {
	
	private CreateEnvelopeFrame dialog;
	
	SignSelectedListener(CreateEnvelopeFrame dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		CreateEnvelopeFrame.signSelected(this.dialog, e);
	}
}
