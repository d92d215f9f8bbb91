// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yoyozo.template.InnerMsg;

/**
 * Turns a query with named parameters into a JDBC query: each "#{NAME}" becomes "?" named NAME,
 * and a plain "COLUMN = ?" keeps its "?" named after that column.
 */
public class SqlParser extends InnerMsg
{
	static final Pattern	PARAM		= Pattern.compile("#\\{\\s*(\\w+)\\s*\\}|\\?");
	static final Pattern	COLUMN		= Pattern.compile("(\\w+)\\s*(=|<>|<=|>=|<|>)\\s*$");

	String					mQuery		= null;
	List<String>			mParams		= new ArrayList<String>();

	/** The number of parameters, or -1 with getErrMsg() for a bad query. */
	public int parse (String query)
	{
		mParams.clear();
		if (query == null || query.trim().length() == 0)
		{
			setErrMsg("empty query");
			return -1;
		}
		if (query.replaceAll("#\\{\\s*\\w+\\s*\\}", "").contains("#{"))
		{
			setErrMsg("bad parameter in query=[" + query + "]");
			return -1;
		}
		StringBuffer sb = new StringBuffer();
		Matcher m = PARAM.matcher(query);
		while (m.find())
		{
			String name = m.group(1);
			if (name == null)
			{
				Matcher c = COLUMN.matcher(query.substring(0, m.start()));
				name = c.find() ? c.group(1) : "";
			}
			mParams.add(name.toUpperCase());
			m.appendReplacement(sb, "?");
		}
		m.appendTail(sb);
		mQuery = sb.toString();
		return mParams.size();
	}

	public String getJDBCPreparedQuery () { return mQuery; }

	public List<String> getParamNames () { return mParams; }
}
