// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.sql;

/** The parser for INSERT statements: a query that is no INSERT is refused. */
public class PreparedInsertParser extends SqlParser
{
	public int parse (String query)
	{
		if (query == null || !query.trim().toUpperCase().startsWith("INSERT"))
		{
			setErrMsg("not an insert query=[" + query + "]");
			return -1;
		}
		return super.parse(query);
	}
}
