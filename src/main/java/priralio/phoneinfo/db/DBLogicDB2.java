/*
 * Vendor subclass chosen by DBLogicFactory; it adds nothing to DBLogic.
 */
package priralio.phoneinfo.db;

import priralio.phoneinfo.main.PIMain;

public class DBLogicDB2 extends DBLogic{
  
  public DBLogicDB2(PIMain m)
  {
    super(m);

  }
}
