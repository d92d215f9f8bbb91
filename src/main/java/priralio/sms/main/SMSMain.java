/*
 * Boots and supervises the SMS agent. main reads -config and -process_id, loads the configuration
 * and log setup, registers a shutdown hook and runs an SMSMain on its own thread. That thread's
 * start brings components up in a fixed order: queries, code mapper, duplicate checker, result
 * descriptor, reconnection manager and schema converter; then the collector, senders and carer if
 * SMS sending is on; then receivers and a watchdog. The public fields are the state shared with
 * modules that are handed this instance. start then polls component status every 3 s, and shutdown
 * flags every component to stop.
 */
package priralio.sms.main;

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
import priralio.sms.common.Def;
import priralio.sms.module.Carer;
import priralio.sms.module.Collector;
import priralio.sms.module.Flint;
import priralio.sms.module.Receiver;
import priralio.sms.module.Reloader;
import priralio.sms.module.Sender;
import priralio.sms.module.WatchDogThread;

import yoyozo.config.YConf;
import yoyozo.log.Logx;
import yoyozo.queue.FileQueue;
import yoyozo.queue.Queuex;
import yoyozo.sql.error.DBErrorCodeMap;
import yoyozo.template.ShutdownHooker;
import yoyozo.template.Statex;
import yoyozo.util.Util;

/**
 * <pre>
 * 1. 설명 : sms program main
 * </pre>
 */
public class SMSMain extends Statex implements Runnable {

    public Flint mFlint = null;                     // for initial    
    public String mHomeDir = null;
    public Reloader mReloader = null;

    public boolean mTableCondition = false;
    public boolean mLogHidePhoneNumber = false;

    /**
     * mLogger is used for service events and errors; mLogMsg is used for per-message trace lines
     * such as the moves and expiries Carer writes.
     */
    public final Logx mLogger = LogPool.getLogger(Def.getLoggerName());

    public final Logx mLogMsg = LogPool.getLogger(Def.getLoggerMsg());

    public Hashtable<String, String> mHtQuerys = new Hashtable<String, String>();

    /**
     * Keyed by name; checkThread and shutdown walk every entry of both tables, so any component
     * stored here is both monitored and stopped.
     */
    public Hashtable<String, Sender> mHtSenders = new Hashtable<String, Sender>();
    public Hashtable<String, Receiver> mHtReceivers = new Hashtable<String, Receiver>();
    public Hashtable<String, FileQueue> mHtReportQue = new Hashtable<String, FileQueue>();

    public Queuex<HashMap<String, String>> mSendQue = new Queuex<HashMap<String, String>>(1000);
    /**
     * Carer converts its timeout result code through this mapper on every expiry, so it has to be
     * set before the carer thread runs; start calls launchCodeMapper well before launchCarer.
     */
    public CodeMapper mCodeMapper = null;

    public Collector mCollector = null;
    public Carer mCarer = null;

    public String mAppInfo = "";

    /**
     * Carer copies this reference in its constructor and calls pruner on it every cycle, so it
     * must be non-null by the time launchCarer runs.
     */
    public DupChecker mDupChecker = null;

    public String mConfigFile = null;

    public ResultDescriptor mResultDescriptor = null;
    public ReconnectionManager mReconnectionManager = null;
    public SchemaConverter mSchemaConverter = null;

    public WatchDogThread mWatchDogThread = null;

    /**
     * Only handles; shutdown stops the components through their status, not by interrupting or
     * joining these threads.
     */
    public Thread mThreadCollector = null;
    public Thread mThreadCarer = null;

    /**
     * Constructor
     * 
     * @param process_id
     *            : agent id
     * @param config_file
     *            : configuration file
     */
    public SMSMain(String process_id, String config_file) {
        setName(process_id);
        this.mConfigFile = config_file;
    }

    /**
     * <pre>
	 * 1. 설명 : start for run Runnable interface
	 * </pre>
     */
    @Override
    public void run() {
        // Runs start on the caller's thread, which stays inside the polling loop until shutdown
        // finishes.
        start(mConfigFile);
    }

