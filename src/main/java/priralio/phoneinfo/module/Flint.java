/*
 * Builds PIMain's shared helpers from YConf and files under the home conf/pi directory, storing
 * each in a PIMain field. These are the code mapper, dup checker, result descriptor, reconnection
 * manager, schema converter and one SRClient thread per configured gateway account. All paths come
 * from M.mHomeDir, so PIMain.start sets it before creating Flint. setPath runs lazily on the first
 * call to launchCodeMapper or launchSchemaConverter. Load failures of the XML-based helpers are
 * logged as warnings.
 */
package priralio.phoneinfo.module;

import java.io.File;
import java.util.ArrayList;

import priralio.common.AgentEncrypt;
import priralio.common.CodeMapper;
import priralio.common.DupChecker;
import priralio.common.ReconnectionManager;
import priralio.common.ResultDescriptor;
import priralio.common.SchemaConverter;
import priralio.common.SessionBean;
import priralio.phoneinfo.main.PIMain;

import yoyozo.config.YConf;
import yoyozo.util.Util;

public class Flint {
	PIMain M = null;
	String mConfPath = null;
	String mSchemaType = null;
	AgentEncrypt mAgentEncrypt = null;
	/**
	 * One thread per gateway id, at the same index as the configuration lists.
	 */
	public Thread[] mThreadSRClient;

	public Flint(PIMain m) {
		this.M = m;

		this.mAgentEncrypt = new AgentEncrypt();
	}

	/**
	 * With schema.type x, the conf path is home/conf/pi/x and mSchemaType is the separator plus x.
	 * Without it, the conf path is home/conf/pi and mSchemaType is empty.
	 */
	private void setPath() {
		this.mConfPath = YConf.get("schema.type") != null ? this.M.mHomeDir + "/conf/pi/"
				+ YConf.get("schema.type") : this.M.mHomeDir + "/conf/pi";
		this.mSchemaType = YConf.get("schema.type") != null ? File.separator
				+ YConf.get("schema.type") : "";
	}

	public int launchCodeMapper() {
		// The path is computed once, so a later change to schema.type is not seen.
		if (this.mConfPath == null) {
			setPath();
		}
		this.M.mCodeMapper = new CodeMapper(this.mConfPath);
		return 0;
	}

	public int launchResultDescriptor() {
		// result.xml is read from home/conf/pi itself, not the schema subdirectory: a home of /app
		// gives /app/conf/pi/result.xml on Unix.
		String xml_file = this.M.mHomeDir + File.separator + "conf" + File.separator + "pi" + File.separator
				+ "result.xml";

		this.M.mResultDescriptor = new ResultDescriptor();
		int n_res = this.M.mResultDescriptor.load(xml_file);
		if (n_res < 0)
			this.M.mLogger.warn("can't load result description. err=[{}]",
					this.M.mResultDescriptor.getErrMsg());
		else {
			this.M.mLogger.info("load pi result description file");
		}

		// The load result is returned, but PIMain.start ignores it.
		return n_res;
	}

	public int launchSchemaConverter() {
		if (this.mSchemaType == null) {
			setPath();
		}
		// With schema.type x this gives home/conf/pi/x/convert.xml; without it,
		// home/conf/pi/convert.xml.
		String xml_file = this.M.mHomeDir + File.separator + "conf" + File.separator + "pi" + this.mSchemaType
				+ File.separator + "convert.xml";

		this.M.mSchemaConverter = new SchemaConverter();
		int n_res = this.M.mSchemaConverter.load(xml_file, "pi");
		if (n_res < 0)
			this.M.mLogger.warn("can't load pi schema convert file " + xml_file);
		else {
			this.M.mLogger.info("load pi schema convert file " + xml_file);
		}

		// Returns 0 even when the load failed.
		return 0;
	}

	public int launchReconnectionManager() {
		String xml_file = this.M.mHomeDir + File.separator + "conf" + File.separator + "pi" + File.separator
				+ "reconnect-time-pi.xml";
		this.M.mReconnectionManager = new ReconnectionManager();
		int n_res = this.M.mReconnectionManager.load(xml_file, "pi");
		if (n_res < 0)
			this.M.mLogger.warn("can't load reconnection manager file");
		else {
			this.M.mLogger.info("load pi reconnection manager file");
		}
		return n_res;
	}

	public int launchSRClient() {
		// The four lists are parallel: entry i of each describes one gateway account.
		ArrayList<String> list_ip = YConf.getArrayList("pi.gw.ip");
		ArrayList<String> list_port = YConf.getArrayList("pi.gw.port");
		ArrayList<String> list_id = YConf.getArrayList("pi.gw.id");
		ArrayList<String> list_pwd = YConf.getArrayList("pi.gw.pwd");
		
		// With the exact value "on", each password is replaced in place by its decrypted form
		// before the sessions are built.
		if("on".equals(YConf.get("agent.use.encryption"))) {
			for(int i = 0;i < list_pwd.size();i++){
				String enc_string = list_pwd.get(i);
				list_pwd.set(i, this.mAgentEncrypt.getDecryptedString(enc_string));
			}
		}

		// The ip and port lists are read at the same index, so they need at least as many entries
		// as the ids; no client starts otherwise.
		if (list_id.size() != list_pwd.size() || list_ip.size() < list_id.size() || list_port.size() < list_id.size()) {
			this.M.mLogger.error("number of gw.user is different with gw.pwd, gw.ip or gw.port");
			return -1;
		}

		this.mThreadSRClient = new Thread[list_id.size()];

		for (int i = 0; i < list_id.size(); i++) {
			SessionBean session = new SessionBean();
			session.setIp(list_ip.get(i));
			// The port string is converted with Util.atoi.
			session.setPort(Util.atoi(list_port.get(i)));
			session.setId(list_id.get(i));
			session.setPwd(list_pwd.get(i));
			SRClient snd = new SRClient(this.M, session);
			// A repeated id replaces the earlier map entry, while the earlier thread still runs
			// and stays in mThreadSRClient.
			this.M.mHtSRClients.put(session.getId(), snd);

			// Each thread is named after its gateway id.
			this.mThreadSRClient[i] = new Thread(snd, session.getId());
			this.mThreadSRClient[i].start();
		}

		return 0;
	}

	public int launchSender() {
		return 0;
	}

	public int launchReceiver() {
		return 0;
	}

	public int launchDupChecker() {
		int seconds = YConf.getInt("pi.dup.check.seconds");

		// Zero is accepted; only a negative value fails.
		if (seconds < 0) {
			this.M.mLogger.error("pi.dup.check.seconds in config is invalid.");
			return -1;
		}

		this.M.mDupChecker = new DupChecker(seconds);

		return 0;
	}
}
