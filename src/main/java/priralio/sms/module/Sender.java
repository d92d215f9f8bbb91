/*
 * Drives one SMS session by popping records from the shared send queue, dropping any that are too
 * old or already sent with the same phone and text, and turning the rest into LGUSMS packets. Each
 * packet is sent with type 12, and the type 13 ack's result decides the DB update. While the queue
 * is empty, it pings after 60 s of socket idleness and probes the DB after 10 s of DB idleness.
 * Any network or DB failure sets status 888001. doAbnormal closes both sides, waits the
 * reconnection manager's delay, reconnects the DB first and logs in to the server only if that
 * worked, setting 888000 when both are up.
 */
package priralio.sms.module;

import java.util.HashMap;
import java.util.Map;

import priralio.common.DupChecker;
import priralio.common.MsgTypeConv;
import priralio.common.RegularExpression;
import priralio.common.SessionBean;
import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;
import priralio.sms.db.DBLogic;
import priralio.sms.db.DBLogicFactory;
import priralio.sms.db.SMSDBField;
import priralio.sms.main.SMSMain;

import yoyozo.config.YConf;
import yoyozo.queue.Queuex;
import yoyozo.template.Statex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class Sender extends Statex implements Runnable {
	/**
	 * Set true at the start of every doNormal pass and cleared only on an empty pop or in
	 * doAbnormal, so it stays true between a handled message and the next pop.
	 */
	boolean mIsSending = false;
	SessionBean mSession = null;
	SMSMain M = null;
	/**
	 * Scratch map shared by ping, login and the submit-response update; it is cleared before ping
	 * and login but not before the update, so keys left by those calls are passed along with
	 * TR_NUM.
	 */
	Map<String, String> mNetData = new HashMap<>();
	/**
	 * The record being handled; the LGUSMS keys are added to it to form the outgoing packet, and
	 * updateResult writes the result fields back into it.
	 */
	Map<String, String> mData = null;
	LGUSMSPacket mNet = null;
	DBLogic mDBLogic = null;
	Queuex<HashMap<String, String>> mSendQue = null;


	DupChecker mDupChecker = null;

	/**
	 * The packet object is built from the session's ip and port without connecting; the socket is
	 * opened and logged in only in doAbnormalForPacket.
	 */
	public Sender(SMSMain m, SessionBean session) {
		M = m;
		mSendQue = M.mSendQue;
		mSession = session;
		mDupChecker = M.mDupChecker;

		mDBLogic = DBLogicFactory.getDBLogic(M);

		mNet = new LGUSMSPacket(session.getIp(), session.getPort());
		setName("SMS" + this.getClass().getSimpleName());
		M.mLogger.info("{}=[{}] starts.", getName(), mSession);
		setStatus(888006);
	}

	@Override
	public void run() {
		startStatex();
	}

	public boolean isSending() {
		return this.mIsSending;
	}

	// ///////////////////////////////////////////
	// ///// B U S I N E S S L O G I C /////////
	// ///////////////////////////////////////////
	long mSubmitTimeout = 0;
	int mSocketTimeout = 0;

	@Override
	public void doPreparation() {
		// The config value is in minutes, so 5 becomes 300000 ms; 0 turns the check off in
		// isSubmitTimeout, and a negative value sets 888002 and returns before the socket timeout
		// is read.
		mSubmitTimeout = YConf.getInt("sms.submit_timeout.minute") * 60000;
		if (mSubmitTimeout < 0) {
			M.mLogger.error("sms.submit_timeout.minute is invalid.");
			setStatus(888002);
			return;
		}

		mSocketTimeout = YConf.getInt("sms.socket.timeout");
		// A negative socket timeout falls back to 60000 ms; the value is applied only after a
		// successful login in doAbnormalForPacket.
		if (mSocketTimeout < 0) {
			mSocketTimeout = 60000;

			M.mLogger.warn("sms.socket.timeout is under 0. new timeout value = [{}]", mSocketTimeout);
		}

		setStatus(888001);
	}

	@Override
	public void doNormal() {
		mIsSending = true;

		mData = mSendQue.pop();
		// A null pop means the queue is empty; the idle branch does link upkeep and sleeps 1 s
		// instead of spinning.
		if (mData == null) {
			mIsSending = false;

			// ping-pong
			if (System.currentTimeMillis() - mNet.getLastUsedTime() > 60000) {
				if (doPingPong() < 0) {
					setStatus(888001);
					return;
				}
			}

			if (System.currentTimeMillis() - mDBLogic.lastActiveTime() > 10000) {
				if (mDBLogic.checkConnection() == false) {
					setStatus(888001);
					return;
				}
			}

			Util.sleep(1000);

			return;
		}

		int n_res = 0;
		String tr_num = mData.get(SMSDBField.TR_NUM);
		String reqdate = mData.get(SMSDBField.TR_SENDDATE);
		String dstaddr = mData.get(SMSDBField.TR_PHONE);
		String msg = mData.get(SMSDBField.TR_MSG);
		// check submit timeout
		if (isSubmitTimeout(reqdate)) {
			M.mLogMsg.warn("old req time. K=[{}]", tr_num);
			n_res = updateResult("11", null, null, tr_num);
			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		}

		// check duplicate. don't send. '재전송' same message to same terminal

		String key_for_dup = dstaddr + msg;
		if (mDupChecker.containsKey(key_for_dup)) {
			M.mLogMsg.warn("can't send. bsc same message(phone + msg) K=[{}] DA=[{}]",
					tr_num,
					RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr));


			// A duplicate gets result 99 and is not sent; the update count is not checked here, so
			// a DB error on this path does not trigger reconnection.
			n_res = updateResult("99", null, null, tr_num);

			return;
		}

		// make delivery data

		String msg_type = mData.get(SMSDBField.TR_MSGTYPE);
		// The type goes through the schema converter first and then MsgTypeConv.convSMS, and the
		// value sent is what the two produce in that order.
		msg_type = M.mSchemaConverter.convertMsgType(msg_type);
		msg_type = MsgTypeConv.convSMS(msg_type);

		mData.put(LGUSMS.TID, "");
		mData.put(LGUSMS.SUBID, mData.get(SMSDBField.TR_ID));
		mData.put(LGUSMS.MSGTYPE, msg_type);
		mData.put(LGUSMS.NIGHTBLOCK, "0");
		mData.put(LGUSMS.NIGHTLIFETIME, "0");
		// Origin and callback both take TR_CALLBACK, while night blocking and night lifetime are
		// fixed at "0".
		mData.put(LGUSMS.ORGADDR, mData.get(SMSDBField.TR_CALLBACK));
		mData.put(LGUSMS.DSTADDR, dstaddr);
		mData.put(LGUSMS.CALLBACK, mData.get(SMSDBField.TR_CALLBACK));
		mData.put(LGUSMS.TEXT, msg);
		mData.put(LGUSMS.SN, tr_num);

		boolean b_res = mNet.send(12, mData);
		// On a send failure the popped record gets no DB update, and 888001 is set for
		// reconnection.
		if (b_res == false) {
			M.mLogger.error("can't send. DA=[{}] err=[{}]",
					RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr),
					mNet.getErrMsg());
			setStatus(888001);

			return;
		}

		M.mLogMsg.info("DLV U=[{}] DA=[{}] K=[{}] T=[{}]",
				mSession.getId(),
				RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr),
				tr_num,
				mDBLogic.getRunningTime());

		// read ack (delivery ack)
		n_res = mNet.waitMessage();
		// Any reply other than type 13 is treated as a lost link: the record gets no DB update and
		// reconnection is requested.
		if (13 != n_res) {
			M.mLogMsg.warn("can't DLV ACK. U=[{}] K=[{}] n_res=[{}] err=[{}]",
					mSession.getId(),
					tr_num,
					n_res,
					mNet.getErrMsg());

			setStatus(888001);
			return;
		}

		int result = mNet.getInt(LGUSMS.RESULT);

		M.mLogMsg.info("DAK U=[{}] DA=[{}] K=[{}] R=[{}]",
				mSession.getId(),
				RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr),
				tr_num,
				result);

		// Results 0 and 18 count as accepted, so the duplicate key is stored and the
		// submit-response update runs. Result 19 leaves the row alone and pauses 5 s. Any other
		// code is stored as the final result, with the current time as the report date.
		switch (result) {
			case 0:
			case 18:
				mDupChecker.reg(key_for_dup);

				// update status
				n_res = updateResultOnSubmitReq(tr_num);
				if (n_res == 0) {
					M.mLogMsg.warn("can't update status after sending. U=[{}] K=[{}]",
							mSession.getId(),
							tr_num);
				}
				if (n_res < 0) {
					// kind of recovery for reconnection
					setStatus(888001);
				}
				break;

			case 19:
				M.mLogMsg.info("insufficient count U=[{}] DA=[{}] K=[{}] R=[{}]",
						mSession.getId(),
						RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr),
						tr_num,
						result);
				// it is too fast to change state for only one message while
				// sending
				Util.sleep(5000);
				break;

			default:
				n_res = updateResult("" + result, Timex.toFormat14(), null, tr_num);

				if (n_res < 0) {
					// kind of recovery for reconnection
					setStatus(888001);
				}
				break;
		}
	}

	/**
	 * Maps rslt through mCodeMapper and writes it, the report date, the network info and the key
	 * into mData before updating the row from that map. It returns the update count: 0 only warns,
	 * and callers treat a negative count as a DB failure.
	 */
	int updateResult(String rslt, String reportdate, String telcoinfo, String msgkey) {

		rslt = M.mCodeMapper.convert(rslt);

		mData.put(SMSDBField.TR_RSLTSTAT, rslt);
		mData.put(SMSDBField.TR_RSLTDATE, reportdate);
		mData.put(SMSDBField.TR_NET, telcoinfo);
		mData.put(SMSDBField.TR_NUM, msgkey);

		// update status
		int n_res = mDBLogic.updateResult(mData);

		if (n_res == 0) {
			M.mLogger.warn("update count is 0. D=[{}]",
					msgkey + "," + rslt + "," + reportdate + "," + telcoinfo);
		} else if (n_res < 0) {
			M.mLogger.error("update fail. ecode=[{}] err=[{}]",
					mDBLogic.getErrCode(), mDBLogic.getErrMsg());
		}

		return n_res;
	}

	@Override
	public void doAbnormal() {
		int n_res = 0;
		int reconnectionTime = 0;

		mIsSending = false;
		// Both links are closed before the reconnection manager's delay, so nothing from the
		// failed session is reused when reconnecting.
		mNet.close();
		mDBLogic.clearAllPreparedStatements();
		mDBLogic.close();

		reconnectionTime = M.mReconnectionManager.getConnectionTime();
		Util.sleep(reconnectionTime);

		// do kind of preparation

		n_res = n_res + doAbnormalForDB();

		// Each side adds 1 on success or -1 on failure. DB up and login up gives 2, DB up and
		// login failed gives 0, and a DB failure gives -1 and skips the login. Only 2 sets 888000;
		// otherwise the status stays unchanged.
		if (n_res > 0) {
			n_res = n_res + doAbnormalForPacket();
		} else {
			mNet.close();
		}

		if (n_res >= 2) {
			M.mLogger.info(getName() + "=[{}] is ready to execute.", mSession.getId());
			setStatus(888000);
		}
	}

	boolean isSubmitTimeout(String reqtime) {
		// With 30 minutes configured, mSubmitTimeout is 1800000, so a request time 31 minutes old
		// returns true; 0 disables the check entirely.
		if (mSubmitTimeout == 0) {
			return false;
		}

		long time = Timex.toMillis14(reqtime);
		if (System.currentTimeMillis() - time > mSubmitTimeout) {
			return true;
		}

		return false;
	}

	/**
	 * Rebuilds the DB side by closing, connecting and preparing statements. It returns 1 on
	 * success, or -1 after recording the failure reason with the reconnection manager.
	 */
	int doAbnormalForDB() {

		mDBLogic.clearAllPreparedStatements();
		mDBLogic.close();

		// connect to db
		if (mDBLogic.createConnection() == false) {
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

	/**
	 * Sends a type 100 message and expects a type 100 reply; it returns 0 on that reply and -1 on
	 * a send failure or any other reply.
	 */
	int doPingPong() {
		mNetData.clear();
		mNetData.put(LGUSMS.RESULT, "1");// 1은 아무의미없음.

		boolean b_res = false;
		b_res = mNet.send(100, mNetData);
		if (b_res == false) {
			M.mLogger.error("can't ping. err=[{}]", mNet.getErrMsg());
			return -1;
		}

		M.mLogMsg.info("PING T=[SEND] U=[{}]", mSession.getId());

		int n_res = mNet.waitMessage();
		if (100 == n_res) {
			M.mLogMsg.info("PONG T=[SEND] U=[{}]", mSession.getId());
			return 0;
		} else {
			M.mLogger.error("can't recv pong. s_res=[{}] err=[{}]",
					n_res,
					mNet.getErrMsg());
			return -1;
		}
	}

	/**
	 * Opens the socket and logs in with a type 10 message holding the id, password, a TID from the
	 * current millis, line type S and the app version. The reply must be type 11 with RESULT 0.
	 * Each failure records its own reconnection status and returns -1; success applies the socket
	 * timeout and returns 1.
	 */
	int doAbnormalForPacket() {
		mNet.close();

		// connect to server
		if (mNet.makeSocket(0) == false) {
			M.mReconnectionManager.setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			M.mLogger.error("can't make socket. err=[{}]", mNet.getErrMsg());
			return -1;
		}

		mNetData.clear();
		mNetData.put(LGUSMS.ID, mSession.getId());
		mNetData.put(LGUSMS.PWD, mSession.getPwd());
		mNetData.put(LGUSMS.TID, "" + System.currentTimeMillis());
		mNetData.put(LGUSMS.LINE_TYPE, "S");// 'S':single : 자신의 Application이
											// T-RPC 또는 SMS넷에 1:1로 연동되있는
											// 경우는 S를 사용한다
		mNetData.put(LGUSMS.VERSION, M.mAppInfo);

		boolean b_res = mNet.send(10, mNetData);
		if (b_res == false) {
			M.mReconnectionManager.setReconnectionStatus("E_SOCKET_BIND_FAIL");
			M.mLogger.error("can't connect to LGU+ SMS Server with=[{}]. err=[{}]",
					mSession,
					mNet.getErrMsg());
			return -1;
		}

		// waiting reception

		int n_res = mNet.waitMessage();
		if (11 != n_res) {
			M.mReconnectionManager.setReconnectionStatus("E_SOCKET_BIND_FAIL");
			M.mLogger.error("can't connect to LGU+ SMS Server with=[{}]. err=[{}]",
					mSession,
					"no bind ack. res=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
			return -1;
		}

		int code = mNet.getInt(LGUSMS.RESULT);

		if (code != 0) {
			M.mReconnectionManager.setReconnectionStatus("E_AUTH_FAIL");
			M.mLogger.error("can't auth to LGU+ SMS Server with=[{}]. code=[{}] desc=[{}]",
					mSession,
					code,
					M.mResultDescriptor.getDescription(n_res, code));

			return -1;
		}

		mNet.setSoTimeOut(mSocketTimeout);
		M.mLogger.info(this.getName() + "=[{}] is connected to LGU+ SMS Server",
				mSession);

		return 1;
	}

	/**
	 * Stores the submit response for tr_num through updateOnSubmitRes and returns the update count
	 * with the same 0 and negative handling as updateResult.
	 */
	int updateResultOnSubmitReq(String tr_num) {
		mNetData.put(SMSDBField.TR_NUM, tr_num);

		int n_res = mDBLogic.updateOnSubmitRes(mNetData);

		if (n_res == 0) {
			M.mLogger.warn("update count is 0. D=[{}]", tr_num);
		} else if (n_res < 0) {
			M.mLogger.error("update fail. ecode=[{}] err=[{}]",
					mDBLogic.getErrCode(), mDBLogic.getErrMsg());
		}

		return n_res;
	}

	@Override
	public void doRequestStop() {
		mDBLogic.close();
		mNet.close();

		M.mLogger.info("{}=[{}] stopped", getName(), mSession);
	}
}