    public void start(String config_file) {

    	// The supervision loop below keeps running only while the status stays 888000; any other
    	// value set later ends it.
    	setStatus(888000);
        mLogger.info("SMS Service=[{}] starts.", getName());

        // get HomeDir from path
        mHomeDir = new File(config_file).getAbsoluteFile().getParent();
        // Example: config C:\agent\conf\sms.conf has parent C:\agent\conf, which this regex (it
        // matches a single backslash) turns into C:/agent/conf, and the check below trims the last
        // folder to give C:/agent. A config outside a folder ending in conf keeps its own folder
        // as home.
        mHomeDir = mHomeDir.replaceAll("\\\\", "/");
        if (mHomeDir.endsWith("conf")) {
            mHomeDir = mHomeDir.substring(0, mHomeDir.lastIndexOf("/"));
        }

        mFlint = new Flint(this);
        mReloader = new Reloader(this);

        // Only the exact value on enables masking; a missing key, or On, leaves it off.
        mLogHidePhoneNumber = "on".equals(YConf.get("log.hide.phonenumber"));

        /*
         * application version
         */
        mAppInfo = AppVersion.version(DBErrorCodeMap.getVendorName(YConf.get("db.driver")));
        mLogger.info("application info is [{}]", mAppInfo);

        /*
         * reload queries
         */
        if (!mReloader.reloadQuery()) {
            // These early failures happen before any thread exists, so start just returns and
            // leaves the status at 888000.
            return;
        }

        /*
         * CodeMapper
         */
        if (mFlint.launchCodeMapper() < 0) {
            return;
        }

        /*
         * DupChecker
         */
        if (mFlint.launchDupChecker() < 0) {
            return;
        }

        /*
         * ResultDescriptor
         */
        mFlint.launchResultDescriptor();

        /*
         * ReconnectionManager
         */
        mFlint.launchReconnectionManager();

        /*
         * SchemaConverter
         */
        mFlint.launchSchemaConverter();

        // The collector thread is started before the senders and the carer after them. Without
        // "on", none of the three is created. A failed launch stops what was started, as a stop
        // does.
        if ("on".equals(YConf.get("agent.use.sms"))) {
            launchCollector();

            /*
             * start for sending module
             */
            if (mFlint.launchSender() < 0) {
                shutdown();
                setStatus(888003);
                return;
            }

            launchCarer();
        }

        // Receivers are launched whatever agent.use.sms says. A failure here also stops the
        // collector, senders and carer started above.
        if (mFlint.launchReceiver() < 0) {
            shutdown();
            setStatus(888003);
            return;
        }

        /*
         * WatchDogThread
         */
        mWatchDogThread = new WatchDogThread(this);
        // No handle to this thread is kept; shutdown reaches the watchdog only through its status.
        new Thread(mWatchDogThread).start();

        // Every 3 s, unless the watchdog reports a restart in progress, one component at 888003
        // ends the loop by setting 888002. A shutdown or any other setStatus call from elsewhere
        // ends it too.
        while (getStatus() == 888000) {
            Util.sleep(3000);

            if (!mWatchDogThread.mIsReStarting) {
                if (checkThread() < 0) {
                    setStatus(888002);                        
                }
            }
        }

        // Reached once the loop exits. shutdown sets 888002 first, so 888003 is the last status
        // this thread writes.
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
     * Returns -1 as soon as the collector, the carer, any receiver or any sender reports 888003,
     * or if walking the tables throws, and 0 otherwise. A null collector or carer, as when SMS
     * sending is off, is skipped.
     */
    int checkThread() {

        Enumeration<String> keys = null;

        try {
            if (mCollector != null) {
                if (mCollector.getStatus() == 888003) {
                    return -1;
                }
            }

            if (mCarer != null) {
                if (mCarer.getStatus() == 888003) {
                    return -1;
                }
            }

            keys = mHtReceivers.keys();

            while (keys.hasMoreElements()) {
                Receiver receiver = mHtReceivers.get(keys.nextElement());

                if (receiver.getStatus() == 888003) {
                    return -1;
                }
            }

            keys = mHtSenders.keys();

            while (keys.hasMoreElements()) {
                Sender sender = mHtSenders.get(keys.nextElement());

                if (sender.getStatus() == 888003) {
                    return -1;
                }
            }

            return 0;
        }
        catch (Exception e) {
            mLogger.error(e.getMessage());
            return -1;
        }
    }

    public void shutdown() {

    	// Setting its own status first also makes the polling loop in start exit when shutdown is
    	// called from another thread.
    	setStatus(888002);

        mLogger.info("starting shutdown.......");

        Enumeration<String> keys = null;

        if (mCollector != null) {
            mCollector.setStatus(888002);
        }

        if (mCarer != null) {
            mCarer.setStatus(888002);
        }

        keys = mHtReceivers.keys();

        while (keys.hasMoreElements()) {
            Receiver r = mHtReceivers.get(keys.nextElement());
            r.setStatus(888002);
        }

        keys = mHtSenders.keys();

        while (keys.hasMoreElements()) {
            Sender s = mHtSenders.get(keys.nextElement());
            s.setStatus(888002);
        }

        if (mWatchDogThread != null) {
            mWatchDogThread.setStatus(888002);
        }

        // Components are only flagged, not joined; this fixed 10 s pause is the whole wait before
        // the stop is logged.
        Util.sleep(10000);

        mLogger.info("sms service is stop.");
    }

    /**
     * Main Method
     * 
     * @param args
     */

    public static void main(String[] args) {

        try {

            // Arguments follow the usage line, e.g. -config:conf/sms.conf -process_id:sms1. If
            // either one is missing, main prints the usage and returns without starting.
            String config_file = Util.parseArguments(args).get("config");
            String process_id = Util.parseArguments(args).get("process_id");

            if (config_file == null || process_id == null) {
                Util.llog("Usage : java " + SMSMain.class.getName() + " -config:config_file -process_id:pname");
                
                return;
            }

            YConf.setFile(config_file);

            if (!YConf.reload()) {
                Util.llog("can't load configuration.");
                
                return;                
            }            

            // LogPool gets the file before SMSMain is constructed, because the field initializers
            // of SMSMain already fetch their loggers from LogPool.
            LogPool.setConfigFile(config_file);
            SMSMain M = new SMSMain(process_id, config_file);

            Runtime.getRuntime().addShutdownHook(new ShutdownHooker(M, 20));

            // main returns right after this; the agent keeps running on the new thread.
            new Thread(M).start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
