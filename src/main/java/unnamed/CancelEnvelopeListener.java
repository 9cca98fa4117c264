/*
 * Passes every action event on to cancel on the envelope frame given at construction; the event
 * itself is ignored.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelEnvelopeListener implements ActionListener {
	
	private CreateEnvelopeFrame dialog;
	
	CancelEnvelopeListener(CreateEnvelopeFrame dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		this.dialog.cancel();
	}
}
