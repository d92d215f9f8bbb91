/*
 * Sybase subclass of DBLogic with no overrides of any inherited method.
 */
package priralio.sms.db;

import priralio.sms.main.SMSMain;

public class DBLogicSybase extends DBLogic {

	public DBLogicSybase(SMSMain m) {
		super(m);
	}

}
