/*
 * Takes the MO connections queued by Listener, one per doNormal call. For each it reads one
 * message and expects type "g". It inserts the fields into the MO table, answers with MoRes, and
 * closes the socket. Every popped socket is closed here. An insert failure sends the reducer back
 * to 888001, where doAbnormal rebuilds the DB connection and statements after a 5 s pause.
 */
package priralio.mmsmo.module;

import java.net.Socket;
import java.util.HashMap;

import priralio.common.RegularExpression;
import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;
import priralio.mms.db.DBLogic;
import priralio.mms.db.DBLogicFactory;
import priralio.mms.main.MMSMain;

import yoyozo.template.Statex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * Takes the MO connections that the Listener queued, reads each MO ("g"), stores it in the MO
 * table and answers it ("h": 1000 stored, 1 not stored).
 */
public class QueReducer extends Statex implements Runnable {
	MMSMain M = null;
	/**
	 * Created before any socket arrives, so doRequestStop always has an object to close.
	 */
	public LGUMMSPacket mNet = new LGUMMSPacket(null, 0);
	public DBLogic mDBLogic = null;
	HashMap<String, String> mParams = new HashMap<String, String>();

	public QueReducer(MMSMain m) {
		M = m;
		mDBLogic = DBLogicFactory.getDBLogic(M);
		setName("MMS" + getClass().getSimpleName());
		M.mLogger.info("{} starts.", getName());
		setStatus(888001);
	}

	public void run() {
		startStatex();
	}

	@Override
	public void doAbnormal() {
		mDBLogic.clearAllPreparedStatements();
		mDBLogic.close();
		Util.sleep(5000);
		if (!mDBLogic.createConnection()) {
			M.mLogger.error("can't connect to DB. err=[{}]", mDBLogic.getErrMsg());
			return;
		}
		if (mDBLogic.makePreparedStatements() < 0) {
			M.mLogger.error("can't makePreparedStatements. E=[{}]", mDBLogic.getErrMsg());
			return;
		}
		M.mLogger.info(getName() + " is ready to execute.");
		setStatus(888000);
	}

	@Override
	public void doNormal() {
		Socket socket = M.mMoQueue.pop();
		if (socket == null) {
			// With an empty queue, the DB is probed only after 10 s without DB activity; otherwise
			// the loop sleeps 500 ms per pass.
			if (System.currentTimeMillis() - mDBLogic.lastActiveTime() > 10000 && !mDBLogic.checkConnection()) {
				setStatus(888001);
				return;
			}
			Util.sleep(500);
			return;
		}

		mNet = new LGUMMSPacket(socket);
		String s_res = mNet.waitMessage();
		// Anything other than an MO message is dropped with its connection and stores nothing.
		if (!"g".equals(s_res)) {
			M.mLogger.warn("can't read MO. s_res=[{}] err=[{}]", s_res, mNet.getErrMsg());
			mNet.close();
			return;
		}

		String sender = mNet.getString(LGUMMSField.Phone);
		mParams.clear();
		mParams.put("MO_ACCEPTTIME", mNet.getString(LGUMMSField.AcceptTime));
		// The modified time is this host's current time, while the accept time comes from the
		// gateway.
		mParams.put("MO_MODIFIED", Timex.toFormat14());
		mParams.put("MO_NUMBER", mNet.getString(LGUMMSField.Callback));
		mParams.put("MO_SENDER", sender);
		mParams.put("MO_SUBJECT", mNet.getString(LGUMMSField.Subject));
		mParams.put("MO_MSG", mNet.getString(LGUMMSField.Message));
		mParams.put("MO_NET", mNet.getString(LGUMMSField.Telecom));
		mParams.put("MO_KEY", mNet.getString(LGUMMSField.MsgKey));

		int n_res = mDBLogic.insertMOIntoMOTable(mParams);
		// The answer is "1000" for a stored MO and "1" for a failed insert. The answer is sent
		// before the status change below.
		String code = (n_res < 0) ? "1" : "1000";
		mNet.MoRes(code);
		mNet.close();

		M.mLogMsg.info("MO K=[{}] DA=[{}] R=[{}] T=[{}]", mParams.get("MO_KEY"),
				RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, sender), code, mDBLogic.getRunningTime());
		if (n_res < 0) {
			setStatus(888001);
		}
	}

	@Override
	public void doRequestStop() {
		mDBLogic.clearAllPreparedStatements();
		mDBLogic.close();
		mNet.close();
		M.mLogger.info("{} stopped", getName());
	}
}
