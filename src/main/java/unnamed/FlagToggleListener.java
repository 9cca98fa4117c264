package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Casella di un gruppo facoltativo: abilita o disabilita il gruppo
final class FlagToggleListener implements ActionListener
{
  private SchemaFormPanel owner;

  /**
   * Forwards the click to the panel's static handler together with the panel, so the handler knows
   * which form's group to switch.
   */
  FlagToggleListener(SchemaFormPanel owner)
  {
    this.owner = owner;
  }

  @Override
  public final void actionPerformed(ActionEvent e)
  {
    SchemaFormPanel.toggleFlag(this.owner, e);
  }
}
