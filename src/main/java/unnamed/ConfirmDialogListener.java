package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfirmDialogListener implements ActionListener {

  private OfficeDialog adapteeOfficeDialog;

  ConfirmDialogListener(OfficeDialog dialog) {
    adapteeOfficeDialog = dialog;
  }

  public final void actionPerformed(ActionEvent e) {
    adapteeOfficeDialog.confirmed = true;
    adapteeOfficeDialog.selected = adapteeOfficeDialog.getesAvvocatiTable().modified;
    adapteeOfficeDialog.setVisible(false);
  }
}
