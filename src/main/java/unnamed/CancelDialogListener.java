package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelDialogListener implements ActionListener {

  private OfficeDialog dialog;

  CancelDialogListener(OfficeDialog dialog) {
    this.dialog = dialog;
  }

  public final void actionPerformed(ActionEvent e) {
    dialog.cancel();
  }
}
