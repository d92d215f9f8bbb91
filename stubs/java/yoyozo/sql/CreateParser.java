// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.sql;

import java.util.Hashtable;

import yoyozo.template.InnerMsg;

/** Reads the column lines of a CREATE TABLE into a table of column name to type. */
public class CreateParser extends InnerMsg
{
	Hashtable<String, String>	mSchema	= new Hashtable<String, String>();

	public int parse (String query)
	{
		mSchema.clear();
		if (query == null || !query.trim().toUpperCase().startsWith("CREATE"))
		{
			setErrMsg("not a create query");
			return -1;
		}
		int start = query.indexOf('(');
		int end = query.lastIndexOf(')');
		if (start < 0 || end < start)
		{
			setErrMsg("no column list");
			return -1;
		}
		for (String line : query.substring(start + 1, end).split("\n"))
		{
			String[] items = line.trim().split("\\s+");
			if (items.length >= 2 && !"CONSTRAINT".equalsIgnoreCase(items[0]))
				mSchema.put(items[0].toUpperCase(), items[1].replaceAll(",$", "").toUpperCase());
		}
		return mSchema.size();
	}

	public Hashtable<String, String> getTableFieldSchema () { return mSchema; }
}
