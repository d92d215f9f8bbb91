/*
 * Builds the objects the MMS agent shares and starts its worker threads. The lookup objects (code
 * mapper, result descriptor, schema converter, reconnection manager, duplicate checker) are stored
 * in fields of M. The threads (one sender and one receiver per configured account, an optional
 * old-gateway receiver, one queue reducer and the MO listener) are started at once. Config files
 * are read under M.mHomeDir/conf/mms, with the schema-specific ones in a subfolder named by
 * schema.type. Each launch method returns 0 or more on success and a negative value on failure.
 * Receiver threads read M.mCodeMapper, M.mSchemaConverter, M.mReconnectionManager and
 * M.mResultDescriptor, so those must be launched before launchReceiver.
 */
package priralio.mms.module;

import java.io.File;
import java.util.ArrayList;

import priralio.common.AgentEncrypt;
import priralio.common.CodeMapper;
import priralio.common.DupChecker;
import priralio.common.ReconnectionManager;
import priralio.common.ResultDescriptor;
import priralio.common.SchemaConverter;
import priralio.common.SessionBean;
import priralio.mms.main.MMSMain;
import priralio.mmsmo.module.Listener;
import priralio.mmsmo.module.QueReducer;

import yoyozo.config.YConf;
import yoyozo.util.Util;

/************************************************************
 * Common 클래스들을 구동시키는 클래스
 ************************************************************/
public class Flint {
    /**
     * The main object that every launch method fills in: shared lookups and thread objects go into
     * its fields and maps, where the other modules read them.
     */
    MMSMain M = null;
    /**
     * mConfPath and mSchemaType stay null until setPath runs. That happens on the first
     * launchCodeMapper or launchSchemaConverter call, and setPath always sets both.
     */
    String mConfPath = null;
    String mSchemaType = null;

    AgentEncrypt mAgentEncrypt = null;

    public Thread[] mThreadSender;
    public Thread[] mThreadReceiver;
    public Thread mThreadOldGW;
    public Thread[] mThreadReducer;
    public Thread mThreadListener;

    public Flint(MMSMain main) {
        M = main;
        mAgentEncrypt = new AgentEncrypt();
    }

    private void setPath() {
        // With schema.type "x", mConfPath is <home>/conf/mms/x; without it, <home>/conf/mms.
        mConfPath = YConf.get("schema.type") != null ? M.mHomeDir + "/conf/mms/" + YConf.get("schema.type") : M.mHomeDir + "/conf/mms";
        // The folder suffix with its separator: "/x" for schema.type "x" on a '/' system, and ""
        // when schema.type is unset. launchSchemaConverter appends it to conf/mms.
        mSchemaType = YConf.get("schema.type") != null ? File.separator + YConf.get("schema.type") : "";
    }

    public int launchCodeMapper() {
        if (mConfPath == null) {
            setPath();
        }

        // The mapper gets the folder, not a file: the schema-specific folder when schema.type is
        // set.
        M.mCodeMapper = new CodeMapper(mConfPath);
        return 0;
    }

    public int launchResultDescriptor() {
        // result.xml always comes from conf/mms itself, whatever schema.type is set to.
        String xml_file = M.mHomeDir + File.separator + "conf" + File.separator + "mms" + File.separator + "result.xml";

        M.mResultDescriptor = new ResultDescriptor();
        int n_res = M.mResultDescriptor.load(xml_file);
        if (n_res < 0) {
            M.mLogger.warn("can't load result description. err=[{}]", M.mResultDescriptor.getErrMsg());
        } else {
            M.mLogger.info("load mms result description file");
        }
        return n_res;
    }

    public int launchSchemaConverter() {
        if (mSchemaType == null) {
            setPath();
        }
        // With schema.type "x" this reads <home>/conf/mms/x/convert.xml; without it,
        // <home>/conf/mms/convert.xml.
        String xml_file = M.mHomeDir + File.separator + "conf" + File.separator + "mms" + mSchemaType + File.separator + "convert.xml";

        M.mSchemaConverter = new SchemaConverter();
        int n_res = M.mSchemaConverter.load(xml_file, "mms");
        if (n_res < 0) {
            M.mLogger.warn("can't load mms schema convert file " + xml_file);
        } else {
            M.mLogger.info("load mms schema convert file " + xml_file);
        }
        return n_res;
    }

    public int launchReconnectionManager() {
        // Like result.xml, this file is read from conf/mms whatever schema.type is.
        String xml_file = M.mHomeDir + File.separator + "conf" + File.separator + "mms" + File.separator + "reconnect-time-mms.xml";
        M.mReconnectionManager = new ReconnectionManager();

        int n_res = M.mReconnectionManager.load(xml_file, "mms");
        if (n_res < 0) {
            M.mLogger.warn("can't load reconnection manager file");
        } else {
            M.mLogger.info("load mms reconnection manager file");
        }
        return n_res;
    }

