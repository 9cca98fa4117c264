package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Pulsante Cerca accanto a un elenco: apre la ricerca nell'elenco
final class SearchListener implements ActionListener
{
  private SchemaFormPanel owner;

  SearchListener(SchemaFormPanel owner)
  {
    this.owner = owner;
  }

  @Override
  public final void actionPerformed(ActionEvent e)
  {
    // Delegates to the panel's static handler, passing the panel given at construction.
    SchemaFormPanel.searchItem(this.owner, e);
  }
}
