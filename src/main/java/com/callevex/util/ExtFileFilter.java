/*
 * Accepts files through a fixed order of checks. Hidden files are rejected unless included, and
 * non-directories are rejected in directories-only mode. After that, directories pass and other
 * files need a case-insensitive extension match.
 */
package com.callevex.util;

import java.io.File;
import java.io.FileFilter;

public class ExtFileFilter implements FileFilter {

	String []extensions;

	boolean directoriesOnly;
	boolean includeHidden;


	public ExtFileFilter() {
		this(false, false, new String[0]);
	}

	@Override
	public boolean accept(File f) {

		if (!includeHidden && f.isHidden())
			return false;

		if (directoriesOnly && !f.isDirectory())
			return false;

		// Null turns off the extension test, whereas the empty array from the no-arg constructor
		// rejects every non-directory.
		if (extensions == null)
			return true;

		if (f.isDirectory())
			return true;


		String ext = FileUtil.getExtensionWithoutDot(f);

		for (String extension : extensions)
			if (ext.equalsIgnoreCase(extension))
				return true;

		return false;
	}

	public ExtFileFilter(String... extensions) {
		this(false, false, extensions);
	}


	public ExtFileFilter(boolean directoriesOnly, boolean includeHidden, String... extensions) {

		this.includeHidden = includeHidden;
		this.directoriesOnly = directoriesOnly;
		this.extensions = extensions;
	}
}
