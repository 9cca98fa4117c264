package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import app.ui.FieldLabel;

// Clic sulla didascalia di un campo (modalita' debug): copia il percorso del campo negli appunti
final class FieldMouseListener extends MouseAdapter
{
  private SchemaFormPanel owner;

  FieldMouseListener(SchemaFormPanel owner)
  {
    this.owner = owner;
  }

  @Override
  public final void mouseClicked(MouseEvent e)
  {
    // The event source must be a FieldLabel, or the cast fails; its nodePath is copied.
    SchemaFormPanel.copyText(this.owner, (String) ((FieldLabel) e.getSource()).nodePath);
  }
}
