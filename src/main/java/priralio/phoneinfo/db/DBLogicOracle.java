/*
 * Vendor subclass found by name through DBLogicFactory; it has no overrides.
 */
package priralio.phoneinfo.db;

import priralio.phoneinfo.main.PIMain;

public class DBLogicOracle extends DBLogic{
  
  public DBLogicOracle(PIMain m)
  {
    super(m);

  }
}
