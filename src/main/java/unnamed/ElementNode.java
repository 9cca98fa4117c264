package unnamed;

public class ElementNode {

	public IdentityConstraintKind iconType;
	public String label;
	public String text;
	public ElementNode parent;
	public String title;
	public String extra;
	public SchemaNode[] children;

	public ElementNode() {
		this.iconType = IdentityConstraintKind.icNone;
		this.label = null;
		this.text = null;
		this.parent = null;
		this.title = null;
		this.extra = null;
		this.children = null;
	}

}
