/*
 * Altibase subclass of DBLogic, adding nothing beyond the shared constructor.
 */
package priralio.sms.db;

import priralio.sms.main.SMSMain;

public class DBLogicAltibase extends DBLogic {

	public DBLogicAltibase(SMSMain m) {
		super(m);
	}

}
