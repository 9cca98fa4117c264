package unnamed;

// Passo del wizard: pannello del passo, ramo scelto (1-based, 0 nessuno) e stato di ciascun ramo
public final class WizardStep
{
  public SchemaFormPanel panel;
  public int branch;
  public XmlUtils[] branchStates;

  /**
   * The owner argument is not stored, so every field keeps its Java default: branch 0 (no branch
   * chosen), panel and branchStates null.
   */
  public WizardStep(WizardPanel owner)
  {
  }
}
