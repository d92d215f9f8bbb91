package priralio.mms.db;

import priralio.mms.main.MMSMain;

/**
 * Adds nothing to DBLogic. It exists so DBLogicFactory can resolve this vendor's class name.
 */
public class DBLogicDB2 extends DBLogic {
	
	public DBLogicDB2(MMSMain m) {
		super(m);
	}
	
} // end of class DBLogicDB2
