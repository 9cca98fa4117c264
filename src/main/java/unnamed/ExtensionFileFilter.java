/*
 * File chooser filter that accepts directories, and files whose names end with one of the given
 * extensions compared case-insensitively; a null or empty extension list accepts everything.
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class ExtensionFileFilter extends FileFilter
{

	private String[] extensions = null;
	private String description = "";

	public ExtensionFileFilter(String[] extensions, String description)
	{
		// The caller's array is lowercased in place and kept, not copied.
		this.extensions = extensions;
		if ((this.extensions != null) && (this.extensions.length > 0))
		{
			for (int i=0;i<this.extensions.length;i++)
			{
				this.extensions[i] = this.extensions[i].toLowerCase();
			}
		}
		this.description = description;
	}


	@Override
	public final boolean accept(File f)
	{
		//allow directories
		if (f.isDirectory())
			return true;

		//allow files with allowed extensions
		if ((this.extensions != null) && (this.extensions.length > 0))
		{
			String file = f.getName().toLowerCase();
			for (int i=0;i<this.extensions.length;i++)
			{
				// Plain suffix match, so the dot must be part of each extension to avoid matching
				// longer endings.
				if (file.endsWith(this.extensions[i]))
				{
					return true;
				}
			}
			return false;
		}

		//allow anything if no extensions have been specified
		return true;
	}


	@Override
	public final String getDescription()
	{
		return this.description;
	}

}
