package unnamed;

// Posizione corrente (x, y) di inserimento dei campi nel pannello di un passo
final class LayoutCursor
{
  /**
   * One-element arrays let a callee move the position through a shared reference.
   */
  int[] x = new int[1];
  int[] y = new int[1];

  LayoutCursor(SchemaFormPanel owner)
  {
  }
}
