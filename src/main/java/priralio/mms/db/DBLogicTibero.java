/*
 * Chosen by DBLogicFactory from its class name; inherits all DBLogic behaviour unchanged.
 */
package priralio.mms.db;

import priralio.mms.main.MMSMain;

public class DBLogicTibero extends DBLogic {
	
	public DBLogicTibero(MMSMain m) {
		super(m);
	}
	
} // end of DBLogicTibero
