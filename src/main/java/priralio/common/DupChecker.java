/*
 * Remembers keys with the time they were registered and reports a key as a duplicate only while
 * that time is younger than the keep period. Times are stored as strings from Timex.toFormat14 and
 * read back with Timex.toMillis14. pruner drops expired keys but scans at most once per keep
 * period.
 */
package priralio.common;

import java.util.Enumeration;
import java.util.Hashtable;

import priralio.sms.common.Def;

import yoyozo.log.Logx;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class DupChecker 
{	
	long						mKeepTime		= 0;
	Hashtable<String, String>	mHt 			= new Hashtable<String, String>();
	Logx						mLogger			= LogPool.getLogger (Def.getLoggerName());
	long						mLastRunTime	= 0;


	public DupChecker (int keep_seconds) 
	{
		// Keep period in milliseconds. Zero turns reg into a no-op, so containsKey then always
		// returns false.
		mKeepTime = keep_seconds * 1000;
	}

	public boolean containsKey (String key) 
	{
		String time14 = mHt.get (key);
		if (time14 == null) return false;

		// With a 5-second keep, a key registered at t is a duplicate at t+3s but not at t+6s; the
		// expired entry stays in the table until pruner removes it.
		if ((System.currentTimeMillis() - Timex.toMillis14(time14)) < mKeepTime) 
		{
			return true;
		}
		// 시간지나서 유효하지 않음
		return false;
	}

	public void reg (String key) 
	{
		// 0이면 중복체크를 하지 않음
		if (mKeepTime <= 0 ) return;
		// Registering an existing key refreshes its time, which restarts its keep period.
		mHt.put (key, Timex.toFormat14());
	}

	public void remove (String key) 
	{
		mHt.remove (key);
	}

	public int pruner () 
	{
		Enumeration<String>	keys	= null;
		String				time	= null;
		String				key		= null;
		long				reg_time = 0;
		int					remove_cnt = 0;

		// 마지막 실행 후 mKeepTime이 지나야 다시 실행
		if ((System.currentTimeMillis() - mLastRunTime) < mKeepTime) return 0;

		// mLastRunTime starts at 0, so the first call always scans.
		try 
		{
			keys = mHt.keys ();
			while (keys.hasMoreElements()) 
			{
				key = keys.nextElement();
				time = mHt.get (key);
					
				reg_time = Timex.toMillis14(time);
				// Only entries older than the keep period are removed. The method returns the
				// number removed, or -1 if parsing or iteration throws.
				if ((System.currentTimeMillis() - reg_time) > mKeepTime) 
				{
					mHt.remove (key);
					remove_cnt++;
				}
			}

			mLastRunTime = System.currentTimeMillis();

			return remove_cnt;
			
		} 
		catch (Exception e) 
		{
			mLogger.error ("pruner has err=[{}]", e.getMessage());
			return -1;
		}
	}

	public String getMessage (int n) 
	{
		// Returns "abcdefghijk"+n repeated 100 times, for example 1200 characters for n=7.
		StringBuffer sb = new StringBuffer ();
		for (int i = 0; i < 100; i++) 
		{
			sb.append ("abcdefghijk" + n);
		}
		return sb.toString();
	}
	

	public static void main(String[] args) 
	{
		DupChecker checker = new DupChecker (5);

		int cnt = 0;
		while (cnt++ < 2) 
		{
			String key = "";

			Util.llog(checker.containsKey(key));
			checker.reg(key);
			Util.llog(checker.containsKey(key));
		}

	}

}
