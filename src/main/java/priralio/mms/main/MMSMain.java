/*
 * Runs the MMS service process. main reads -config and -process_id, loads the configuration and
 * points the logger pool at it, then starts an MMSMain on its own thread. start finds the home
 * folder, loads queries, launches shared helpers and the Carer, then, per the agent.use.mms and
 * agent.use.mmsmo switches, the collector and the Flint launch calls. It then polls every 3
 * seconds, and any module found at status 888003 moves this object to 888002, which ends the loop.
 * shutdown sets every registered module and the watchdog to 888002; modules such as Carer reach
 * the public fields through the MMSMain they are given.
 */
package priralio.mms.main;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import priralio.common.AppVersion;
import priralio.common.CodeMapper;
import priralio.common.DupChecker;
import priralio.common.LogPool;
import priralio.common.ReconnectionManager;
import priralio.common.ResultDescriptor;
import priralio.common.SchemaConverter;
import priralio.common.retry.RetryMgr;
import priralio.mms.common.Def;
import priralio.mms.module.Carer;
import priralio.mms.module.Collector;
import priralio.mms.module.Flint;
import priralio.mms.module.Receiver;
import priralio.mms.module.ReceiverForOldGW;
import priralio.mms.module.Reloader;
import priralio.mms.module.Sender;
import priralio.mms.module.WatchDogThread;
import priralio.mmsmo.module.Listener;
import priralio.mmsmo.module.QueReducer;

import yoyozo.config.YConf;
import yoyozo.log.Logx;
import yoyozo.queue.Queuex;
import yoyozo.sql.error.DBErrorCodeMap;
import yoyozo.template.ShutdownHooker;
import yoyozo.template.Statex;
import yoyozo.util.Util;

/**
 * Statex supplies the name and status that start's loop reads; run lets main start the service on
 * a new thread.
 */
public class MMSMain extends Statex implements Runnable
{
	/**
	 * Created in start; its launch calls report failure with a negative result, which start treats
	 * as fatal for the module launches.
	 */
	public Flint mFlint = null;
	/** ホームディレクトリ */
	public String mHomeDir = null;

	/** 設定を再ロードするためのオブジェクト */
	Reloader mReloader = null;

	/** SQL文が設定された HashTable */
	public Hashtable<String, String> mHtQuerys = new Hashtable<String, String>();

	/** 送信モジュールのインスタンスの Hashtable */
	public Hashtable<String, Sender> mHtSenders = new Hashtable<String, Sender>();

	/** 受信モジュールのインスタンスの Hashtable */
	public Hashtable<String, Receiver> mHtReceivers = new Hashtable<String, Receiver>();

	/** 画像をダウンロードしたかどうか判断するための HashTable */
	public HashMap<URL, String> mHtUrlImg = new HashMap<URL, String>();

	/** 送達確認モジュール **/
	public Carer mCarer = null;

	/** 送信データ格納QUE */
	public Queuex<HashMap<String, String>> mSendQue = new Queuex<HashMap<String, String>>(1000);

	/** loggerx loggerを保持 */ 
	public final Logx mLogger = LogPool.getLogger(Def.getLoggerName());

	/**
	 * Second logger from Def.getMsgLogger; Carer writes per-message events such as expiries and
	 * moves to it, keeping mLogger for process events.
	 */
	public final Logx mLogMsg = LogPool.getLogger(Def.getMsgLogger());

	/** 送信データをDBに格納するモジュール(SQL) */
	public Collector mCollector = null;

	/** 重複チェック */
	public DupChecker mDupChecker = null;

	/** コードマップ **/
	public CodeMapper mCodeMapper = null;
	
	/** 旧MO送信用 **/
	public ReceiverForOldGW mReceiverOldGW = null;

	/** 	配置情報 */
	public String mAppInfo = "";
	
	/**
	 * Kept by the constructor because run takes no arguments and passes it on to start.
	 */
	public String mConfigFile = null;

	/**
	 * True only when log.hide.phonenumber is exactly "on"; set in start.
	 */
	public boolean mLogHidePhoneNumber = false;
	
	/** ウォッチドッグ */
	public WatchDogThread mWatchDogThread = null;
	/**
	 * Thread handles for the Collector and Carer runnables, set by launchCollector and
	 * launchCarer.
	 */
	public Thread mThreadCollector = null;
	public Thread mThreadCarer = null;
	
	/** mmsmo start */
	public Queuex<Socket> mMoQueue = new Queuex<Socket>(500);
	/**
	 * checkThread reads it only when agent.use.mmsmo is on, and shutdown tests it for null first.
	 */
	public Listener mListener = null;
	/**
	 * QueReducer instances by key; checked and stopped the same way as the senders and receivers.
	 */
	public Hashtable<String, QueReducer> mHtReducer = new Hashtable<String, QueReducer>();
	/** mmsmo end */
	
