package priralio.common.db;

/**
 * 
 * @DBUtil.java
 * data source(driver) 를 통해 db name 을 얻어오는 class
 * 
 */
public class DBUtil {

	
	/**
	 * 
	 * db driver 별 name을 정의한다.
	 * 
	 * @param driver
	 * @return
	 */
	public static String getDBName(String driver){
		// A null driver gives null rather than an exception.
		if (driver == null)
			return null;
		// Matching is case-sensitive and the first hit wins. For example,
		// "net.sourceforge.jtds.jdbc.Driver" gives "Mssql", and an unmatched driver gives null.
		if (driver.indexOf("oracle")>=0)
			return "Oracle";
		if (driver.indexOf("mysql")>=0)
			return "Mysql";
		if (driver.indexOf("sqlserver")>=0)
			return "Mssql";
		if (driver.indexOf("jtds")>=0)
			return "Mssql";
		if (driver.indexOf("db2")>=0)
			return "DB2";
		if (driver.indexOf("as400")>=0)
			return "DB2";
		if (driver.indexOf("sybase")>=0)
			return "Sybase";
		if (driver.indexOf("informix")>=0)
			return "Informix";
		// Unlike the other checks, this one matches only the capitalised spelling.
		if (driver.indexOf("Altibase")>=0)
			return "Altibase";
		if (driver.indexOf("tibero")>=0)
			return "Tibero";
		return null;
	}
}
