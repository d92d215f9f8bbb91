/*
 * Runs the receive side of one SMS server session as a state machine: status 888001 reconnects and
 * 888000 handles traffic. doAbnormal closes the socket and DB, waits for the reconnection
 * manager's delay, rebuilds DB resources, then opens and binds the socket. Only when both steps
 * succeed does it switch to doNormal. doNormal waits for one message at a time and dispatches on
 * its type. Delivery reports (4 and 14) update a result row and are acked with type 15. Incoming
 * MO messages (16) are inserted, handed to MoMapHandler and acked with type 17. All steps share
 * the single packet object, DB logic and the scratch map mNetData.
 */
package priralio.sms.module;

import java.util.HashMap;

import priralio.common.RegularExpression;
import priralio.common.SessionBean;
import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;
import priralio.sms.db.DBLogic;
import priralio.sms.db.DBLogicFactory;
import priralio.sms.db.SMSDBField;
import priralio.sms.main.SMSMain;

import yoyozo.queue.Queuex;
import yoyozo.template.Statex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class Receiver extends Statex implements Runnable {
	
	/**
	 * Supplies the id and password for the bind request and the user id written to every log line.
	 */
	SessionBean mSession = null;
	
	SMSMain M = null;
	
	/**
	 * Scratch map that is reused for every outgoing packet and DB call; doNormal and the bind step
	 * clear it first, so fields from one message never leak into the next.
	 */
	HashMap<String, String> mNetData = new HashMap<String, String>();
	HashMap<String, String> mData = null;
	LGUSMSPacket mNet = null;
	DBLogic mDBLogic = null;
	Queuex<HashMap<String, String>> mSendQue = null;
	
	MoMapHandler mMoMapHandler = null;
	
	public Receiver(SMSMain m, SessionBean session) {
		M = m;
		
		mSendQue = m.mSendQue;
		
		mSession = session;
		
		// Only stores the address; the socket is not opened until doAbnormalForPacket calls
		// makeSocket.
		mNet = new LGUSMSPacket(session.getIp(), session.getPort());
		mDBLogic = DBLogicFactory.getDBLogic(M);
		
		setName("SMS" + this.getClass().getSimpleName());
		M.mLogger.info("{}=[{}] starts.", getName(), mSession);
		
		mMoMapHandler = new MoMapHandler(M, mDBLogic);
		
		// 888001: reconnect state
		setStatus(888001);
	}
	
	public void run() {
		startStatex();
	}
	
	@Override
	public void doNormal() {
		mNetData.clear();
		
		// The returned value is the message type just read, or a negative value when none was
		// handled; the fields of the message are then read from mNet.
		int n_res = mNet.waitMessage();
		switch(n_res) {
		// On -100 no message is processed and the loop does housekeeping instead.
		case -100 :
			// The DB is probed only after more than 5 seconds without DB activity; a failed probe
			// sends the whole session back to reconnect, socket included.
			if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 5000L) {
				if(!mDBLogic.checkConnection()) {
					M.mLogger.error("can't check db connection. err=[{}]", mDBLogic.getErrMsg());
					setStatus(888001);
				}
			}
			
			// After 60 seconds without traffic on the link, a type 100 packet with the
			// just-cleared, empty map is sent as a keepalive.
			if(System.currentTimeMillis() - mNet.getLastUsedTime() > 60000L) {
				boolean b_res = mNet.send(100, mNetData);
				if(b_res)
					M.mLogMsg.info("PING T=[RECV] U=[{}]", mSession.getId());
			}
			break;
			
		// Type 100 arriving from the server is the reply to that keepalive and is only logged.
		case 100 :
			M.mLogMsg.info("PONG T=[RECV] U=[{}]", mSession.getId());
			break;
		
		case 4 :
		case 14 :
			doNormalReport();
			break;
			
		case 16 :
			doNormalMO();
			break;
			
		// Any other result, including read errors, drops the session into the reconnect state.
		default :
			M.mLogger.warn("can't read. n_res=[{}] err=[{}]", n_res, mNet.getErrMsg());
			setStatus(888001);
			break;
		}
	}
	
	/**
	 * Stores one delivery report in the DB and always answers the server. The ack result is "1"
	 * only when updateResult fails and "0" otherwise.
	 */
	void doNormalReport() {
		int result = mNet.getInt(LGUSMS.RESULT);
		String dstaddr = mNet.getString(LGUSMS.DSTADDR);
		String sn = mNet.getString(LGUSMS.SN);
		String telco = mNet.getString(LGUSMS.MOBILECOM);
		// DELIVERTIME is read as seconds, so it is multiplied by 1000 to give the milliseconds
		// that toFormat14 expects.
		String delivertime = Timex.toFormat14(Util.atol(mNet.getString(LGUSMS.DELIVERTIME))*1000L);
		
		M.mLogMsg.info("RPT U=[{}] K=[{}] DA=[{}] R=[{}]",
				mSession.getId(),
				sn,
				RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr),
				result);
		
		// Pads results below 10 to two digits before code mapping, e.g. result 5 becomes "05"
		// while 12 stays "12".
		String code = "";
		if(result < 10)
			code = "0" + result;
		else
			code = result+"";
		
		code = M.mCodeMapper.convert(code);
		telco = M.mSchemaConverter.convertTelcoType(telco);
		
		mNetData.put(SMSDBField.TR_RSLTSTAT, code);
		mNetData.put(SMSDBField.TR_RSLTDATE, delivertime);
		mNetData.put(SMSDBField.TR_NET, telco);
		mNetData.put(SMSDBField.TR_NUM, sn);
		
		String ack_result = "";
		// The map holds the result status, result date, network and TR_NUM; a negative count means
		// the update failed.
		int n_res = mDBLogic.updateResult(mNetData);
		if(n_res < 0) {
			ack_result = "1";
			M.mLogger.error("can't update result. U=[{}] K=[{}] DA=[{}] err=[{}]",
					mSession.getId(),
					sn,
					RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr),
					mDBLogic.getErrMsg());
		}
		else {
			// Zero matched rows is logged as a warning but still acked as success.
			if(n_res == 0)
				M.mLogMsg.warn("update count is 0 U=[{}] K=[{}] DA=[{}]",
						mSession.getId(),
						sn,
						RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr));

			ack_result = "0";
		}
		// The ack is sent with mNetData, which still holds the report fields put above plus the
		// RESULT field.
		ReportAck(ack_result);
		
		M.mLogMsg.info("RAK U=[{}] K=[{}] DA=[{}] R=[{}] T=[{}]",
				mSession.getId(),
				sn,
				RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr),
				ack_result,
				mDBLogic.getRunningTime());
	}
	
	/**
	 * Inserts one incoming MO message and answers with type 17. MoMapHandler runs only when the
	 * insert succeeds.
	 */
	void doNormalMO() {
		String mo_accepttime = Timex.toFormat14(Util.atol(mNet.getString(LGUSMS.ACCEPTTIME))*1000L);
		String mo_number = mNet.getString(LGUSMS.DSTADDR);
		String mo_sender = mNet.getString(LGUSMS.CALLBACK);
		String mo_msg = mNet.getString(LGUSMS.TEXT);
		String mo_net = mNet.getString(LGUSMS.MOBILECOM);
		String mo_sn = mNet.getString(LGUSMS.SN);
		
		M.mLogMsg.info("MOD DA=[{}] C=[{}]",
				RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, mo_sender),
				mo_net);
		
		mNetData.put("MO_ACCEPTTIME", mo_accepttime);
		mNetData.put("MO_MODIFIED", Timex.toFormat14());
		mNetData.put("MO_NUMBER", mo_number);
		mNetData.put("MO_SENDER", mo_sender);
		mNetData.put("MO_MSG", mo_msg);
		mNetData.put("MO_SN", mo_sn);
		mNetData.put("MO_NET", mo_net);
		mNetData.put("MO_STATUS", "0");
		
		String ack_result = "";
		// MO_STATUS starts at "0" and MO_MODIFIED is the current time, not the accept time.
		int n_res = mDBLogic.insertMO(mNetData);
		if(n_res < 0) {
			ack_result = "1";
			M.mLogger.error("can't update result. K=[{}] CA=[{}] err=[{}]",
					mo_sn,
					RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, mo_sender),
					mDBLogic.getErrMsg());
			// On insert failure the message is acked with "1" and never reaches MoMapHandler.
			MoAck(ack_result, mo_sn);
			
			M.mLogMsg.info("MAK U=[{}] DA=[{}] C=[{}] RA=[{}]",
					mSession.getId(),
					RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, mo_sender),
					mo_net,
					ack_result);
		}
		else {
			ack_result = "0";
			
			M.mLogMsg.info("MAK U=[{}] DA=[{}] C=[{}] RA=[{}] T=[{}]",
					mSession.getId(),
					RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, mo_sender),
					mo_net,
					ack_result,
					mDBLogic.getRunningTime());
			
			// handleMO gets the map before MoAck adds RESULT and SN to it, so it sees only the MO
			// fields.
			mMoMapHandler.handleMO(mNetData);
			MoAck(ack_result, mo_sn);
		}
	}
	
	/**
	 * Adds RESULT to whatever mNetData already holds and sends it as type 15; a send failure is
	 * only logged.
	 */
	void ReportAck(String result) {
		mNetData.put(LGUSMS.RESULT, result);
		boolean b_res = mNet.send(15, mNetData);
		if(!b_res)
			M.mLogger.error("can't RPT ACK. err=[{}]", mNet.getErrMsg());
	}
	
	/**
	 * Like ReportAck, but uses type 17 and sets SN explicitly from the MO serial number.
	 */
	void MoAck(String result, String sn) {
		mNetData.put(LGUSMS.RESULT, result);
		mNetData.put(LGUSMS.SN, sn);
		boolean b_res = mNet.send(17, mNetData);
		if(!b_res)
			M.mLogger.error("can't MO ACK. err=[{}]", mNet.getErrMsg());
	}

	@Override
	public void doAbnormal() {
		// Each step adds 1 on success or -1 on failure, so a total of 2 means both DB and socket
		// are ready. A DB failure gives -1, skips the socket step and leaves the status at
		// reconnect.
		int n_res = 0;
		int reconnectionTime = 0;
		
		// db에 연결할 수 없을 때는 socket을 연결해보지 않는다.
		// 1. socket을 close 한다.
		mNet.close();
		
		// 1.1 db 연결을 close 한다.
		mDBLogic.close();

		// 2. 접속 대기 시간을 구한다.
		reconnectionTime = M.mReconnectionManager.getConnectionTime();

		// 3. 구해진 접속 대기 시간 만큼 쉰다.
		Util.sleep(reconnectionTime);

		// 4. db resource 생성
		n_res += doAbnormalForDB();

		// 5. socket 연결 및 bind
		if(n_res > 0)
			n_res += doAbnormalForPacket();
		else
			mNet.close();
		
		if(n_res >= 2) {
			M.mLogger.info(getName() + " is ready to execute.");
			// 888000: normal state
			setStatus(888000);
		}
	}
	
	/**
	 * Rebuilds the DB connection and its prepared statements from scratch. On failure it records
	 * an error code with the reconnection manager and returns -1; on success it returns 1.
	 */
	int doAbnormalForDB() {
		mDBLogic.clearAllPreparedStatements();
		mDBLogic.close();
		if(!mDBLogic.createConnection()) {
			M.mReconnectionManager.setReconnectionStatus("E_DB_CONNECTION_FAIL");
			M.mLogger.error("can't connect to DB. err=[{}]", mDBLogic.getErrMsg());
			return -1;
		}
		
		if(mDBLogic.makePreparedStatements() < 0) {
			M.mReconnectionManager.setReconnectionStatus("E_DB_PREPARED_STATEMENTS_FAIL");
			M.mLogger.error("can't makePreparedStatements. E=[{}]", mDBLogic.getErrMsg());
			return -1;
		}
		
		M.mLogger.debug("db resources is ready");
		
		return 1;
	}
	
	/**
	 * Opens a new socket, sends bind request 10 and requires bind ack 11 with RESULT 0. Each
	 * failure sets its own reconnection status code and returns -1.
	 */
	int doAbnormalForPacket() {
		mNet.close();
		if(!mNet.makeSocket(0)) {
			M.mReconnectionManager.setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			M.mLogger.error("can't make socket. err=[{}]", mNet.getErrMsg());
			return -1;
		}
		
		mNetData.clear();
		mNetData.put(LGUSMS.ID, mSession.getId());
		mNetData.put(LGUSMS.PWD, mSession.getPwd());
		// The transaction id is the current time in milliseconds, and LINE_TYPE "R" marks this as
		// a receive line.
		mNetData.put(LGUSMS.TID, System.currentTimeMillis() + "");
		mNetData.put(LGUSMS.LINE_TYPE, "R");
		mNetData.put(LGUSMS.VERSION, M.mAppInfo);
		
		// 10: bind request, 11: bind ack
		boolean b_res = mNet.send(10, mNetData);
		if(!b_res) {
			M.mReconnectionManager.setReconnectionStatus("E_SOCKET_BIND_FAIL");
			M.mLogger.error("can't connect to LGU+ SMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
			return -1;
		}
		
		// Any reply other than 11, including a negative read result, counts as a bind failure.
		int n_res = mNet.waitMessage();
		if(11 != n_res) {
			M.mReconnectionManager.setReconnectionStatus("E_SOCKET_BIND_FAIL");
			M.mLogger.error("can't connect to LGU+ SMS Server with=[{}]. err=[{}]",
					mSession, "no bind ack. res=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
			return -1;
		}
		
		int code = mNet.getInt(LGUSMS.RESULT);
		if(code != 0) {
			M.mReconnectionManager.setReconnectionStatus("E_AUTH_FAIL");
			M.mLogger.error("can't auth to LGU+ SMS Server with=[{}]. code=[{}] desc=[{}]",
					mSession, code, M.mResultDescriptor.getDescription(n_res, code));
			return -1;
		}
		
		M.mLogger.info(getName() + "=[{}] is connected to LGU+ SMS Server", mSession);
		
		return 1;
	}
	
	/**
	 * Releases the DB and socket when the thread is asked to stop.
	 */
	public void doRequestStop() {
		mDBLogic.close();
		mNet.close();
		M.mLogger.info("{}=[{}] stopped", getName(), mSession);
	}
}
