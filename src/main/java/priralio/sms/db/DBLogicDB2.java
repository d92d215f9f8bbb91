/*
 * DB2 subclass of DBLogic that relies entirely on inherited query logic.
 */
package priralio.sms.db;

import priralio.sms.main.SMSMain;

public class DBLogicDB2 extends DBLogic {

	public DBLogicDB2(SMSMain m) {
		super(m);
	}

}
