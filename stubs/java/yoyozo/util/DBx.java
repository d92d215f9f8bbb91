// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import yoyozo.template.InnerMsg;

/**
 * One plain JDBC connection. Rows come back as maps of column label to text; failures return null
 * or a negative count and keep the vendor error code and message.
 */
public class DBx extends InnerMsg
{
	protected Connection	mConn			= null;
	String					mDriver, mUrl, mUser, mPass;
	int						mErrCode		= 0;
	long					mLastActiveTime	= 0;
	long					mRunningTime	= 0;
	long					mStartTime		= 0;

	public DBx () {}

	public DBx (String driver, String url, String user, String pass) { setDBInfo(driver, url, user, pass); }

	public void setDBInfo (String driver, String url, String user, String pass)
	{
		mDriver = driver;
		mUrl = url;
		mUser = user;
		mPass = pass;
	}

	public int getErrCode () { return mErrCode; }
	public void setErrCode (int code) { mErrCode = code; }
	public long lastActiveTime () { return mLastActiveTime; }
	public long getRunningTime () { return mRunningTime; }

	void begin () { mStartTime = System.currentTimeMillis(); }

	void end ()
	{
		mLastActiveTime = System.currentTimeMillis();
		mRunningTime = mLastActiveTime - mStartTime;
	}

	protected void fail (Exception e)
	{
		setErrCode((e instanceof SQLException) ? ((SQLException) e).getErrorCode() : 0);
		setErrMsg(e.getMessage());
	}

	Connection conn () throws SQLException
	{
		if (mConn == null) throw new SQLException("no connection");
		return mConn;
	}

	public boolean createConnection ()
	{
		begin();
		try
		{
			Class.forName(mDriver);
			mConn = DriverManager.getConnection(mUrl, mUser, mPass);
			return true;
		}
		catch (Exception e)
		{
			fail(e);
			return false;
		}
		finally
		{
			end();
		}
	}

	public void close ()
	{
		try { if (mConn != null) mConn.close(); } catch (Exception e) {}
		mConn = null;
	}

	public void close (PreparedStatement pstmt)
	{
		try { if (pstmt != null) pstmt.close(); } catch (Exception e) {}
	}

	public void setAutoCommit (boolean auto)
	{
		try { conn().setAutoCommit(auto); } catch (Exception e) { fail(e); }
	}

	List<HashMap<String, String>> rows (ResultSet rs) throws SQLException
	{
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		ResultSetMetaData meta = rs.getMetaData();
		while (rs.next())
		{
			HashMap<String, String> row = new HashMap<String, String>();
			for (int i = 1; i <= meta.getColumnCount(); i++) row.put(meta.getColumnLabel(i), rs.getString(i));
			list.add(row);
		}
		rs.close();
		return list;
	}

	public List<HashMap<String, String>> select (String query)
	{
		begin();
		try (Statement stmt = conn().createStatement())
		{
			return rows(stmt.executeQuery(query));
		}
		catch (Exception e)
		{
			fail(e);
			return null;
		}
		finally
		{
			end();
		}
	}

	public List<HashMap<String, String>> select (PreparedStatement pstmt)
	{
		begin();
		try
		{
			return rows(pstmt.executeQuery());
		}
		catch (Exception e)
		{
			fail(e);
			return null;
		}
		finally
		{
			end();
		}
	}

	public int executeUpdate (String query)
	{
		begin();
		try (Statement stmt = conn().createStatement())
		{
			return stmt.executeUpdate(query);
		}
		catch (Exception e)
		{
			fail(e);
			return -1;
		}
		finally
		{
			end();
		}
	}

	public int executeUpdate (PreparedStatement pstmt)
	{
		begin();
		try
		{
			return pstmt.executeUpdate();
		}
		catch (Exception e)
		{
			fail(e);
			return -1;
		}
		finally
		{
			end();
		}
	}

	public PreparedStatement getPreparedStatement (String query)
	{
		try
		{
			return conn().prepareStatement(query);
		}
		catch (Exception e)
		{
			fail(e);
			return null;
		}
	}
}
