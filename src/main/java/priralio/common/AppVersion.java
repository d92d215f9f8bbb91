/*
 * Builds the agent's version string from a fixed name and version, the OS name and a database
 * type.
 */
package priralio.common;

import yoyozo.util.Util;

public class AppVersion 
{
	public static String	name () { return "ua"; }
	public static String	version () { return "2.1.5"; }

	// os.name 속성을 읽을 수 없으면 "unknown" 반환
	public static String	os () 
	{
		String os = "";
		try 
		{
			os = System.getProperty("os.name");
		}
		catch (Exception e) 
		{
			os = "unknown";
		}
		// The OS name is passed through Util.cutString with a limit of 20.
		return Util.cutString(os, 20);
	}

	
	public static String version (String db_type) 
	{
		// version("mysql") gives "ua-2.1.5;", then the OS name, then ";mysql".
		return name() + "-" + version() + ";" + os() + ";" + db_type;
	}


	public static void main (String[] args) 
	{
		Util.llog(version ("mysql"));
	}
}
