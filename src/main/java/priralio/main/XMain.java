package priralio.main;

import java.io.File;

import priralio.common.LogPool;
import priralio.mms.main.MMSMain;
import priralio.monitor.WatchDog;
import priralio.phoneinfo.main.PIMain;
import priralio.sms.common.Def;
import priralio.sms.main.SMSMain;

import yoyozo.config.YConf;
import yoyozo.log.Logx;
import yoyozo.template.ShutdownHooker;
import yoyozo.template.Statex;
import yoyozo.util.Util;

/**
 * <pre>
 * 1. 설명 : runs the agents that agent.conf switches on (SMS, MMS, phone info) in one process.
 *           With agent.use.watchdog = on, monitor.WatchDog decides through the watchdog table
 *           when this node (watchdog.flag M or S) runs them; otherwise they start at once.
 * </pre>
 */
public class XMain extends Statex implements Runnable {

    public final Logx mLogger = LogPool.getLogger(Def.getLoggerName());
    public String mHomeDir = null;
    public String mConfigFile = null;

    public WatchDog mWatchDog = null;
    public SMSMain mSMSMain = null;
    public MMSMain mMMSMain = null;
    public PIMain mPIMain = null;

    public XMain(String process_id, String config_file) {
        setName(process_id);
        mConfigFile = config_file;

        // The home dir is the config file's parent, less a trailing conf folder.
        mHomeDir = new File(config_file).getAbsoluteFile().getParent().replaceAll("\\\\", "/");
        if (mHomeDir.endsWith("conf")) {
            mHomeDir = mHomeDir.substring(0, mHomeDir.lastIndexOf("/"));
        }
        setStatus(888000);
    }

    @Override
    public void run() {
        mLogger.info("XMain=[{}] starts.", getName());

        if ("on".equals(YConf.get("agent.use.watchdog"))) {
            mWatchDog = new WatchDog(this);
            new Thread(mWatchDog).start();
        } else {
            startThread();
        }

        while (getStatus() == 888000) {
            Util.sleep(1000);
        }

        if (mWatchDog != null) {
            mWatchDog.setStatus(888002);
        }
        stopThread();
        mLogger.info("XMain=[{}] is stop.", getName());
        setStatus(888003);
    }

    /**
     * Starts each agent switched on in the configuration, each as its own main starts itself. An
     * agent still running is left as it is.
     */
    public synchronized void startThread() {
        if (isRunningThread()) {
            return;
        }
        if ("on".equals(YConf.get("agent.use.sms")) || "on".equals(YConf.get("agent.use.smsmo"))) {
            mSMSMain = new SMSMain(getName() + "-sms", mConfigFile);
            new Thread(mSMSMain).start();
        }
        if ("on".equals(YConf.get("agent.use.mms")) || "on".equals(YConf.get("agent.use.mmsmo"))) {
            mMMSMain = new MMSMain(getName() + "-mms", mConfigFile);
            new Thread(mMMSMain).start();
        }
        if ("on".equals(YConf.get("agent.use.pi"))) {
            mPIMain = new PIMain(getName() + "-pi", mConfigFile);
            new Thread(mPIMain).start();
        }
        mLogger.info("agents are started.");
    }

    /**
     * Asks every running agent to stop and waits until each has stopped.
     */
    public synchronized void stopThread() {
        Statex[] agents = { mSMSMain, mMMSMain, mPIMain };
        for (Statex agent : agents) {
            if (agent != null && agent.getStatus() != 888003) {
                agent.setStatus(888002);
            }
        }
        for (Statex agent : agents) {
            for (int i = 0; agent != null && agent.getStatus() != 888003 && i < 300; i++) {
                Util.sleep(100);
            }
        }
        mSMSMain = null;
        mMMSMain = null;
        mPIMain = null;
        mLogger.info("agents are stopped.");
    }

    public synchronized void restartThread() {
        stopThread();
        startThread();
    }

    public boolean isRunningThread() {
        Statex[] agents = { mSMSMain, mMMSMain, mPIMain };
        for (Statex agent : agents) {
            if (agent != null && agent.getStatus() != 888003) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the process: the run loop stops the watchdog and the agents.
     */
    public void shutdown() {
        mLogger.info("XMain=[{}] shuts down.", getName());
        setStatus(888002);
    }

    public static void main(String[] args) {
        String config_file = Util.parseArguments(args).get("config");
        String process_id = Util.parseArguments(args).get("process_id");

        if (config_file == null || process_id == null) {
            Util.llog("Usage : java " + XMain.class.getName() + " -config:config_file -process_id:pname");
            return;
        }

        YConf.setFile(config_file);
        if (!YConf.reload()) {
            Util.llog("can't load configuration.");
            return;
        }
        LogPool.setConfigFile(config_file);

        XMain main = new XMain(process_id, config_file);
        Runtime.getRuntime().addShutdownHook(new ShutdownHooker(main, 60));
        new Thread(main).start();
    }
}
