/*
 * Runs one MMS receive account as a Statex loop. doAbnormal closes both links, waits the delay
 * chosen by M.mReconnectionManager, then rebuilds the DB connection and only after that the
 * gateway socket and its bind. doNormal waits for one message per call: a report ("e") updates its
 * row through DBLogic and is acknowledged, a pong ("j") is logged, a timeout runs the idle checks,
 * and anything else drops back to 888001. Reports are translated through M.mCodeMapper and
 * M.mSchemaConverter, and failed steps record a status in the shared M.mReconnectionManager, which
 * sets the next wait.
 */
package priralio.mms.module;

import java.util.HashMap;

import priralio.common.RegularExpression;
import priralio.common.SessionBean;
import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;
import priralio.mms.db.DBLogic;
import priralio.mms.db.DBLogicFactory;
import priralio.mms.db.MMSDBField;
import priralio.mms.main.MMSMain;

import yoyozo.template.Statex;
import yoyozo.util.Util;

/**
 * Receive line ("R") of one MMS account: each report updates its row and is answered. It starts
 * in 888001, so nothing is read before a successful bind.
 */
public class Receiver extends Statex implements Runnable {

	SessionBean mSession = null;
	MMSMain M = null;
	/**
	 * Reused for every report and cleared first, so a key from an earlier report never reaches the
	 * next update.
	 */
	HashMap<String, String> mParams = new HashMap<String, String>();
	LGUMMSPacket mNet = null;
	DBLogic mDBLogic = null;

	public Receiver(MMSMain m, SessionBean session) {
		M = m;
		mSession = session;

		mNet = new LGUMMSPacket(session.getIp(), session.getPort());
		mDBLogic = DBLogicFactory.getDBLogic(M);

		// Every receiver gets the same name, "MMSReceiver"; accounts are told apart by mSession in
		// the logs and by the thread name Flint gives them.
		setName("MMS" + this.getClass().getSimpleName());
		M.mLogger.info("{}=[{}] starts.", getName(), mSession);

		// 888001: reconnect state
		setStatus(888001);
	}

	public void run() {
		startStatex();
	}

	@Override
	public void doNormal() {
		// The returned string is the message type read, or LGUMMSPacket.TIMEOUT. Any other value
		// is handled as a broken link by the last branch.
		String s_res = mNet.waitMessage();

		if ("e".equals(s_res)) {
			doNormalReport();
		} else if ("j".equals(s_res)) {
			M.mLogMsg.info("PONG T=[RECV] U=[{}]", mSession.getId());
		} else if (LGUMMSPacket.TIMEOUT.equals(s_res)) {
			// Idle: the DB is probed after 5 s without DB activity, a ping goes out after 60 s
			// without socket use.
			if (System.currentTimeMillis() - mDBLogic.lastActiveTime() > 5000L) {
				if (!mDBLogic.checkConnection()) {
					M.mLogger.error("can't check db connection. err=[{}]", mDBLogic.getErrMsg());
					setStatus(888001);
				}
			}
			// Runs even when the DB probe above has just set 888001, so a ping can still go out on
			// that pass.
			if (System.currentTimeMillis() - mNet.getLastUsedTime() > 60000L) {
				if (mNet.Ping("0")) {
					M.mLogMsg.info("PING T=[RECV] U=[{}]", mSession.getId());
				}
			}
		} else {
			M.mLogger.warn("can't read. s_res=[{}] err=[{}]", s_res, mNet.getErrMsg());
			setStatus(888001);
		}
	}

	/**
	 * The report is answered "1000" when the row update ran, "1" when it failed.
	 */
	void doNormalReport() {
		String msgkey = mNet.getString(LGUMMSField.MsgKey);
		String phone = mNet.getString(LGUMMSField.Phone);
		String code = mNet.getString(LGUMMSField.Code);

		M.mLogMsg.info("RPT U=[{}] K=[{}] DA=[{}] R=[{}]", mSession.getId(), msgkey,
				RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, phone), code);

		mParams.clear();
		// The gateway's code is mapped through the code map file; with no such file, CodeMapper
		// hands the code back unchanged (CommonTest: "7" stays "7").
		mParams.put(MMSDBField.RSLT, M.mCodeMapper.convert(code));
		mParams.put(MMSDBField.REPORTDATE, mNet.getString(LGUMMSField.DoneDate));
		// An unlisted telecom name falls to the converter's "default" entry, as CommonTest shows
		// with "KTF" becoming "000".
		mParams.put(MMSDBField.TELCOINFO, M.mSchemaConverter.convertTelcoType(mNet.getString(LGUMMSField.Telecom)));
		mParams.put(MMSDBField.MSGKEY, msgkey);

