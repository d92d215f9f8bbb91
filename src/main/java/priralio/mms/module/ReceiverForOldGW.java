/*
 * Receives delivery reports from the old LGU+ MMS gateway and records them through DBLogic, driven
 * as a status machine by the Statex base class that run() starts. doPreparation reads the cut-off
 * date. doNormal waits for one message at a time and routes report messages to doNormalReportReq,
 * which updates the DB row and sends the gateway a reply. Any link or DB failure sets status
 * 888001, and doAbnormal then rebuilds the DB resources first and the gateway session second. The
 * DB logic, the packet link and the reused parameter map are shared by all these steps, which all
 * run on the one thread that run() starts.
 */
package priralio.mms.module;

import java.util.HashMap;

import priralio.common.RegularExpression;
import priralio.common.SessionBean;
import priralio.mms.api.imo.LGUIMOMMSField;
import priralio.mms.api.imo.LGUIMOMMSPacket;
import priralio.mms.db.DBLogic;
import priralio.mms.db.DBLogicFactory;
import priralio.mms.db.MMSDBField;
import priralio.mms.main.MMSMain;

import yoyozo.config.YConf;
import yoyozo.template.Statex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class ReceiverForOldGW extends Statex implements Runnable {
	DBLogic mDBLogic = null;
	HashMap<String, String> mParams = new HashMap<String, String>();

	MMSMain M = null;
	SessionBean mSession = null;
	LGUIMOMMSPacket mNet = null;
	long mTimeToDie = 0;

	public ReceiverForOldGW(MMSMain m, SessionBean session) {
		this.setName(session.getId());
		M = m;
		mSession = session;
		
		mNet = new LGUIMOMMSPacket(this.mSession.getIp(), this.mSession.getPort());

		M.mLogger.info(this.getClass().getSimpleName() + "=[{}] starts", getName());
		mDBLogic = DBLogicFactory.getDBLogic(m);
		setStatus(888006);
	}

	public void run() {
		startStatex();
	}
	
	public void doPreparation() {
		// If the date cannot be parsed the status is left unchanged, so processing does not move
		// on to 888001.
		mTimeToDie = Timex.toMillis(YConf.get("mms.immigration.enddate"), "yyyyMMdd");
		if( mTimeToDie <= 0) {
			M.mLogger.warn("mms.immigration.enddate is invalid format. it must be yyyyMMdd");
			return;
		}
		
		this.setStatus(888001);
	}
	
	public void doNormal() {		
		doNormalWaitMessage();
	}

	int doNormalWaitMessage() {
		// Past the cut-off the status changes, but this call still goes on to wait for one more
		// message.
		if( System.currentTimeMillis() > mTimeToDie) {
			M.mLogger.info("exceed date to receive report from OLD MMS system." );
			M.mLogger.info("you can disable immigration to set 'unuse' on immigration field in config." );
			this.setStatus(888002);
		}
			
		String s_res = mNet.waitMessage();
		
		if("4".equals(s_res)) {
			doNormalReportReq();
		} else if ("7".equals(s_res)) {
		} else if ("ERROR_TIMEOUT".equals(s_res) ) {
				// A timeout alone is not an error; a ping is sent only if the link has been idle
				// for more than 10,000 ms.
				if(System.currentTimeMillis() - mNet.getLastUsedTime() > 10000) {
					mNet.Ping();
				}
		} else {
			// Any other result counts as a broken link; doNormal ignores the -1, and the status
			// change alone triggers the reconnect.
			M.mLogger.warn("close D=[{}] s_res=[{}] err=[{}]", mSession, s_res, mNet.getErrMsg());
			setStatus(888001);
			return -1;
		}
		
		return 0;
	}

	void doNormalReportReq() {
		int n_res = -1;
		String msgkey = mNet.getString(LGUIMOMMSField.MsgSeq);
		String phone = mNet.getString(LGUIMOMMSField.Phone);
		String code = mNet.getString(LGUIMOMMSField.Result);
		String donedate = mNet.getString(LGUIMOMMSField.DoneDate);
		String telco = mNet.getString(LGUIMOMMSField.Telecom);
		
		// A done date whose parsed value is under 1000 ms is treated as unparseable and stored as
		// null rather than as a bad timestamp.
		if(Timex.toMillis14(donedate) < 1000) {
			donedate = null;
		}
		
		code = M.mCodeMapper.convert(code);		
		M.mLogMsg.info("RPT_OLD K=[{}] DA=[{}] R=[{}] RD=[{}] TC=[{}]", msgkey, RegularExpression.ConvertPNFromNumToStar( M.mLogHidePhoneNumber, phone), code, donedate, telco);

		String converted_key = null;
		// The key is normalised through an int, so a numeric part of 0012 is stored as 12; if no
		// positive number results, MSGKEY is written as null.
		if(Util.atoi(Util.getNumbers(msgkey)) > 0) {
			converted_key = Util.atoi(Util.getNumbers(msgkey)) + "";
		} 

		// The map is a shared field reused for every report, so clearing it keeps values from the
		// previous report out of this update.
		mParams.clear();
		mParams.put(MMSDBField.MSGKEY, converted_key);
		mParams.put(MMSDBField.PHONE, phone);
		mParams.put(MMSDBField.RSLT, code);
		mParams.put(MMSDBField.REPORTDATE, donedate);
		mParams.put(MMSDBField.TELCOINFO, telco);
			
		n_res = mDBLogic.updateResult(mParams);			
		// A failed update is still acknowledged to the gateway (with code 1) before the status
		// change forces a DB reconnect.
		if (n_res < 0) {
			mNet.ReportRes("1");
			M.mLogMsg.info("RAK_OLD K=[{}] DA=[{}] R=[{}]", msgkey, RegularExpression.ConvertPNFromNumToStar( M.mLogHidePhoneNumber, phone), 1);
			setStatus(888001);
			return;
		}
		
		mNet.ReportRes("1000");
		// The count returned by updateResult is logged as UC.
		M.mLogMsg.info("RAK_OLD K=[{}] DA=[{}] R=[{}] UC=[{}] T=[{}]", msgkey, RegularExpression.ConvertPNFromNumToStar( M.mLogHidePhoneNumber, phone), 0, n_res, mDBLogic.getRunningTime());
	}
	
	
	public void doAbnormal() {
		int n_res = 0;
		mNet.close();
		mDBLogic.clearAllPreparedStatements();
		mDBLogic.close();
		
		// The 10 s pause comes after both links are closed, which spaces out repeated reconnect
		// attempts.
		Util.sleep(1000 * 10);
	
		n_res += doAbnormalForDB();
		// The gateway is reconnected only after the DB is ready; for example, DB 1 plus gateway 1
		// gives 2 and the ready status, while DB 1 plus gateway -1 gives 0 and the next abnormal
		// pass retries both.
		if(n_res <  1) 
			mNet.close();
		else 
			n_res += doAbnormalForPacket();			
		
		if( n_res >= 2 ) {
			M.mLogger.info(getName() + " is ready to execute." );
			setStatus(888000);
		}
	}
	
	int doAbnormalForPacket() {
		mNet.close();
		
		if(mNet.makeSocket(0) == false ) {
			M.mLogger.error("can't connect to LGU+ Old MMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
			return -1;
		}
		
		if(mNet.BindReq(mSession.getId(), mSession.getPwd()) == false) {
			M.mLogger.error("can't connect to LGU+ Old MMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
			return -1;			
		}
		
		String s_res =mNet.waitMessage();
		// After the bind, the reply must be a message of type 1 whose Result field is 0; the
		// distinct negative returns only affect the sum in doAbnormal.
		if("1".equals(s_res) == false) {
			M.mLogger.error("can't connect to LGU+ Old MMS Server with=[{}]. err=[{}]", mSession, "no bind response. res=[" + s_res + "] err=[" + mNet.getErrMsg() + "]");
			return -2;			
		}

		if ("0".equals(mNet.getString(LGUIMOMMSField.Result)) == false) {		
			M.mLogger.error("can't auth to LGU+ Old MMS Server with=[{}]. code=[{}] desc=[{}]",
					mSession, mNet.getString(LGUIMOMMSField.Result), M.mResultDescriptor.getDescription("b",mNet.getString(LGUIMOMMSField.Result)));
			return -30;
		}
		// The 10 s read timeout is set only once the session is authenticated.
		mNet.setSoTimeOut(10 * 1000);
		M.mLogger.info("MMS" + this.getClass().getSimpleName() + "=[{}] is connected to LGU+ Old MMS Server", mSession);
		
		return 1;
	}

	int doAbnormalForDB() {
		mDBLogic.clearAllPreparedStatements();
		mDBLogic.close();
	
		// Prepared statements belong to a connection, so they are cleared before the close and
		// rebuilt after the new connection is made.
		if( mDBLogic.createConnection() == false ) {
			M.mLogger.error("can't connect to DB. err=[{}]", mDBLogic.getErrMsg());
			return -1;
		}
		
		if( mDBLogic.makePreparedStatements() < 0 ) {
			M.mLogger.error("can't makePreparedStatements");
			return -1;
		}
		M.mLogger.debug("db resources is ready");

		return 1;
	}
	
	public void doRequestStop() {
		mNet.close();
		mDBLogic.close();
		
		M.mLogger.info(this.getClass().getSimpleName() + "=[{}] stopped", getName());
	}

}
