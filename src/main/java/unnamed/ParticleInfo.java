package unnamed;

// Passo del wizard: pannello del passo, ramo scelto (1-based, 0 nessuno) e stato di ciascun ramo
public final class ParticleInfo
{
  public SchemaFormPanel type;
  public int occurs;
  public XmlUtils[] parts;

  public ParticleInfo(WizardPanel owner)
  {
  }
}
