package priralio.phoneinfo.db;

import java.lang.reflect.Constructor;

import priralio.common.db.DBUtil;
import priralio.phoneinfo.main.PIMain;

import yoyozo.config.YConf;

/*
  DBLogicFactory
*/
public class DBLogicFactory
{
  public DBLogicFactory()
  {
  
  }

  public static DBLogic getDBLogic(PIMain m)
  {
  	

    String driver = YConf.get("db.driver");
    String dbname = DBUtil.getDBName(driver);
    try
    {
      // The class name is this package plus "DBLogic" plus the DB name. For example, "Mssql" gives
      // priralio.phoneinfo.db.DBLogicMssql, so the name's case must match the class suffix.
      String prefix = DBLogicFactory.class.getPackage().getName()+".DBLogic";
      Class class_definition = Class.forName(prefix+dbname);
      Class[] class_args = new Class[] {PIMain.class};
      Object[] args = new Object[]{m};

      Constructor constructor = class_definition.getConstructor(class_args);
      DBLogic logic = (DBLogic)constructor.newInstance(args);

      return logic;
    }
    catch(Exception e)
    {
      // Any failure, such as an unknown DB name or a missing constructor, returns null.
      m.mLogger.error("can't bind DBLogic for driver=[{}] dbname=[{}] err=[{}]" , driver, dbname, e);
      return null;
    }
  }
}
