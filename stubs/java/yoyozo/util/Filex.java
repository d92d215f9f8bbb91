// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.util;

import java.io.File;

public class Filex
{
	public static boolean isFile (String path) { return path != null && new File(path).isFile(); }

	public static boolean isDirectory (String path) { return path != null && new File(path).isDirectory(); }

	/** -1 when the file is missing. */
	public static long getSize (String path) { return isFile(path) ? new File(path).length() : -1; }

	public static String getExtension (String name)
	{
		int pos = (name == null) ? -1 : name.lastIndexOf('.');
		return (pos < 0) ? "" : name.substring(pos + 1);
	}
}
