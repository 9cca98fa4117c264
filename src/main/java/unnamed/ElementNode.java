package unnamed;

public class ElementNode {

	public IdentityConstraintKind iconType;
	public String name;
	public String referencedKeyName;
	public ElementNode parent;
	public String selectorXPath;
	public String fieldXPath;
	public SchemaNode[] children;

	public ElementNode() {
		this.iconType = IdentityConstraintKind.icNone;
		this.name = null;
		this.referencedKeyName = null;
		this.parent = null;
		this.selectorXPath = null;
		this.fieldXPath = null;
		this.children = null;
	}

}
