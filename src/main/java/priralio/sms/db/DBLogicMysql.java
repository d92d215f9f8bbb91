/*
 * MySQL subclass of DBLogic, passing SMSMain to the base constructor.
 */
package priralio.sms.db;

import priralio.sms.main.SMSMain;

public class DBLogicMysql extends DBLogic {

	public DBLogicMysql(SMSMain m) {
		super(m);
	}

}
