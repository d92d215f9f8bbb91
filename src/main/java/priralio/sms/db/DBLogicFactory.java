package priralio.sms.db;

import java.lang.reflect.Constructor;

import priralio.sms.main.SMSMain;

import yoyozo.config.YConf;

public class DBLogicFactory {

	/**
	 * Loads "priralio.sms.db.DBLogic" plus the name DBUtil derives from db.driver, then calls its
	 * public constructor taking SMSMain. Logs and returns null on any failure.
	 */
	public static DBLogic getDBLogic(SMSMain m) {
		String driver = YConf.get("db.driver");
		String dbname = priralio.common.db.DBUtil.getDBName(driver);

		try {
			String prefix = DBLogicFactory.class.getPackage().getName() + ".DBLogic";
			Class class_definition = Class.forName(prefix + dbname);

			Class[] class_args = new Class[] { SMSMain.class };
			Object[] args = new Object[] { m };

			Constructor constructor = class_definition.getConstructor(class_args);
			DBLogic logic = (DBLogic) constructor.newInstance(args);

			return logic;

		} catch (Exception e) {
			m.mLogger.error("can't bind DBLogic for driver=[{}] dbname=[{}] err=[{}]", driver, dbname, e);
			return null;
		}
	}

}
