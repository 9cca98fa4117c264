package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener2 implements ActionListener {
	private OptionsDialog dialog;
	
	CancelListener2(OptionsDialog dialog) {
		super();
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		dialog.cancel();
	}
}
