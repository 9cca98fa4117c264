package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Opzione di una scelta: mostra il ramo scelto
final class RadioListener implements ActionListener
{
  private SchemaFormPanel owner;

  RadioListener(SchemaFormPanel owner)
  {
    this.owner = owner;
  }

  /**
   * Passes the event unchanged to a static method of the owner panel, which shows the selected
   * branch.
   */
  @Override
  public final void actionPerformed(ActionEvent e)
  {
    SchemaFormPanel.showChoiceBranch(this.owner, e);
  }
}
