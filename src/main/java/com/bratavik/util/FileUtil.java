package com.bratavik.util;

import java.io.File;

public class FileUtil {
	/**
	 * Returns an array of files matching the given file pattern.  If the
	 * filePattern does not contain a wilcard (*), then the filePattern is
	 * interpreted as a file name only and an array with a single File
	 * object is returned.  Otherwise an array of all files that match
	 * will be returned.
	 * Wildcards are only supported in the file name part, not in the
	 * directory part (for example, icons/*.txt).
	 * @param filePattern - a file name or file pattern
	 */
	public static final File[] matchFilePattern(final String filePattern) {
		// Without '*', a single File is returned whether or not it exists.
		File[] files;
		if (filePattern.indexOf('*') < 0) {
			files = new File[1];
			files[0] = new File(filePattern);
		} else {
			File f = new File(filePattern);
			File path = f.getParentFile();
			// A bare pattern such as "*.txt" has no parent, so the current directory is searched.
			if (path == null) {
				path = new File(".");
			}
			// listFiles returns null if path is not a readable directory.
			files = path.listFiles(new WildcardFilenameFilter(f.getName()));
		}
		return files;
	}
}
