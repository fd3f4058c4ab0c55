/*
 * Static path helpers: look up the temp directory, join two path strings, and resolve a path to
 * its absolute form.
 */
package JalraTor;

import java.io.File;

class PathUtils {

	public static String getTempDirectory() 
	{		
		return System.getProperty("java.io.tmpdir");
	}
	
	public static String joinPath(String path1, String path2)
	{
		if ((path1 == null) || (path1.length() == 0))
			return path2;
		else if ((path2 == null) || (path2.length() == 0))
			return path1;
	
		// A second path that starts with a slash or backslash counts as absolute and wins
		// outright.
		if (path2.startsWith("\\") || path2.startsWith("/"))
			return path2;

		String left = path1.replaceAll("\\\\", "/");
		String right = path2.replaceAll("\\\\", "/");
	 	String r = left;
         
		if (!r.endsWith("/"))
			 r += "/";
		 
		r += right;
		// Every slash becomes the platform separator. A backslash separator is doubled because
		// replaceAll treats it as an escape in the replacement, so on Windows "a/b" becomes "a\b".
		r = r.replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\" ));
		return r;
	}

	/**
	 * The absolute form of the path, resolved against the working directory when relative.
	 */
	public static String getFullPath(String path)
	{
		return new File(path).getAbsolutePath();
	}
}
