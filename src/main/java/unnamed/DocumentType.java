package unnamed;

public enum DocumentType {
	tdNone,
	tdLibera,
	tdAnno,
	tdAnnoData
}
