/*
 * Routes each action event to the static SchemaFormPanel.legalFormChanged together with the panel
 * supplied at construction.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LegalFormListener implements ActionListener
{
  /**
   * Set only by the constructor.
   */
  private SchemaFormPanel owner;


  // Costruttore
  LegalFormListener(SchemaFormPanel owner)
  {
    this.owner = owner;
  }


  // Esegue istruzione
  @Override
  public final void actionPerformed(ActionEvent e)
  {
    SchemaFormPanel.legalFormChanged(this.owner, e);
  }
}
