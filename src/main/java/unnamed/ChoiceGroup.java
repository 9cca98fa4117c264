package unnamed;

import app.ui.FormPanel;

// Scelta mostrata nello stesso passo: le opzioni e un pannello per ciascun ramo
final class ChoiceGroup
{
  ChoiceField choiceField;
  boolean forced;
  FormPanel panel;
  FormPanel[] branchPanels;

  /**
   * The owner argument is ignored. Every field starts null or false and must be set after
   * construction.
   */
  ChoiceGroup(SchemaFormPanel owner)
  {
  }
}
