/*
 * On a click, does what AvvocatiDialog.cancel does but sets confirmed to true: it copies the
 * table's modified flag and hides the dialog.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfirmDialogListener implements ActionListener {

  private AvvocatiDialog dialog;

  ConfirmDialogListener(AvvocatiDialog dialog) {
    this.dialog = dialog;
  }

  public final void actionPerformed(ActionEvent e) {
    dialog.confirmed = true;
    dialog.modified = dialog.getesAvvocatiTable().modified;
    dialog.setVisible(false);
  }
}
