// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * A file logger: each line goes to <dir>/<name>, prefixed with the time and the level. Each "{}"
 * in the message is filled with the next argument. Lines at or above the redirection level also go
 * to standard output; CONSOLE is INFO with that redirection.
 */
public class Logx
{
	static final String[]	LEVELS		= { "DEBUG", "INFO", "WARN", "ERROR" };

	File					mFile		= null;
	String					mTimePattern = null;
	int						mLevel		= 1;
	int						mRedirection = 99;

	public Logx (String dir, String name, String time_pattern)
	{
		mFile = new File(dir, name);
		if (mFile.getParentFile() != null) mFile.getParentFile().mkdirs();
		mTimePattern = time_pattern;
	}

	static int index (String level)
	{
		return Arrays.asList(LEVELS).indexOf(level == null ? "" : level.toUpperCase());
	}

	public void level (String level)
	{
		if ("CONSOLE".equalsIgnoreCase(level))
		{
			mLevel = 1;
			mRedirection = 1;
		}
		else if (index(level) >= 0) mLevel = index(level);
	}

	public void levelRedirection (String level)
	{
		if (index(level) >= 0) mRedirection = index(level);
	}

	public void debug (Object message, Object... args) { write(0, message, args); }
	public void info (Object message, Object... args) { write(1, message, args); }
	public void warn (Object message, Object... args) { write(2, message, args); }
	public void error (Object message, Object... args) { write(3, message, args); }

	static String format (Object message, Object[] args)
	{
		StringBuilder sb = new StringBuilder(String.valueOf(message));
		int pos = 0;
		for (int i = 0; args != null && i < args.length; i++)
		{
			pos = sb.indexOf("{}", pos);
			if (pos < 0) break;
			String value = (args[i] instanceof Object[]) ? Arrays.toString((Object[]) args[i]) : String.valueOf(args[i]);
			sb.replace(pos, pos + 2, value);
			pos += value.length();
		}
		return sb.toString();
	}

	synchronized void write (int level, Object message, Object[] args)
	{
		if (level < mLevel && level < mRedirection) return;
		String line = new SimpleDateFormat(mTimePattern).format(new Date()) + " [" + LEVELS[level] + "] "
				+ "[" + Thread.currentThread().getName() + "] " + format(message, args);
		if (level >= mRedirection) System.out.println(line);
		if (level < mLevel) return;
		try (FileWriter fw = new FileWriter(mFile, true))
		{
			fw.write(line + System.lineSeparator());
		}
		catch (Exception e)
		{
			System.err.println(line);
		}
	}
}
