/*
 * Plain record for one schema identity constraint; the constructor starts with kind icNone and
 * every reference null, so fields must be checked before use.
 */
package unnamed;

public class IdentityConstraint {

	public IdentityConstraintKind kind;
	public String name;
	public String referencedKeyName;
	public IdentityConstraint referencedKey;
	public String selectorXPath;
	public String fieldXPath;
	public SchemaNode[] selectedNodes;

	public IdentityConstraint() {
		this.kind = IdentityConstraintKind.icNone;
		this.name = null;
		this.referencedKeyName = null;
		this.referencedKey = null;
		this.selectorXPath = null;
		this.fieldXPath = null;
		this.selectedNodes = null;
	}

}
