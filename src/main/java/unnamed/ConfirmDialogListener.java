package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfirmDialogListener implements ActionListener {

  private OfficeDialog dialog;

  ConfirmDialogListener(OfficeDialog dialog) {
    this.dialog = dialog;
  }

  public final void actionPerformed(ActionEvent e) {
    dialog.confirmed = true;
    dialog.selected = dialog.getesAvvocatiTable().modified;
    dialog.setVisible(false);
  }
}
