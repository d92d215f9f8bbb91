/*
 * Same check as the DB2 test, but against Informix: runs a statement through executeUpdate, then
 * logs either success or the Informix-mapped error code with the raw code and message.
 */
package priralio.test;

import yoyozo.sql.error.DBErrorCodeMap;
import yoyozo.util.DBx;
import yoyozo.util.Util;

public class testInformixErrorCode {
	public static void main(String[] args) {
        String mDriver = "com.informix.jdbc.IfxDriver";
        String mUrl = "jdbc:informix-sqli://172.20.241.198:1526/tnpgdb:INFORMIXSERVER=testifx";
        String mUser = "informix";
        String mPass = "PASSWORD_PLACEHOLDER";

        DBx db = new DBx(mDriver, mUrl, mUser, mPass);
        db.createConnection();

        String mQuery = "SELECT * FROM testTable1";
        int executeRslt = db.executeUpdate(mQuery);

        // Loaded after the statement runs; only consulted when executeRslt is negative.
        DBErrorCodeMap manager = new DBErrorCodeMap("informix");
        manager.reload("D:/priralio/priralio-uagent2/src/main/java/priralio/repository/db-errorcode.map");

        if (executeRslt < 0) {
            Util.llog(manager.getDBErrorCode(db.getErrCode()));
            Util.llog(db.getErrCode());
            Util.llog(db.getErrMsg());
        } else {
            Util.llog("success");
        }
        // Closed on both branches, after the error details have been read from db.
        db.close();

	}
}
