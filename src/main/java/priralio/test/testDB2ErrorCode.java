/*
 * Connects to DB2, runs one INSERT, and reports the outcome, translating a driver error code
 * through a DB2 error-code map loaded from a file before the connection is closed.
 */
package priralio.test;

import yoyozo.sql.error.DBErrorCodeMap;
import yoyozo.util.DBx;
import yoyozo.util.Util;

public class testDB2ErrorCode {
	public static void main(String[] args) {
        String mDriver = "com.ibm.db2.jcc.DB2Driver";
        String mUrl = "jdbc:db2://172.20.49.160:50000/UPLUS:deferPrepares=false;";
        String mUser = "db2admin";
        String mPass = "PASSWORD_PLACEHOLDER";

        DBx db = new DBx(mDriver, mUrl, mUser, mPass);
        db.createConnection();

        String mQuery = "INSERT INTO TESTTABLE2 (TESTKEY, TESTVAL) VALUES(4, 'testval1')";
        int executeRslt = db.executeUpdate(mQuery);

        DBErrorCodeMap manager = new DBErrorCodeMap("db2");
        manager.reload("D:/priralio/priralio-uagent2/src/main/java/priralio/repository/db-errorcode.map");

        // A negative return marks failure; the mapped code is logged first, then the raw code and
        // message kept by db.
        if (executeRslt < 0) {
            Util.llog(manager.getDBErrorCode(db.getErrCode()));
            Util.llog(db.getErrCode());
            Util.llog(db.getErrMsg());
        } else {
            Util.llog("success");
        }
        db.close();
	}
}
