// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.sql.error;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Hashtable;

import yoyozo.template.InnerMsg;

/**
 * Maps one vendor's error codes to the project's codes. The map file has one line per code:
 * "vendor | vendor code | project code | type", "#" starts a comment. Unmapped codes give
 * "U0000" of type UNKNOWN.
 */
public class DBErrorCodeMap extends InnerMsg
{
	String							mVendor	= null;
	Hashtable<Integer, DBErrorCode>	mHt		= new Hashtable<Integer, DBErrorCode>();

	public DBErrorCodeMap (String vendor) { mVendor = vendor; }

	public static String getVendorName (String driver)
	{
		String d = (driver == null) ? "" : driver.toLowerCase();
		String[][] names = { { "mysql", "mysql" }, { "mariadb", "mysql" }, { "oracle", "oracle" }, { "sqlserver", "mssql" },
				{ "jtds", "mssql" }, { "db2", "db2" }, { "as400", "db2" }, { "sybase", "sybase" }, { "informix", "informix" },
				{ "altibase", "altibase" }, { "tibero", "tibero" } };
		for (String[] name : names)
		{
			if (d.contains(name[0])) return name[1];
		}
		return "unknown";
	}

	/** 0 on success, -1 when the file can't be read or a line is malformed. */
	public int reload (String file)
	{
		Hashtable<Integer, DBErrorCode> ht = new Hashtable<Integer, DBErrorCode>();
		try (BufferedReader br = new BufferedReader(new FileReader(file)))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				if (line.indexOf('#') >= 0) line = line.substring(0, line.indexOf('#'));
				if (line.trim().length() == 0) continue;
				String[] items = line.split("\\|");
				if (!items[0].trim().equalsIgnoreCase(mVendor)) continue;
				int code = Integer.parseInt(items[1].trim());
				ht.put(code, new DBErrorCode(code, items[2].trim(), DBErrorType.valueOf(items[3].trim())));
			}
		}
		catch (Exception e)
		{
			setErrMsg(file + ": " + e);
			return -1;
		}
		mHt = ht;
		return 0;
	}

	public DBErrorCode getDBErrorCode (int vendor_code)
	{
		DBErrorCode code = mHt.get(vendor_code);
		return (code != null) ? code : new DBErrorCode(vendor_code, "U0000", DBErrorType.UNKNOWN);
	}
}
