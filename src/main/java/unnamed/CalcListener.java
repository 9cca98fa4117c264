package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Pulsante calcolatrice della quota: apre il calcolo della frazione
final class CalcListener implements ActionListener
{
  private SchemaFormPanel owner;

  CalcListener(SchemaFormPanel owner)
  {
    this.owner = owner;
  }

  @Override
  public final void actionPerformed(ActionEvent e)
  {
    // The static handler receives the owning panel and the event; this listener keeps no state of
    // its own.
    SchemaFormPanel.calculateFraction(this.owner, e);
  }
}
