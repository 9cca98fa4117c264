/*
 * Forwards the Professionisti button click, with its event, to SchemaFormPanel.selectLawyer for
 * the panel it was built with.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Pulsante Professionisti: importa un avvocato dall'elenco
final class LawyerListListener implements ActionListener
{
  private SchemaFormPanel owner;

  LawyerListListener(SchemaFormPanel owner)
  {
    this.owner = owner;
  }

  @Override
  public final void actionPerformed(ActionEvent e)
  {
    SchemaFormPanel.selectLawyer(this.owner, e);
  }
}
