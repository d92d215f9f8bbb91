/*
 * Keeps one Logx per key in a static table. Each logger is created on first request with the
 * current path root and level, and the same instance is returned afterwards. Path root and level
 * are read only when a logger is created, so set them before requesting loggers.
 */
package priralio.common;

import java.util.Hashtable;

import yoyozo.config.YConf;
import yoyozo.log.Logx;
import yoyozo.util.SpeedGun;
import yoyozo.util.Util;

public class LogPool 
{
	/**
	 * Accessed inside synchronized(mHt) in getLogger, so two threads asking for the same key get a
	 * single logger.
	 */
	static Hashtable<String, Logx>	mHt			= new Hashtable<String, Logx>();
	static String					mPathRoot	= "";
	static String					mLevel		= "INFO";

	/**
	 * Loads the global YConf from the given file and returns false, with a message, if it can't be
	 * read.
	 */
	public static boolean setConfigFile (String config_file) 
	{
		YConf.setFile (config_file);
		if (YConf.reload() == false) 
		{
			Util.llog("can't load configuration.");
			return false;
		}
		return true;
	}

	/**
	 * Affects only loggers created after the call; existing ones keep their level.
	 */
	public static void level (String l) 
	{
		mLevel = l;
	}

	public static void pathRoot (String path_pattern) 
	{
		mPathRoot = path_pattern;
	}


	public static Logx getLogger (String key) 
	{
		synchronized (mHt) 
		{
			String log_path = null;
			String log_id		= null;

			Logx log = mHt.get (key);
			if (log == null) 
			{
				// Without a prior pathRoot call, the root is taken from log.set.path, so the
				// configuration must be loaded first; the value is then kept for later loggers.
				if (mPathRoot.length() == 0) mPathRoot = YConf.get ("log.set.path");
				log_path = mPathRoot;
				log_id = key;
				// Each logger writes under the path root, uses the key as its id and stamps lines
				// with a [HH:mm:ss:SSS] time format.
				log = new Logx (log_path, log_id, "[HH:mm:ss:SSS]");
				// sys.log 로거는 설정된 레벨을 무시하고 CONSOLE로 지정
				log.level (("sys.log".equals(key)) ? "CONSOLE" : mLevel);
				mHt.put (key, log);
			}

			return log;
		}
	}



	public static void main(String[] args) 
	{

		try 
		{
			YConf.setFile ("./conf/agent.conf");
			if (YConf.reload() == false) 
			{
				Util.llog("can't load configuration.");
			}
			else 
			{
				pathRoot ("D:/temp/log");
			}

			Logx normal_log = LogPool.getLogger ("nor");
			Logx sys_log = LogPool.getLogger("sys");
			sys_log.levelRedirection("WARN");
			Logx log = LogPool.getLogger("rs");
	
			SpeedGun sg = new SpeedGun ();
			sg.start();
			for (int i = 0; i < 1; i++) 
			{
				sys_log.info("{} fdskaafkdl;sa fdksal; jfdsa fd\u3134\u3141\u3139\u3147\ub098\ubbf8 \u3139\u3147\u3134\u3141 fdjksaf d asfdsa fdsa fdsa ", i);
				log.error("{} fdskaafkdl;sa fdksal; jfdsa fd\u3134\u3141\u3139\u3147\ub098\ubbf8 \u3139\u3147\u3134\u3141 fdjksaf d asfdsa fdsa fdsa ", i);
				normal_log.warn("{} fdskaafkdl;sa fdksal; jfdsa fd\u3134\u3141\u3139\u3147\ub098\ubbf8 \u3139\u3147\u3134\u3141 fdjksaf d asfdsa fdsa fdsa ", i);

			}
			sg.stop ();
			Util.llog("time=" + sg.getRunningTime ());
			

		} 
		catch (Exception e) 
		{
			e.printStackTrace ();
		}
	}
}
