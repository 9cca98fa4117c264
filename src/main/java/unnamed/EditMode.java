/*
 * Three constants in declaration order; evoslNone has ordinal zero.
 */
package unnamed;

public enum EditMode {
	evoslNone,
	evoslInserimento,
	evoslModifica
}
