/*
 * Builds the shared SMS helpers from files under the home directory's conf/sms folder and stores
 * each one on the SMSMain object. It then starts one sender thread and one receiver thread per
 * configured gateway account. The config paths are worked out lazily by setPath on first use, and
 * the optional schema.type adds a subfolder. Each launch method returns a negative number on
 * failure; a loader failure only logs a warning and still leaves the new object assigned on
 * SMSMain. The sender and receiver launches read the same four parallel config lists, so position
 * i of ip, port, id and password describes one account.
 */
package priralio.sms.module;

import java.io.File;
import java.util.ArrayList;

import priralio.common.AgentEncrypt;
import priralio.common.CodeMapper;
import priralio.common.DupChecker;
import priralio.common.ReconnectionManager;
import priralio.common.ResultDescriptor;
import priralio.common.SchemaConverter;
import priralio.common.SessionBean;
import priralio.sms.main.SMSMain;

import yoyozo.config.YConf;
import yoyozo.util.Util;

/************************************************************
 * Common 클래스들을 구동시키는 클래스
 ************************************************************/
public class Flint {
    SMSMain M = null;
    String mConfPath = null;
    String mSchemaType = null;

    /**
     * Used by both thread launchers to decrypt gateway passwords when encryption is on.
     */
    AgentEncrypt mAgentEncrypt = null;

    /**
     * One entry per configured gateway id; stays null until launchSender passes its count check.
     */
    public Thread[] mThreadSender;
    public Thread[] mThreadReceiver;

    public Flint(SMSMain main) {
        M = main;
        mAgentEncrypt = new AgentEncrypt();
    }

    private void setPath() {
        // Example: home /opt/a with schema.type abc gives /opt/a/conf/sms/abc; without schema.type
        // it gives /opt/a/conf/sms.
        mConfPath = YConf.get("schema.type") != null ? M.mHomeDir + "/conf/sms/"+YConf.get("schema.type") : M.mHomeDir + "/conf/sms";
        // Starts with the separator, so it can be appended straight after "sms", giving
        // conf/sms/x/convert.xml; without schema.type it is empty, giving conf/sms/convert.xml.
        mSchemaType = YConf.get("schema.type") != null ? File.separator + YConf.get("schema.type") : "";
    }
    /**
     * CodeMapper를 생성한다.
     *
     */
    public int launchCodeMapper() {
        // setPath fills both fields at once, so whichever of launchCodeMapper and
        // launchSchemaConverter runs first sets up the path for the other.
        if (mConfPath == null) {
            setPath();
        }

        M.mCodeMapper = new CodeMapper(mConfPath);
        return 0;
    }

    /**
     * 결과 코드 설명 파일을 로딩한다.
     * @return 로딩 결과, 음수면 실패
     */
    public int launchResultDescriptor() {
        // Unlike convert.xml, this path ignores schema.type.
        String xml_file = M.mHomeDir + File.separator + "conf" + File.separator + "sms" +File.separator + "result.xml";

        M.mResultDescriptor = new ResultDescriptor();
        int n_res = M.mResultDescriptor.load(xml_file);
        if (n_res < 0) {
            M.mLogger.warn("can't load result description. err=[{}]", M.mResultDescriptor.getErrMsg());
        } else {
            M.mLogger.info("load sms result description file");
        }
        // A negative load result reaches the caller unchanged, while M.mResultDescriptor keeps the
        // object that failed to load.
        return n_res;
    }

    /**
     * 스키마 컨버터 파일을 로딩한다.
     *
     */
    public int launchSchemaConverter() {
        if (mSchemaType == null) {
            setPath();
        }
        String xml_file = M.mHomeDir + File.separator + "conf" + File.separator + "sms" + mSchemaType+ File.separator + "convert.xml";

        M.mSchemaConverter = new SchemaConverter();
        int n_res = M.mSchemaConverter.load(xml_file, "sms");
        if (n_res < 0) {
            M.mLogger.warn("can't load sms schema convert file " + xml_file);
        } else {
            M.mLogger.info("load sms schema convert file " + xml_file);
        }
        return n_res;
    }

    /**
     * ReconnectionManager 라는 클래스를 Flint가 만들어서 M레퍼런스에 할당한다.
     */
    public int launchReconnectionManager() {
        // Fixed path that does not depend on schema.type.
        String xml_file = M.mHomeDir + File.separator + "conf" + File.separator + "sms" + File.separator + "reconnect-time-sms.xml";        
        M.mReconnectionManager = new ReconnectionManager();
        
        int n_res = M.mReconnectionManager.load(xml_file, "sms");
        if (n_res < 0) {
            M.mLogger.warn("can't load reconnection manager file");
        } else {
            M.mLogger.info("load sms reconnection manager file");
        }
        return n_res;
    }

