/*
 * Sends every action event, together with the frame given at construction, to the static
 * CreateEnvelopeFrame.signAll method.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SignAllListener implements ActionListener {
	
	private CreateEnvelopeFrame dialog;

	SignAllListener(CreateEnvelopeFrame dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		CreateEnvelopeFrame.signAll(this.dialog, e);
	}
}
