/*
 * Vendor subclass built by reflection in DBLogicFactory; it uses the DBLogic behaviour unchanged.
 */
package priralio.phoneinfo.db;

import priralio.phoneinfo.main.PIMain;

public class DBLogicMysql extends DBLogic{
  
  public DBLogicMysql(PIMain m)
  {
    super(m);

  }
}