	public ResultDescriptor mResultDescriptor = null;
	/**
	 * Carer prunes it once per day, passing an age of one day (86,400,000 ms).
	 */
	public RetryMgr mRetryMgr = new RetryMgr();
	public ReconnectionManager mReconnectionManager = null;
    public SchemaConverter mSchemaConverter = null;
	
	/**
	 * constructor (from Statex)
	 * @param process_id
	 * @param config_file
	 */
	public MMSMain(String process_id, String config_file)
	{
		super();
		super.setName(process_id);

		// With no logger the process exits at once, before any module is made.
		if (mLogger == null) {
			System.exit(0);
			return;
		}

		mConfigFile = config_file;
		// 888000 is the status that keeps start's polling loop running, so it must be set before
		// run is called.
		this.setStatus(888000);
	}

	/**
	 * run
	 */
	public void run() 
	{
		start(mConfigFile);
	}
	
	/**
	 * start
	 * @param config_file
	 */
	public void start(String config_file)
	{
		mLogger.info("MMS Service=[{}] starts.", this.getName());
		// 設定ファイルのあるフォルダをホームフォルダとする
		mHomeDir = new File(config_file).getAbsoluteFile().getParent();
		// A relative config path is taken from the working directory. Backslashes become slashes
		// and a trailing "conf" folder is dropped, so "C:\app\conf\mms.conf" gives "C:/app". Any
		// folder whose name merely ends in "conf", such as "/opt/myconf", is dropped as well.
		mHomeDir = mHomeDir.replaceAll("\\\\", "/");
		// ホームディレクトリがconfだけ場合はその上位のディレクトリを ホームディレクトリとして設定
		if (mHomeDir.endsWith("conf") == true) {
			mHomeDir = mHomeDir.substring(0, mHomeDir.lastIndexOf("/"));
		}

		mFlint = new Flint(this);
		mReloader = new Reloader(this);
		
		mLogHidePhoneNumber = "on".equals(YConf.get("log.hide.phonenumber"));
		
		// Version text built from the vendor name that DBErrorCodeMap finds for the db.driver
		// setting.
		mAppInfo = AppVersion.version(DBErrorCodeMap.getVendorName(YConf.get("db.driver")));
		mLogger.info("application info is [{}]", mAppInfo);

		// A query load failure returns before any thread starts, so nothing needs stopping.
		if (mReloader.reloadQuery() == false)	return;

		// The code mapper and duplicate checker must be up before launchCarer, since Carer's
		// constructor copies M.mDupChecker and its expire uses M.mCodeMapper.
		if (mFlint.launchCodeMapper() < 0) return;
		if (mFlint.launchDupChecker() < 0) return;
		mFlint.launchResultDescriptor();
		mFlint.launchReconnectionManager();
		mFlint.launchSchemaConverter();
		
		// Carer runs whether or not agent.use.mms is on; with the switch off it still prunes the
		// duplicate checker but skips the send-table work.
		launchCarer();
		
		// A failed launch stops the modules already started, as a stop does.
		if ("on".equals(YConf.get("agent.use.mms"))) {
			launchCollector();
			if (mFlint.launchSender() < 0) { shutdown(); this.setStatus(888003); return; }
			if (mFlint.launchReceiver() < 0) { shutdown(); this.setStatus(888003); return; }
			if (mFlint.launchOldGW() < 0) { shutdown(); this.setStatus(888003); return; }
		}
		if ("on".equals(YConf.get("agent.use.mmsmo"))) {
			if (mFlint.launchQueReducer() < 0) { shutdown(); this.setStatus(888003); return; }
			if (mFlint.launchListener() < 0) { shutdown(); this.setStatus(888003); return; }
		}

		// The watchdog starts only after every launch succeeded; its mIsReStarting flag is read in
		// the loop below.
		mWatchDogThread = new WatchDogThread(this);
		new Thread(mWatchDogThread).start();

		// The loop ends when anything moves the status off 888000, such as shutdown or a failed
		// check setting 888002.
		while (this.getStatus() == 888000) {
			Util.sleep(3000);
			// スレッドの状態チェック
			if (mWatchDogThread.mIsReStarting == false) {
				// Checks are skipped while the watchdog reports a restart, so modules being
				// relaunched are not counted as failed.
				if (checkThread() < 0) {
					// プロセスを停止
					this.setStatus(888002);
				}
			}
		}

		shutdown();
		this.setStatus(888003);
	}



