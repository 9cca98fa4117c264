/*
 * A click opens the URL read from the linklogoExtra.txt resource in the browser; a null or empty
 * result does nothing.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public final class ExtraLinkListener extends MouseAdapter
{
	@Override
	public final void mouseClicked(MouseEvent e)
	{
		String extraURL;
		if (((extraURL = CourtFilingUtils.readResourceAsString("linklogoExtra.txt")) != null) &&
			(extraURL.length() > 0))
		{
			CourtFilingUtils.openUrlInBrowser(extraURL);
		}
	}
}
