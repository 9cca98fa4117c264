/*
 * Orders NameComparator instances by their name strings in natural order; index plays no part.
 */
package unnamed;

import java.util.Comparator;

public final class NameComparator implements Comparator
{

	public String name;
	public int index;


	@Override
	public final int compare(Object a, Object b)
	{
		return(
			((NameComparator) a).name).
			compareTo(((NameComparator) b).name);
	}

}
