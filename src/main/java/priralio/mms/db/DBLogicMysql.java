package priralio.mms.db;

import priralio.mms.main.MMSMain;

/**
 * Adds nothing to DBLogic. It exists so DBLogicFactory can resolve this vendor's class name.
 */
public class DBLogicMysql extends DBLogic {
	
	public DBLogicMysql(MMSMain m) {
		super(m);
	}
	
} // end of class DBLogicMysql
