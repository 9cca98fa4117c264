/*
 * Sends a click to AvvocatiDialog.cancel, which clears confirmed, records the table's modified
 * flag and hides the dialog.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelDialogListener implements ActionListener {

  private AvvocatiDialog dialog;

  CancelDialogListener(AvvocatiDialog dialog) {
    this.dialog = dialog;
  }

  public final void actionPerformed(ActionEvent e) {
    dialog.cancel();
  }
}
