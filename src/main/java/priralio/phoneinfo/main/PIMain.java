/*
 * Starts the phone-info service and supervises its worker threads. main reads -config and
 * -process_id, loads the configuration, registers a shutdown hook and runs a PIMain on a new
 * thread. start sets up the shared helpers through Flint and Reloader in a fixed order, returning
 * early if the query reload or the dup checker setup fails. When agent.use.pi is "on", it starts
 * the collector, one SRClient per gateway account and the carer, which share mSendQue,
 * mHtSRClients and the helpers through this object. A watchdog is then started, and the thread
 * polls every 3 seconds until the status leaves 888000, then stops everything.
 */
package priralio.phoneinfo.main;

import java.io.File;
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
import priralio.phoneinfo.common.Def;
import priralio.phoneinfo.module.Carer;
import priralio.phoneinfo.module.Collector;
import priralio.phoneinfo.module.Flint;
import priralio.phoneinfo.module.Reloader;
import priralio.phoneinfo.module.SRClient;
import priralio.phoneinfo.module.WatchDogThread;

import yoyozo.config.YConf;
import yoyozo.log.Logx;
import yoyozo.queue.Queuex;
import yoyozo.sql.error.DBErrorCodeMap;
import yoyozo.template.ShutdownHooker;
import yoyozo.template.Statex;
import yoyozo.util.Util;

public class PIMain extends Statex implements Runnable {
	public Flint mFlint = null;
	public String mHomeDir = null;
	public Reloader mReloader = null;
	public Hashtable<String, String> mHtQuerys = new Hashtable<String, String>();
	/**
	 * Keyed by gateway id and filled by Flint.launchSRClient; checkThread, shutdown and
	 * Collector.isReadyToCollectDataToSend all walk it.
	 */
	public Hashtable<String, SRClient> mHtSRClients = new Hashtable<String, SRClient>();
	public Carer mCarer = null;
	public Queuex<HashMap<String, String>> mSendQue = new Queuex<HashMap<String, String>>(1000);
	public Logx mLogger = LogPool.getLogger(Def.getLoggerName());
	public Logx mLogMsg = LogPool.getLogger(Def.getLoggerMsg());
	public Collector mCollector = null;
	public DupChecker mDupChecker = null;
	public CodeMapper mCodeMapper = null;
	public String mAppInfo = "";
	public String mConfigFile = null;
	public ResultDescriptor mResultDescriptor = null;
	public RetryMgr mRetryMgr = new RetryMgr();
	public ReconnectionManager mReconnectionManager = null;
	public SchemaConverter mSchemaConverter = null;
	/**
	 * Set in start; only the exact lowercase value "on" turns it on.
	 */
	public boolean mLogHidePhoneNumber = false;
	public WatchDogThread mWatchDogThread = null;
	public Thread mThreadCollector = null;
	public Thread mThreadCarer = null;

	/**
	 * A null logger from LogPool ends the whole process with exit code 0, before the config file
	 * is even stored.
	 */
	public PIMain(String process_id, String config_file) {
		setName(process_id);
		if (mLogger == null) {
			System.exit(0);
			return;
		}
		mConfigFile = config_file;
	}

	@Override
	public void run() {
		// The whole lifecycle, including the blocking poll loop, runs on the thread that main
		// starts.
		start(mConfigFile);
	}

