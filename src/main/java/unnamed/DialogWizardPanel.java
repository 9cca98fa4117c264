/*
 * A wizard panel shown inside a dialog: Cancel and Conferma look up the enclosing WizardDialog,
 * set its result flag and hide it, and Conferma also saves the schema values. getDescription
 * resets the state and walks the steps forward, joining their form texts.
 */
package unnamed;

import java.awt.Container;
import java.awt.Dialog;

public final class DialogWizardPanel extends WizardPanel
{
public DialogWizardPanel(Dialog parentDialog, int depth) {
  super();

  this.parentDialog = parentDialog;
  this.depth = depth;
  nextLabel = "Conferma";
  getCancelButton().setVisible(true);
}

	/**
	 * Called when the Cancel button is pressed
	 */
	@Override
	public final void onCancel() {
	 // The WizardDialog is looked for three containers up; if that container is anything else, the
	 // call does nothing.
	 Container parent = getParent().getParent().getParent();

	 if(  parent != null && parent instanceof WizardDialog ) {
	  ((WizardDialog) parent).result = false;
	  ((WizardDialog) parent).setVisible(false);
	 }
	}

	/**
	 * Called when the Conferma button is pressed
	 */
	@Override
	public final void onComplete() {
 
	 Container parent = getParent().getParent().getParent();

	 if(  parent != null && parent instanceof WizardDialog ) {
	  ((WizardDialog) parent).result = true;
	  ((WizardDialog) parent).setVisible(false);
   // Values are saved only when the enclosing dialog was found.
   SchemaFormPanel.saveValues(schemaModel);
  }
 }
/**
 * Joins the non-empty form texts of all steps with " - ".
 * @return String
 */
public final String getDescription()
{
 // "<empty>" is kept only when there is no state or no steps; if every text is blank, the result
 // is "".
 String desc = "<empty>";

 if( state != null && state.items.size() > 0 ) {
  desc = "";

  // Resetting first makes the walk start from the first step.
  resetState(state);
  WizardStep step = (WizardStep) state.items.elementAt(0);

  SchemaFormPanel panel = step.panel;
  while( panel != null ) {
   String txt = panel.getFormText().trim();
   if( txt != null && txt.length() > 0 ) {
    // For texts "A", "" and "B", the result is "A - B".
    if( desc != null && desc.length() > 0 )
     desc += " - ";
    desc += txt;
   }
   // The loop ends when navigate returns null.
   panel = navigate( StepDirection.wdAvanti, state );
  }

 }
 return desc;
}

}