    /**
     * 
     * 발신 스레드를 구동시킨다.
     * 
     */
    public int launchSender() {
        /**
         * 설정에서 읽어온 데이터를 SessionBean에 하나씩 매칭한다.
         */
        ArrayList<String> list_ip = YConf.getArrayList("sms.gw.ip");
        ArrayList<String> list_port = YConf.getArrayList("sms.gw.port");
        ArrayList<String> list_id = YConf.getArrayList("sms.gw.id");
        ArrayList<String> list_pwd = YConf.getArrayList("sms.gw.pwd");

        /** 
         * 암호화 설정이 켜져 있으면 비밀번호를 복호화하여 리스트에 다시 넣는다.
         */
        if ("on".equals(YConf.get("agent.use.encryption"))) {
            // equals is case-sensitive, so only the exact lowercase value on enables this; each
            // password is replaced in place in the list.
            for (int i=0; i<list_pwd.size(); i++) {
                String enc_string = list_pwd.get(i);
                list_pwd.set(i, mAgentEncrypt.getDecryptedString(enc_string));
            }
        }

        // The ip and port lists need at least as many entries as ids, or get(i) would throw.
        if (list_id.size() != list_pwd.size() || list_ip.size() < list_id.size() || list_port.size() < list_id.size()) {
            // Returns before the thread array is made, so no sender starts. Extra ip or port
            // entries are ignored: 3 ids, 3 passwords, 4 ips and 3 ports pass, and the fourth ip
            // goes unused.
            M.mLogger.error("number of gw.user is different with gw.pwd, gw.ip or gw.port");
            return -1;
        }

        mThreadSender = new Thread[list_id.size()];

        for (int i = 0; i < list_id.size(); i++) {
            SessionBean session = new SessionBean();

            session.setIp(list_ip.get(i));
            session.setPort(Util.atoi(list_port.get(i)));
            session.setId(list_id.get(i));
            session.setPwd(list_pwd.get(i));

            Sender snd = new Sender(M, session);
            // Collector checks this map, keyed by gateway id, before each poll; a repeated id
            // replaces the earlier Sender here while both threads still start.
            M.mHtSenders.put(session.getId(), snd);

            // The thread is named after the gateway id, so it can be told apart from the receiver
            // thread for the same account only by context.
            mThreadSender[i] = new Thread(snd, session.getId());
            mThreadSender[i].start();
        }
        return 0;
    }

    /**
     * 
     * 수신 스레드를 구동시킨다.
     * 
     */
    public int launchReceiver() {
        /**
         * 설정에서 읽어온 데이터를 SessionBean에 하나씩 매칭한다.
         */
        ArrayList<String> list_ip = YConf.getArrayList("sms.gw.ip");
        ArrayList<String> list_port = YConf.getArrayList("sms.gw.port");
        ArrayList<String> list_id = YConf.getArrayList("sms.gw.id");
        ArrayList<String> list_pwd = YConf.getArrayList("sms.gw.pwd");

        // The lists are read and the passwords decrypted here on their own, not taken from
        // launchSender.
        if ("on".equals(YConf.get("agent.use.encryption"))) {
            for (int i=0; i<list_pwd.size(); i++) {
                String enc_string = list_pwd.get(i);
                list_pwd.set(i, mAgentEncrypt.getDecryptedString(enc_string));
            }
        }

        if (list_id.size() != list_pwd.size() || list_ip.size() < list_id.size() || list_port.size() < list_id.size()) {
            M.mLogger.error("number of gw.user is different with gw.pwd, gw.ip or gw.port");
            return -1;
        }

        mThreadReceiver = new Thread[list_id.size()];

        for (int i = 0; i < list_id.size(); i++) {
            SessionBean session = new SessionBean();

            session.setIp(list_ip.get(i));
            session.setPort(Util.atoi(list_port.get(i)));
            session.setId(list_id.get(i));
            session.setPwd(list_pwd.get(i));

            Receiver recv = new Receiver(M, session);
            // Receivers go into their own map, kept apart from mHtSenders, under the same gateway
            // ids.
            M.mHtReceivers.put(session.getId(), recv);

            mThreadReceiver[i] = new Thread(recv, session.getId());
            mThreadReceiver[i].start();
        }
        return 0;
    }

    public int launchDupChecker() {
        int seconds = YConf.getInt("sms.dup.check.seconds");
        // Zero passes this check; only a negative value is rejected, and it leaves M.mDupChecker
        // unassigned.
        if (seconds < 0) {
            M.mLogger.error("sms.dup.check.seconds in config is invalid.");
            return -1;
        }

        M.mDupChecker = new DupChecker(seconds);
        return 0;
    }
}
