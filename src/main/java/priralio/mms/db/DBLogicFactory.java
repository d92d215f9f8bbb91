package priralio.mms.db;

import java.lang.reflect.Constructor;

import priralio.common.db.DBUtil;
import priralio.mms.main.MMSMain;

import yoyozo.config.YConf;

public class DBLogicFactory {
	
	/**
	 * Appends the name from DBUtil to "DBLogic"; for example, "Oracle" gives
	 * priralio.mms.db.DBLogicOracle. The class needs a public constructor taking MMSMain. Any
	 * failure is logged and null is returned.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static DBLogic getDBLogic(MMSMain m) {
		String dbname = null;
		String jdbc_driver = YConf.get("db.driver");
		
		dbname = DBUtil.getDBName(jdbc_driver);
		
		try {
			Class class_definition = null;
			String prefix = DBLogicFactory.class.getPackage().getName() + ".DBLogic";
			class_definition = Class.forName(prefix + dbname);
			
			Class[] class_args = {MMSMain.class};
			Object[] args = {m};
			Constructor constructor = class_definition.getConstructor(class_args);
			DBLogic logic = (DBLogic) constructor.newInstance(args);
			
			return logic;
			
		} catch (Exception e) {
			m.mLogger.error("can't bind DBLogic for driver=[{}] dbname=[{}] err=[{}]", jdbc_driver, dbname, e);
		}
		
		return null;
	}
}