	//---------------------------------------------------------------------------
	// setup
	//---------------------------------------------------------------------------
	/**
	 * 送信データ収集モジュールを起動する
	 *
	 */
	public void launchCollector()
	{
		mCollector = new Collector(this);
		mThreadCollector = new Thread(mCollector);
		mThreadCollector.start();
	}
	
	/**
	 * 送達確認モジュールを起動する
	 *
	 */
	public void launchCarer()
	{
		mCarer = new Carer(this);
		mThreadCarer = new Thread(mCarer);
		mThreadCarer.start();
	}
	
	/**
	 * スレッドの状態をチェックする
	 * 
	 * @return	0:正常 -1:異常
	 */
	int checkThread()
	{
		// A module at 888003 counts as failed; any exception while checking is logged and also
		// counted as failure.
		Enumeration<String> keys = null;

		try {
			if ("on".equals(YConf.get("agent.use.mms"))) {
				if (mCollector.getStatus() == 888003) return -1;
				if (mCarer.getStatus() == 888003) return -1;
				// The old gateway receiver is checked only when mms.immigration is "use".
				if ("use".equals(YConf.get("mms.immigration"))) {
					if (mReceiverOldGW.getStatus() == 888003) return -1;
				}
			}
			// Receivers and senders are checked whatever the agent switches say; an empty table
			// passes.
			keys = mHtReceivers.keys();
			while (keys.hasMoreElements()) {
				if (mHtReceivers.get(keys.nextElement()).getStatus() == 888003) return -1;
			}
			keys = mHtSenders.keys();
			while (keys.hasMoreElements()) {
				if (mHtSenders.get(keys.nextElement()).getStatus() == 888003) return -1;
			}
			if ("on".equals(YConf.get("agent.use.mmsmo"))) {
				if (mListener.getStatus() == 888003) return -1;
				keys = mHtReducer.keys();
				while (keys.hasMoreElements()) {
					if (mHtReducer.get(keys.nextElement()).getStatus() == 888003) return -1;
				}
			}
		} catch (Exception e) {
			mLogger.error(e.getMessage());
			return -1;
		}

		return 0;
	}

	// *************************************************************************
	// shutdown
	// *************************************************************************
	/**
	 * シャットダウンする
	 *
	 */
	public void shutdown()
	{
		// Setting 888002 here first also ends start's loop if it is still running.
		this.setStatus(888002);
		mLogger.info("starting shutdown.......");
		Enumeration<String> keys = null;

		// Modules are only asked to stop through their status; null ones were never launched and
		// are skipped.
		if (mCollector != null) mCollector.setStatus(888002);
		if (mCarer != null) mCarer.setStatus(888002);
		if (mReceiverOldGW != null) mReceiverOldGW.setStatus(888002);
		
		keys = mHtReceivers.keys();
		while (keys.hasMoreElements()) {
			mHtReceivers.get(keys.nextElement()).setStatus(888002);
		}
		keys = mHtSenders.keys();
		while (keys.hasMoreElements()) {
			mHtSenders.get(keys.nextElement()).setStatus(888002);
		}
		
		if (mListener != null)  mListener.setStatus(888002);
		keys = mHtReducer.keys();
		while (keys.hasMoreElements()) {
			mHtReducer.get(keys.nextElement()).setStatus(888002);
		}

		if (mWatchDogThread != null) mWatchDogThread.setStatus(888002);

		// The fixed 10-second wait gives modules time to see 888002; nothing here confirms they
		// have stopped.
		Util.sleep(1000 * 10);
		mLogger.info("mms service is stop.");
	}
	
	public static void main(String[] args)
	{
		try {
			// Arguments are parsed once per key; the usage line shows the expected -name:value
			// form.
			String config_file = Util.parseArguments(args).get("config");
			String process_id = Util.parseArguments(args).get("process_id");
			
			if (config_file == null || process_id == null) {
				Util.llog("Usage : java " + MMSMain.class.getName() + " -config:config_file -process_id:pname");
				return;
			}

			// 設定ファイル読み込み
			YConf.setFile(config_file);

			// Configuration must load before new MMSMain, since start reads every setting through
			// YConf.
			if (YConf.reload() == false) {
				Util.llog("can't load configuration.");
				return;
			}

			//loggerを準備
			LogPool.setConfigFile(config_file);
			
			// LogPool is pointed at the config file first because the logger fields are fetched
			// while this object is built.
			MMSMain main = new MMSMain(process_id, config_file);
			// The hook is registered before the service thread starts, so a stop during startup
			// still reaches it.
			Runtime.getRuntime().addShutdownHook(new ShutdownHooker(main, 20));
			(new Thread(main)).start();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
}
