package unnamed;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

//
// File chooser that asks before approving an existing file.
//
final class ApprovalFileChooser extends JFileChooser {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private Component parentComponent;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    ApprovalFileChooser(Component parentComponent) {
        this.parentComponent = parentComponent;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    //
    // Approve button is pressed to exit dialog.
    //
    @Override
    public final void approveSelection() {
        // No file selected skips the overwrite question and approves directly.
        File f = getSelectedFile();

        if ((f != null) && f.exists()) {
            int n = CourtFilingUtils.confirmOverwrite(parentComponent, f);

            // Only an explicit No keeps the dialog open; any other answer from the confirmation
            // goes on to approve.
            if (n == JOptionPane.NO_OPTION)
                // Stay in the dialog on answer No.
                return;
        }

        super.approveSelection();
    }
}