		String ack_result = "1000";
		int n_res = mDBLogic.updateResult(mParams);
		if (n_res < 0) {
			ack_result = "1";
			M.mLogger.error("can't update result. U=[{}] K=[{}] err=[{}]", mSession.getId(), msgkey, mDBLogic.getErrMsg());
		} else if (n_res == 0) {
			M.mLogMsg.warn("update count is 0 U=[{}] K=[{}]", mSession.getId(), msgkey);
		}

		// A failed acknowledgement is only logged; a broken link then shows up in the next
		// waitMessage and leads to a reconnect.
		if (!mNet.ReportRes(ack_result)) {
			// Each test drives a common class directly, using the real files under conf/ where
			// they exist. The classes are QueryMaker, SchemaManager (against the Harness
			// database), CodeMapper, SchemaConverter, DupChecker, TimeChecker, ReconnectionManager
			// and ResultDescriptor. LogPool writes into one temporary folder that is set once
			// before all tests.
			M.mLogger.error("can't RPT ACK. err=[{}]", mNet.getErrMsg());
		}
		M.mLogMsg.info("RAK U=[{}] K=[{}] R=[{}] T=[{}]", mSession.getId(), msgkey, ack_result, mDBLogic.getRunningTime());
	}

	/**
	 * Both links are closed, then it waits the manager's delay; the socket is bound only after the
	 * DB step succeeded.
	 */
	@Override
	public void doAbnormal() {
		int n_res = 0;

		mNet.close();
		mDBLogic.close();

		// The delay depends on the status last set through setReconnectionStatus. With the sms
		// reconnect file in CommonTest, E_AUTH_FAIL gives 60000 ms and an unlisted status 5000 ms.
		Util.sleep(M.mReconnectionManager.getConnectionTime());

		// Each step returns 1 or -1. A DB failure gives -1, the socket step is skipped and the
		// status stays 888001. DB 1 plus socket 1 gives 2 and the receiver is ready; DB 1 plus
		// socket -1 gives 0, and the next pass retries both steps.
		n_res += doAbnormalForDB();
		if (n_res > 0)
			n_res += doAbnormalForPacket();
		else
			mNet.close();

		if (n_res >= 2) {
			M.mLogger.info(getName() + " is ready to execute.");
			setStatus(888000);
		}
	}

	int doAbnormalForDB() {
		// Statements bound to the old connection are dropped first, so makePreparedStatements
		// builds them on the new one.
		mDBLogic.clearAllPreparedStatements();
		mDBLogic.close();
		if (!mDBLogic.createConnection()) {
			M.mReconnectionManager.setReconnectionStatus("E_DB_CONNECTION_FAIL");
			M.mLogger.error("can't connect to DB. err=[{}]", mDBLogic.getErrMsg());
			return -1;
		}

		if (mDBLogic.makePreparedStatements() < 0) {
			M.mReconnectionManager.setReconnectionStatus("E_DB_PREPARED_STATEMENTS_FAIL");
			M.mLogger.error("can't makePreparedStatements. E=[{}]", mDBLogic.getErrMsg());
			return -1;
		}

		M.mLogger.debug("db resources is ready");
		return 1;
	}

	int doAbnormalForPacket() {
		mNet.close();
		if (!mNet.makeSocket(0)) {
			M.mReconnectionManager.setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			M.mLogger.error("can't make socket. err=[{}]", mNet.getErrMsg());
			return -1;
		}

		// Binds as line type "R" with the account's id and password. A successful send is not
		// enough: a "b" reply with code "0" must follow.
		if (!mNet.BindReq("R", mSession.getId(), mSession.getPwd(), "0", M.mAppInfo)) {
			M.mReconnectionManager.setReconnectionStatus("E_SOCKET_BIND_FAIL");
			M.mLogger.error("can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
			return -1;
		}

		String s_res = mNet.waitMessage();
		if (!"b".equals(s_res)) {
			M.mReconnectionManager.setReconnectionStatus("E_SOCKET_BIND_FAIL");
			M.mLogger.error("can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession,
					"no bind response. res=[" + s_res + "] err=[" + mNet.getErrMsg() + "]");
			return -1;
		}

		String code = mNet.getString(LGUMMSField.Code);
		if (!"0".equals(code)) {
			M.mReconnectionManager.setReconnectionStatus("E_AUTH_FAIL");
			M.mLogger.error("can't auth to LGU+ MMS Server with=[{}]. code=[{}] desc=[{}]", mSession, code,
					M.mResultDescriptor.getDescription(s_res, code));
			return -1;
		}

		M.mLogger.info(getName() + "=[{}] is connected to LGU+ MMS Server", mSession);
		return 1;
	}

	/**
	 * Closes the DB first and then the socket.
	 */
	public void doRequestStop() {
		mDBLogic.close();
		mNet.close();
		M.mLogger.info("{}=[{}] stopped", getName(), mSession);
	}
}
