/*
 * Opens a fixed website in the browser whenever the component is clicked.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public final class WebsiteLinkListener extends MouseAdapter
{
	@Override
	public final void mouseClicked(MouseEvent e)
	{
		CourtFilingUtils.openUrlInBrowser("http://www.vendor.example");
	}
}