    public int launchDupChecker() {
        int seconds = YConf.getInt("mms.dup.check.seconds");
        // Only negative values are rejected. Zero passes and gives a DupChecker that keeps no key,
        // as CommonTest shows with new DupChecker(0).
        if (seconds < 0) {
            M.mLogger.error("mms.dup.check.seconds in config is invalid.");
            return -1;
        }

        M.mDupChecker = new DupChecker(seconds);
        return 0;
    }

    /**
     * The accounts of mms.gw.*, one SessionBean each, with the passwords decrypted when
     * agent.use.encryption is on. Null when the id and pwd counts differ, or when there are fewer
     * ips or ports than ids.
     */
    ArrayList<SessionBean> getSessions() {
        ArrayList<String> list_ip = YConf.getArrayList("mms.gw.ip");
        ArrayList<String> list_port = YConf.getArrayList("mms.gw.port");
        ArrayList<String> list_id = YConf.getArrayList("mms.gw.id");
        ArrayList<String> list_pwd = YConf.getArrayList("mms.gw.pwd");

        // The lists are matched by index. Example: ids [a, b], pwds [p, q], ips [i1, i2, i3],
        // ports [10, 20] gives two sessions, a@i1:10 and b@i2:20, and the third ip is ignored. Ids
        // [a, b] with a single pwd returns null.
        if (list_id.size() != list_pwd.size() || list_ip.size() < list_id.size() || list_port.size() < list_id.size()) {
            M.mLogger.error("number of gw.user is different with gw.pwd, gw.ip or gw.port");
            return null;
        }

        ArrayList<SessionBean> sessions = new ArrayList<SessionBean>();
        for (int i = 0; i < list_id.size(); i++) {
            SessionBean session = new SessionBean();
            session.setIp(list_ip.get(i));
            session.setPort(Util.atoi(list_port.get(i)));
            session.setId(list_id.get(i));
            session.setPwd(decrypt(list_pwd.get(i)));
            sessions.add(session);
        }
        return sessions;
    }

    String decrypt(String pwd) {
        // Only the exact value "on" decrypts; any other value, or no value, leaves the password as
        // configured.
        return "on".equals(YConf.get("agent.use.encryption")) ? mAgentEncrypt.getDecryptedString(pwd) : pwd;
    }

    public int launchSender() {
        ArrayList<SessionBean> sessions = getSessions();
        if (sessions == null) {
            return -1;
        }

        // One thread per account, each named by its account id. The Sender is also registered in
        // M.mHtSenders under that id, so other modules can find it. On a null session list, -1 is
        // returned and nothing is started.
        mThreadSender = new Thread[sessions.size()];
        for (int i = 0; i < sessions.size(); i++) {
            Sender snd = new Sender(M, sessions.get(i), "MMSSender-" + sessions.get(i).getId());
            M.mHtSenders.put(sessions.get(i).getId(), snd);

            mThreadSender[i] = new Thread(snd, sessions.get(i).getId());
            mThreadSender[i].start();
        }
        return 0;
    }

    public int launchReceiver() {
        ArrayList<SessionBean> sessions = getSessions();
        if (sessions == null) {
            return -1;
        }

        mThreadReceiver = new Thread[sessions.size()];
        // Mirrors launchSender: each Receiver goes into M.mHtReceivers under its account id and
        // runs on a thread named by that id.
        for (int i = 0; i < sessions.size(); i++) {
            Receiver recv = new Receiver(M, sessions.get(i));
            M.mHtReceivers.put(sessions.get(i).getId(), recv);

            mThreadReceiver[i] = new Thread(recv, sessions.get(i).getId());
            mThreadReceiver[i].start();
        }
        return 0;
    }

    /**
     * The old gateway's receiver, only while mms.immigration is "use".
     */
    public int launchOldGW() {
        // Any value other than "use", including an unset key, skips the old gateway and still
        // reports success.
        if (!"use".equals(YConf.get("mms.immigration"))) {
            return 0;
        }

        SessionBean session = new SessionBean();
        session.setIp(YConf.get("mms.oldgw.ip"));
        session.setPort(YConf.getInt("mms.oldgw.port"));
        session.setId(YConf.get("mms.oldgw.id"));
        // The old gateway's password follows the same agent.use.encryption rule as the mms.gw.*
        // accounts.
        session.setPwd(decrypt(YConf.get("mms.oldgw.pwd")));

        M.mReceiverOldGW = new ReceiverForOldGW(M, session);
        mThreadOldGW = new Thread(M.mReceiverOldGW);
        mThreadOldGW.start();
        return 0;
    }

    public int launchQueReducer() {
        QueReducer reducer = new QueReducer(M);
        M.mHtReducer.put(reducer.getName(), reducer);

        // A single reducer in a one-element array. It is registered under its own name,
        // "MMSQueReducer" as set in its constructor.
        mThreadReducer = new Thread[] { new Thread(reducer, reducer.getName()) };
        mThreadReducer[0].start();
        return 0;
    }

    public int launchListener() {
        // The Listener pushes accepted sockets into M.mMoQueue, which the reducer started by
        // launchQueReducer pops.
        M.mListener = new Listener(M);
        mThreadListener = new Thread(M.mListener);
        mThreadListener.start();
        return 0;
    }
}
