/*
 * Four constants, tdNone through tdAnnoData, in declaration order.
 */
package unnamed;

public enum FolderNaming {
	tdNone,
	tdLibera,
	tdAnno,
	tdAnnoData
}
