package unnamed;

/**
 * Tells collectRowValues whether it is filling a new row or editing an existing one.
 */
public enum RowEditType
{
	tiInserimento,
	tiModifica
}
