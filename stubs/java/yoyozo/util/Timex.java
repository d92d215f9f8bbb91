// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Timex
{
	public static String toFormat (String pattern) { return toFormat(System.currentTimeMillis(), pattern); }

	public static String toFormat (long millis, String pattern) { return new SimpleDateFormat(pattern).format(new Date(millis)); }

	public static String toFormat14 () { return toFormat("yyyyMMddHHmmss"); }

	public static String toFormat14 (long millis) { return toFormat(millis, "yyyyMMddHHmmss"); }

	public static long toMillis14 (String text) { return toMillis(text, "yyyyMMddHHmmss"); }

	/** 0 when the text does not parse. */
	public static long toMillis (String text, String pattern)
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			sdf.setLenient(false);
			return sdf.parse(text.trim()).getTime();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
