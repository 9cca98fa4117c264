package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelDialogListener implements ActionListener {

  private OfficeDialog adapteeOfficeDialog;

  CancelDialogListener(OfficeDialog dialog) {
    adapteeOfficeDialog = dialog;
  }

  public final void actionPerformed(ActionEvent e) {
    adapteeOfficeDialog.cancel();
  }
}
