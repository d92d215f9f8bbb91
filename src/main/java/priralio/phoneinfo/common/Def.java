/*
 * Fixed logger names: pi.log and sys.log.
 */
package priralio.phoneinfo.common;

/*
	Def
*/
public class Def {

  public static String getLoggerMsg()
  {
    return "pi.log";
  }
  public static String getLoggerName()
  {
    return "sys.log";
  }
}
