// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.sql;

import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import yoyozo.util.DBx;

/**
 * Prepared statements by query id. Queries name their parameters (see SqlParser), and each
 * parameter is bound by name from the map given (absent or null: SQL NULL).
 */
public class PreparedDB extends DBx
{
	protected Hashtable<String, String>						mHtQuerys			= new Hashtable<String, String>();
	protected Hashtable<String, PreparedStatement>			mHtPstmt			= new Hashtable<String, PreparedStatement>();
	protected Hashtable<String, Hashtable<String, String>>	mHtTableProperties	= new Hashtable<String, Hashtable<String, String>>();
	Hashtable<String, List<String>>							mHtParams			= new Hashtable<String, List<String>>();
	List<String>											mSkipParts			= new ArrayList<String>();

	/** Query ids containing part are not prepared by makePreparedStatements. */
	public void addQueryIdIntoSkipQueryIDs (String part, String mode)
	{
		if ("INCLUDE".equals(mode)) mSkipParts.add(part);
	}

	public String getQuery (String id) { return mHtQuerys.get(id); }

	int prepare (String id, String query)
	{
		SqlParser parser = new SqlParser();
		if (parser.parse(query) < 0)
		{
			setErrMsg("id=[" + id + "] " + parser.getErrMsg());
			return -1;
		}
		PreparedStatement pstmt = getPreparedStatement(parser.getJDBCPreparedQuery());
		if (pstmt == null) return -1;
		closePreparedStatement(id);
		mHtPstmt.put(id, pstmt);
		mHtParams.put(id, new ArrayList<String>(parser.getParamNames()));
		return 0;
	}

	/** Prepares every query not yet prepared, but the create ones and the skipped ids: 0 or -1. */
	public int makePreparedStatements ()
	{
		for (String id : mHtQuerys.keySet())
		{
			if (id.startsWith("create") || mHtPstmt.containsKey(id)) continue;
			boolean skip = false;
			for (String part : mSkipParts) skip |= id.contains(part);
			if (!skip && prepare(id, mHtQuerys.get(id)) < 0) return -1;
		}
		return 0;
	}

	public int registerPreparedQuery (String id, String query, String table)
	{
		mHtQuerys.put(id, query);
		return prepare(id, query);
	}

	public void closePreparedStatement (String id)
	{
		close(mHtPstmt.remove(id));
		mHtParams.remove(id);
	}

	PreparedStatement bind (String id, Map<String, String> params) throws Exception
	{
		PreparedStatement pstmt = mHtPstmt.get(id);
		if (pstmt == null) throw new Exception("no prepared statement for id=[" + id + "]");
		List<String> names = mHtParams.get(id);
		for (int i = 0; i < names.size(); i++)
		{
			String value = (params == null) ? null : params.get(names.get(i));
			if (value == null) pstmt.setNull(i + 1, Types.VARCHAR);
			else pstmt.setString(i + 1, value);
		}
		return pstmt;
	}

	public List<HashMap<String, String>> selectPstmt (String id, Map<String, String> params)
	{
		try
		{
			return select(bind(id, params));
		}
		catch (Exception e)
		{
			fail(e);
			return null;
		}
	}

	public int executePstmtUpdate (String id, Map<String, String> params)
	{
		try
		{
			return executeUpdate(bind(id, params));
		}
		catch (Exception e)
		{
			fail(e);
			return -1;
		}
	}
}
