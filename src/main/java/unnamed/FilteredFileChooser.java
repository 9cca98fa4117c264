/*
 * Chooser with a single extension filter and no all-files option; approval of a file whose
 * extension CourtFilingUtils.hasAllowedExtension rejects is ignored, so the chooser stays open.
 */
package unnamed;

import java.io.File;

import javax.swing.JFileChooser;

public final class FilteredFileChooser extends JFileChooser
{

	private String[] extensions = null;

	public FilteredFileChooser(String[] extensions, String description)
	{
		super();
		this.setAcceptAllFileFilterUsed(false);
		this.extensions = extensions;
		this.addChoosableFileFilter(new ExtensionFileFilter(extensions, description));
	}


	@Override
	public final void approveSelection()
	{
		File f;
		if (((f = this.getSelectedFile()) != null) &&
			(!CourtFilingUtils.hasAllowedExtension(f, extensions)))
		{
			return;
		}
		super.approveSelection();
	}

}
