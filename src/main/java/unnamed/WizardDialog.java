/*
 * Hosts a DialogWizardPanel in a modal, fixed-size dialog that shrinks with its nesting level.
 * showModal centres it on its parent, registers it with WindowTracker, blocks until it closes and
 * returns the public result flag.
 */
package unnamed;

import java.awt.Dialog;
import java.awt.Dimension;

import javax.swing.JDialog;

import app.dialog.WindowTracker;

public final class WizardDialog extends JDialog
{
    private int level = 0;

    private DialogWizardPanel wizardPane = null;

    public boolean result = false;

    public WizardDialog(int level)
    {
        this.level = level;
        // A JDialog made without an owner is modeless, so modality is set here; the owner
        // constructor gets it from super(owner, true).
        this.setModalityType(ModalityType.APPLICATION_MODAL);
        initialize();
    }

    public WizardDialog(Dialog owner, int level)
    {
        super(owner, true);
        this.level = level;
        initialize();
    }

    public final DialogWizardPanel getWizardPane()
    {
        if (wizardPane == null)
        {
            try
            {
                wizardPane = new DialogWizardPanel(this, this.level);
                wizardPane.setName("JDialogContentPane");
            }
            catch (Throwable e)
            {
                CourtFilingUtils.showError(e);
            }
        }

        return wizardPane;
    }

    public final boolean showModal()
    {
        this.setLocationRelativeTo(this.getParent());
        WindowTracker.setCurrentWindow(this);
        this.setVisible(true);
        return result;
    }

    private void initialize()
    {
        try
        {
            this.setName("esWizDialog");
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            int width = CourtFilingUtils.windowWidth;
            int height = CourtFilingUtils.windowHeight - CourtFilingUtils.menuBarHeight;

            // Level 1 is 30 pixels narrower than the main window; each level above 1 takes 30 more
            // from both sides. Level 3, for example, loses 90 in width and 60 in height.
            if (level > 0)
                width = width - 30;

            if (level > 1)
            {
                width = width - (level - 1) * 30;
                height = height - (level - 1) * 30;
            }

            this.setSize(new Dimension(width, height));
            CourtFilingUtils.centerWindow(this);
            this.setResizable(false);
            this.setContentPane(getWizardPane());
        }
        catch (Throwable e)
        {
            CourtFilingUtils.showError(e);
        }
    }
}
