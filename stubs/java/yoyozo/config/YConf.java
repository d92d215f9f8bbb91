// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.config;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Static configuration: "key = value" lines, "#" comments, optional "[group]" sections. Keys of a
 * section are visible only while that group is set; "ALL" (the default) shows every key.
 */
public class YConf
{
	static String						mFile		= null;
	static String						mGroupID	= "ALL";
	static Hashtable<String, String>	mHt			= new Hashtable<String, String>();

	public static void setFile (String file) { mFile = file; }

	public static void setGroupID (String group_id) { mGroupID = group_id; }

	public static synchronized boolean reload ()
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		String group = "";
		try (BufferedReader br = new BufferedReader (new FileReader (mFile)))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("#") || line.length() == 0) continue;
				if (line.startsWith("[") && line.endsWith("]"))
				{
					group = line.substring(1, line.length() - 1).trim();
					continue;
				}
				int pos = line.indexOf('=');
				if (pos < 1) continue;
				String key = line.substring(0, pos).trim();
				ht.put(group.length() == 0 ? key : group + "\n" + key, line.substring(pos + 1).trim());
			}
		}
		catch (Exception e)
		{
			return false;
		}
		mHt = ht;
		return true;
	}

	public static String get (String key)
	{
		String value = mHt.get(mGroupID + "\n" + key);
		if (value != null) return value;
		value = mHt.get(key);
		if (value != null || !"ALL".equals(mGroupID)) return value;
		for (String k : mHt.keySet())
		{
			if (k.endsWith("\n" + key)) return mHt.get(k);
		}
		return null;
	}

	public static int getInt (String key)
	{
		try { return Integer.parseInt(get(key)); }
		catch (Exception e) { return -1; }
	}

	public static ArrayList<String> getArrayList (String key)
	{
		ArrayList<String> list = new ArrayList<String>();
		String value = get(key);
		if (value == null || value.length() == 0) return list;
		for (String item : value.split(",")) list.add(item.trim());
		return list;
	}
}