	public void start(String config_file) {
		// The poll loop at the end of start runs only while the status stays 888000; a failed
		// checkThread or shutdown changes it.
		setStatus(888000);
		mLogger.info("Phone Info Service=[{}] starts.", getName());

		// The home dir is the config file's parent, with a trailing conf folder dropped:
		// /app/conf/pi.conf gives /app. Backslashes become slashes first so lastIndexOf("/") also
		// works on Windows paths. A relative config_file is taken from the working directory.
		mHomeDir = new File(config_file).getAbsoluteFile().getParent();
		mHomeDir = mHomeDir.replaceAll("\\\\", "/");
		if (mHomeDir.endsWith("conf"))
			mHomeDir = mHomeDir.substring(0, mHomeDir.lastIndexOf("/"));

		this.mFlint = new Flint(this);
		this.mReloader = new Reloader(this);

		// A missing or differently cased value leaves phone numbers shown.
		mLogHidePhoneNumber = "on".equals(YConf.get("log.hide.phonenumber"));

		// 1. application information
		mAppInfo = AppVersion.version(DBErrorCodeMap.getVendorName(YConf.get("db.driver")));
		mLogger.info("application info is [{}]", mAppInfo);

		boolean b_res = false;

		// 2. reload queries and cache them in memory
		b_res = mReloader.reloadQuery();
		// A failed reload returns before any worker thread or the watchdog starts.
		if (!b_res) {
			return;
		}

		// 3. initialize code mapper module.
		int n_res = mFlint.launchCodeMapper();
		if (n_res < 0) {
			return;
		}

		// 4. initialize duplicate checker
		n_res = mFlint.launchDupChecker();
		if (n_res < 0) {
			return;
		}

		// 5. load result.xml file.
		mFlint.launchResultDescriptor();

		// 6. load reconnection manager.
		mFlint.launchReconnectionManager();

		// 7. load schema converter.
		mFlint.launchSchemaConverter();

		// 8. start send/receiver thread
		if ("on".equals(YConf.get("agent.use.pi"))) {
			// The collector starts before the gateway clients exist, so until launchSRClient fills
			// mHtSRClients it sees no busy sender.
			launchCollector();

			// A failed launch stops the collector again, as a stop does.
			n_res = this.mFlint.launchSRClient();
			if (n_res < 0) {
				shutdown();
				setStatus(888003);
				return;
			}
		
		
			// The carer starts only after every gateway client thread has been launched.
			launchCarer();
		}

		// The watchdog starts whether or not agent.use.pi is on.
		this.mWatchDogThread = new WatchDogThread(this);
		new Thread(this.mWatchDogThread).start();

		// The check runs every 3000 ms and is skipped while the watchdog reports a restart; a
		// negative result sets 888002, which ends the loop on its next test.
		while (getStatus() == 888000) {
			Util.sleep(3000);
			if(this.mWatchDogThread.mIsReStarting) continue;
			n_res = checkThread();
			if (n_res < 0) {
				setStatus(888002);
			}
		}

		shutdown();
		setStatus(888003);
	}

	public void launchCollector() {
		mCollector = new Collector(this);
		mThreadCollector = new Thread(mCollector);
		mThreadCollector.start();
	}

	public void launchCarer() {
		mCarer = new Carer(this);
		mThreadCarer = new Thread(mCarer);
		mThreadCarer.start();
	}

	/**
	 * Returns -1 when the collector or any gateway client has status 888003, or when the scan
	 * throws; otherwise 0.
	 */
	int checkThread() {
		Enumeration<String> keys = null;

		try {
			if (mCollector != null) {
				if (mCollector.getStatus() == 888003) {
					return -1;
				}
			}

			// If a client disappears between keys() and get(), get returns null and the resulting
			// exception is caught, giving -1.
			keys = mHtSRClients.keys();
			while (keys.hasMoreElements()) {
				if (mHtSRClients.get(keys.nextElement()).getStatus() == 888003) {
					return -1;
				}
			}

			return 0;
		} catch (Exception e) {
			mLogger.error(e.getMessage());
		}

		return -1;
	}

	/**
	 * Sets 888002 on itself, the collector, the carer, each gateway client and the watchdog, then
	 * waits; the threads are not joined.
	 */
	public void shutdown() {
		setStatus(888002);
		mLogger.info("starting shutdown.......");

		Enumeration<String> keys = null;
		if (this.mCollector != null) {
			this.mCollector.setStatus(888002);
		}

		if (this.mCarer != null) {
			this.mCarer.setStatus(888002);
		}

		keys = this.mHtSRClients.keys();
		while (keys.hasMoreElements()) {
			this.mHtSRClients.get(keys.nextElement()).setStatus(888002);
		}
		if (this.mWatchDogThread != null) {
			this.mWatchDogThread.setStatus(888002);
		}
		// A fixed 10000 ms wait gives the workers time to see the new status before the stop
		// message is logged.
		Util.sleep(10000);

		mLogger.info("pi service is stop.");
	}

	/**
	 * Configuration and the log pool must be set up before the constructor runs, because the
	 * logger fields are read from LogPool while the object is built.
	 */
	public static void main(String[] args) {
		try {
			String config_file = Util.parseArguments(args).get("config");
			String process_id = Util.parseArguments(args).get("process_id");

			if ((config_file == null) || (process_id == null)) {
				Util.llog("Usage : java " + PIMain.class.getName() + " -config:config_file -process_id:pname");
				return;
			}

			YConf.setFile(config_file);
			if (!YConf.reload()) {
				Util.llog("can't load configuration.");
				return;
			}

			LogPool.setConfigFile(config_file);

			PIMain main = new PIMain(process_id, config_file);

			// The hook is registered before the service thread starts, so an early JVM exit still
			// reaches it.
			Runtime.getRuntime().addShutdownHook(new ShutdownHooker(main, 20));

			new Thread(main).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
