package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveListener implements ActionListener {

    private AttachmentDialog adapteeAttachmentDialog;

    SaveListener(AttachmentDialog dialog) {
        adapteeAttachmentDialog = dialog;
    }
    
    public final void actionPerformed(ActionEvent e) {
        adapteeAttachmentDialog.handleSave(e);
    }
}
