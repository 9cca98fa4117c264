package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FirstActionForwarder implements ActionListener
{
  private SchemaFormPanel owner;


  // Costruttore
  FirstActionForwarder(SchemaFormPanel owner)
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
