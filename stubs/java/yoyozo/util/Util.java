// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Util
{
	public static void sleep (long millis)
	{
		try { Thread.sleep(millis); } catch (InterruptedException e) {}
	}

	/** -1 when null or not a number. */
	public static int atoi (String s)
	{
		try { return Integer.parseInt(s.trim()); }
		catch (Exception e) { return -1; }
	}

	public static long atol (String s)
	{
		try { return Long.parseLong(s.trim()); }
		catch (Exception e) { return -1; }
	}

	public static String cutString (String s, int length)
	{
		if (s == null || s.length() <= length) return s;
		return s.substring(0, length);
	}

	/** Splits on the literal delimiter; null gives an empty array. */
	public static String[] explode (String s, String delimiter)
	{
		if (s == null) return new String[0];
		return s.split(Pattern.quote(delimiter), -1);
	}

	/** The digits of s only; null gives "". */
	public static String getNumbers (String s)
	{
		return (s == null) ? "" : s.replaceAll("[^0-9]", "");
	}

	public static void llog (Object o)
	{
		System.out.println(new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]").format(new Date()) + " " + o);
	}

	/** "-name:value" arguments into a map of name to value. */
	public static Map<String, String> parseArguments (String[] args)
	{
		Map<String, String> map = new HashMap<String, String>();
		for (String arg : args)
		{
			int pos = arg.indexOf(':');
			if (arg.startsWith("-") && pos > 1) map.put(arg.substring(1, pos), arg.substring(pos + 1));
		}
		return map;
	}

	public static String rtrim (String s)
	{
		return (s == null) ? null : s.replaceAll("\\s+$", "");
	}
}
