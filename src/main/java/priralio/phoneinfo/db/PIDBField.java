/*
 * Column-name constants for the send table, used as keys in the parameter maps passed to the
 * DBLogic update methods. Each value is a padded literal put through String.trim, which removes
 * the leading and trailing spaces and tabs. So every constant equals its bare column name.
 */
package priralio.phoneinfo.db;

public class PIDBField {

  public static final String TR_NUM			= "TR_NUM\t\t\t\t\t".trim();
  public static final String TR_SENDDATE	= "TR_SENDDATE\t\t\t\t".trim();
  public static final String TR_SENDSTAT	= "TR_SENDSTAT\t\t\t\t".trim();
  public static final String TR_RSLTSTAT	= "TR_RSLTSTAT\t\t\t\t".trim();
  /**
   * The padding mixes spaces and tabs; trim removes both, so TID is simply "TID".
   */
  public static final String TID			= "TID      \t\t\t\t".trim();
  public static final String TR_PHONE		= "TR_PHONE\t\t\t\t\t".trim();
  public static final String TR_CALLBACK	= "TR_CALLBACK\t\t\t\t".trim();
  public static final String TR_RSLTDATE	= "TR_RSLTDATE\t\t\t\t".trim();
  public static final String TR_MODIFIED    = "TR_MODIFIED\t\t\t\t".trim();
  public static final String TR_NET			= "TR_NET\t\t\t\t\t".trim();
  public static final String TR_LCDSIZE		= "TR_LCDSIZE\t\t\t\t".trim();
  
  public static final String TR_MODEL		= "TR_MODEL\t\t\t\t\t".trim();
  public static final String TR_SMART		= "TR_SMART\t\t\t\t\t".trim();
  public static final String TR_MMS			= "TR_MMS\t\t\t\t\t".trim();
  
  public static final String TR_ETC1		= "TR_ETC1\t\t\t\t\t".trim();
  public static final String TR_ETC2		= "TR_ETC2\t\t\t\t\t".trim();
  public static final String TR_ETC3		= "TR_ETC3\t\t\t\t\t".trim();

 public PIDBField(){}
}
