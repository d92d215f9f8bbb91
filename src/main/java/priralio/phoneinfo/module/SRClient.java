/*
 * Runs one session's link to the PI server as a Statex state machine. In the normal state it pops
 * one record from the shared send queue, sends it, and waits for that send's response before
 * popping another. It writes each result into the database and answers reports with an ack. When
 * the line is idle it checks the database and sends pings. In the abnormal state it rebuilds the
 * database resources first and then the socket with its bind. mData holds the record in flight,
 * and mNetData is a reusable buffer for reports, acks, pings and the bind.
 */
package priralio.phoneinfo.module;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import priralio.common.DupChecker;
import priralio.common.RegularExpression;
import priralio.common.SessionBean;
import priralio.phoneinfo.api.PIField;
import priralio.phoneinfo.api.PIPacket;
import priralio.phoneinfo.db.DBLogic;
import priralio.phoneinfo.db.DBLogicFactory;
import priralio.phoneinfo.db.PIDBField;
import priralio.phoneinfo.main.PIMain;

import yoyozo.config.YConf;
import yoyozo.queue.Queuex;
import yoyozo.template.Statex;
import yoyozo.util.SpeedGun;
import yoyozo.util.Timex;
import yoyozo.util.Util;

// sending and reporting

/**
 * SendAndReportClient
 */
public class SRClient extends Statex implements Runnable{

	/**
	 * False from a successful send until a type-3 response is handled; doAbnormal sets it back to
	 * true.
	 */
	boolean			mCanSend = true; 
	
	SessionBean		mSession = null;
	PIMain			M = null; 
	Hashtable<String, String>	mNetData = new Hashtable<String, String>();
	
	Map<String, String>			mData = null; 
	PIPacket		mNet = null;
	DBLogic			mDBLogic = null;
	Queuex<HashMap<String, String>>			mSendQue = null;
	DupChecker		mDupChecker = null;
	
	SpeedGun 		sg =  new SpeedGun();
    

    /**
     * 생성자.
     * @param m
     * @param session
     */
    public SRClient (PIMain m, SessionBean session) {
    	
    	M = m;
    	mSendQue = m.mSendQue;
    	mSession = session;
    	mDupChecker = M.mDupChecker;
		
    	mDBLogic = DBLogicFactory.getDBLogic(M);
		
    	mNet = new PIPacket(session.getIp(), session.getPort());
    	setName("PI" + this.getClass().getSimpleName());
    	M.mLogger.info("{}=[{}] starts.", getName(), mSession);
		
    	setStatus(888006);
	}   
    
    @Override
    public void run() {
    	startStatex();
    }
    
    /**
     * CP의 Thread가 사용 중인지 정보를 리턴한다.
     * @return
     */
    public boolean isSending() {
    	// mData is replaced only by a pop while sending is allowed, so this stays true after the
    	// response until a pop returns null.
    	if(mData != null)
    		return true;
    	return false;
    }
    
	long		mSubmitTimeout = 0;
	int 		mSocketTimeout = 0;
	public void doPreparation() {
		
		// The setting is in minutes; 3 gives 180000 ms, and 0 turns off the age check in
		// isSubmitTimeout.
		mSubmitTimeout = YConf.getInt("pi.submit_timeout.minute")*60000;
		if(mSubmitTimeout < 0) {
			M.mLogger.error("pi.submit_timeout.minute is invalid.");
			setStatus(888002);
			return;
		}
		
		mSocketTimeout = YConf.getInt("pi.socket.timeout");
		// A value of 0 is kept as it is; only a negative value is replaced.
		if (mSocketTimeout < 0) {
			mSocketTimeout = 5000;
			M.mLogger.warn("pi.socket.timeout is under 0. new timeout value = [{}]", mSocketTimeout);
		}
		
		setStatus(888001);
	} // doPreparation()
	
	
	/**
	 * 큐에 데이터가 있으면 PI 서버로 전송하고,
	 * 서버에서 수신한 메시지를 처리한다.
	 */
    public void doNormal() {
    	
    	int 			n_res = 0;
		
		// No pop while a response is pending, so mData still holds the sent record when
		// doNormalDeliver writes the result into it.
		if(mCanSend) 
			mData =  mSendQue.pop();
		
		if(mCanSend && mData != null)
		{
			n_res = sendDeliver();
			if(n_res < 0) {
				setStatus(888001);
			}
		}
		
		// Runs on every pass, whether or not anything was sent, so reports and pings are handled
		// while a response is pending.
		n_res = procRcv();
		if(n_res < 0) {
			setStatus(888001);
		}
    	
	} // doNormal()
	
	
	int sendDeliver() {
		int n_res = 0;
		
		// 메시지전송이 가능한 상태임. 
		
		String		tr_num = mData.get(PIDBField.TR_NUM);
		String		dstaddr = mData.get(PIDBField.TR_PHONE);
		
		if(isSubmitTimeout(mData.get(PIDBField.TR_SENDDATE))) {
			M.mLogMsg.warn("old req time. K=[{}]", tr_num);
			
			// Expired and duplicate records return the update count, not -1, and leave mCanSend
			// true, so the next pass pops another record.
			n_res = updateResult("11", null, "2", tr_num);
			return n_res;
		}
		
		String		key_for_dup = dstaddr;
	    	
		// The duplicate key is the phone number alone; doNormalDeliver registers it when the
		// server answers with result 18.
		if(mDupChecker.containsKey(key_for_dup)) {
			M.mLogMsg.warn("can't send. bsc same message(phone number) K=[{}] DA=[{}]", tr_num, RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr));
			
			n_res = updateResult("99", null, "2", tr_num);
			return n_res;
		}
	    
		mData.put(PIField.TID, "2");
		mData.put(PIField.ID, mSession.getId());
		mData.put(PIField.DSTADDR, dstaddr);
		mData.put(PIField.SN, tr_num);
		    	    
		boolean 	b_res = mNet.send(2, convertToHashtable(mData));
		if(b_res == false) {
			// 재전송 대기 상태로 되돌린다.
			M.mLogger.error("can't send. DA=[{}] err=[{}]", RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr), mNet.getErrMsg());
			// The count from the retry update is not used; the -1 return is what doNormal acts on.
			n_res = mDBLogic.updateOnSubmitResToRetry(mData);
			
			// 연결을 끊는다.
			setStatus(888001);
			return -1;
		} 

		mCanSend = false;
		
		M.mLogMsg.info("DLV U=[{}] DA=[{}] K=[{}] T=[{}]", mSession.getId(), RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr), tr_num, mDBLogic.getRunningTime());
		
		return 0;
	}
    
    int procRcv() {
    	int		n_res = mNet.waitMessage();
		switch(n_res) {
			case 3 :
				// On failure this returns before mCanSend is reset, so no new record is popped.
				n_res = doNormalDeliver();
				if(n_res < 0) 
					return -1;
				
				mCanSend = true;
				
				M.mLogMsg.info("DAK U=[{}] DA=[{}] K=[{}] R=[{}]", mSession.getId(), RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, mNet.getString(PIField.DSTADDR)), mNet.getInt(PIField.SN) + "", mNet.getInt(PIField.RESULT));
				break;
				
			case 4 :
			case 6 :
				doNormalReport();
				break;

			case 100 :
				M.mLogMsg.info("PONG T[RECV] U=[{}]", mSession.getId());
				break;
				
 			case -100 :
 				// 수신 대기 중: DB 연결 확인 및 필요 시 핑 전송
    			mNetData.clear();
    			
    			// Checks the DB only after more than 5000 ms without DB activity.
    			if (System.currentTimeMillis() - mDBLogic.lastActiveTime() > 5000) {
					if(mDBLogic.checkConnection() == false) {
						M.mLogger.error("can't check db connection. err=[{}]", mDBLogic.getErrMsg());
						return -1;
					}
				}
				

    			if(System.currentTimeMillis() - mNet.getLastUsedTime() > mSocketTimeout)
    			{
    				// A failed ping is not treated as an error here; a broken socket shows up on a
    				// later waitMessage.
    				boolean b_res = mNet.send(100, mNetData);
    				if(b_res) {
    				M.mLogMsg.info("PING T=[RECV] U=[{}]", mSession.getId());
    				}
    			}
				break;
				
			default :
				// Every other code, including negative read errors, makes doNormal change the
				// status.
				M.mLogger.warn("can't read. n_res=[{}] err=[{}]", n_res, mNet.getErrMsg());
				return -1;
		} // switch()
		
		return 0;
    }
    
    
    /**
     * Map으로 있는 Data를 MapToTable로 복사한 후 Hashtable로 리턴합니다.
     * @param mapData
     * @return
     */
    Hashtable<String, String> convertToHashtable(Map<String,String> mapData)
    {
        Hashtable<String, String> MapToTable = new Hashtable<String, String>();
        try
        {
            // Hashtable rejects null values, so a null value is left out: an absent field is
            // sent as absent and bound as SQL NULL.
            for (Map.Entry<String, String> entry : mapData.entrySet())
            {
                if (entry.getValue() != null) MapToTable.put(entry.getKey(), entry.getValue());
            }
            return MapToTable;
        }
        catch (Exception e)
        {
            M.mLogger.warn("can't read data. err=[{}]", e.getMessage());
            // A null map also ends here, because iterating it throws.
            return null;
        }
    }
    
    /**
     * CP로 부터 응답이 오면, DB를 업데이트한다
     */
    int doNormalDeliver() {
    	int n_res = 0;

    	// 1. parse
    	int    result = mNet.getInt(PIField.RESULT);
    	String dstaddr = mNet.getString(PIField.DSTADDR);
    	int    sn = mNet.getInt(PIField.SN);
    	
    	String tr_num = sn + "";
    	
    	
    	// 2. db update
    	switch(result) {
    		case 0: // 성공 
    			// Each response case stores send status "1" and the current 14-digit time.
    			n_res = updateResult("00", Timex.toFormat14(), "1", tr_num);
    			
    			if(n_res < 0) {
    				return -1;
    			}
    				
    			return 0;
    		
    		case 18: // 이통사 전송 중복 실패
    			// Later records for this phone number are refused in sendDeliver with result "99".
    			mDupChecker.reg(dstaddr);
    			
    			n_res = updateResult("18", Timex.toFormat14(), "1", tr_num);
        		if(n_res == 0) {
        			M.mLogMsg.warn("can't update status after sending. K=[{}]", tr_num);
        		} 
        		  			
    			if(n_res < 0) {
    				return -1;
    			}
    			
    			break;
    		
    		case 1: // 이통사 전송 성공
                n_res = updateResult("01", Timex.toFormat14(), "1", tr_num);
               
                if(n_res < 0) {
                    return -1;
                }
    			
    			break;    			
    			
    		case 20:
    			M.mLogMsg.info("unknown error U=[{}] DA=[{}] K=[{}] R=[{}]", mSession.getId(), RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr), tr_num, result);
    			
    			n_res = updateResult("20", Timex.toFormat14(), "1", tr_num);
    			if(n_res < 0) {
    				return -1;
    			}
    			
    			break;
    			
    		case 22:
    			M.mLogMsg.info("phone number is wrong (not exist) U=[{}] DA=[{}] K=[{}] R=[{}]", mSession.getId(), RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr), tr_num, result);
    			
    			n_res = updateResult("22", Timex.toFormat14(), "1", tr_num);
    			if(n_res < 0) {
    				return -1;
    			}
    			
    			break;  
    			
    		default: // 실패
    			// No zero padding here: result 5 is stored as "5", while doNormalReport stores
    			// "05".
    			n_res = updateResult(result + "", Timex.toFormat14(), "1", tr_num);

    			if(n_res < 0) {
    				return -1;
    			}
    			
    	} // switch()

    	return 0;
    }
    
    /**
     * Report 처리 
     */
    void doNormalReport() {
    	
    	// 1. parse
    	int    result = mNet.getInt(PIField.RESULT);
    	String dstaddr = mNet.getString(PIField.DSTADDR);
    	String    sn = String.valueOf(mNet.getInt(PIField.SN));
    	String telco = mNet.getString(PIField.TEL);
    	String model = mNet.getString(PIField.MODEL);
    	String mms = mNet.getString(PIField.MMS_YN);
    	String lcdsize = mNet.getString(PIField.SIZE);
    	String smart = mNet.getString(PIField.SMART_YN);
    	
    	String delivertime = Timex.toFormat14(System.currentTimeMillis());
    	
    	M.mLogMsg.info("RPT U=[{}] DA=[{}] K=[{}] R=[{}]", mSession.getId(), RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr), sn, result);

    	// 2. make message
    	String code = "";
    	// Pads to two digits: 5 becomes "05" and 12 stays "12"; the result then goes through
    	// mCodeMapper.
    	if(result < 10)	code = "0" + result;
    	else code =  result + "";

		code = M.mCodeMapper.convert(code);
		
		telco = M.mSchemaConverter.convertTelcoType(telco);
		
    	// Reports use mNetData and do not touch mData or mCanSend, so they can arrive between a
    	// send and its response.
    	mNetData.put(PIDBField.TR_SENDSTAT, "2");
    	mNetData.put(PIDBField.TR_RSLTSTAT, code);
    	mNetData.put(PIDBField.TR_RSLTDATE, delivertime);
    	mNetData.put(PIDBField.TR_NET, telco);
    	mNetData.put(PIDBField.TR_NUM, sn);
    	mNetData.put(PIDBField.TR_MODEL, model);
    	mNetData.put(PIDBField.TR_MMS, mms);
    	mNetData.put(PIDBField.TR_LCDSIZE, lcdsize);
    	mNetData.put(PIDBField.TR_SMART, smart);

    	String ack_result = "";
    	
		// 3. DB
		int n_res = mDBLogic.updateResult(convertToHashtable(mNetData));
		if(n_res < 0) {//--업데이트가 실패할 경우
			ack_result = "1";	// 실패
			
			M.mLogger.error("can't update result. U=[{}] K=[{}] DA=[{}] err=[{}]", mSession.getId(), sn, RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr), mDBLogic.getErrMsg());
		} else {
        	if(n_res == 0) {
        		M.mLogMsg.warn("update count is 0 U=[{}] K=[{}] DA=[{}]", mSession.getId(), sn, RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr));
        	}
        	
        	// An update of 0 rows still gets ack "0"; only a failed update gets "1".
        	ack_result = "0"; // 성공
		}
		
    	ReportAck(ack_result);
    	
		M.mLogMsg.info("RAK U=[{}] DA=[{}] K=[{}] R=[{}] T=[{}]", mSession.getId(), RegularExpression.ConvertPNFromNumToStar(M.mLogHidePhoneNumber, dstaddr), sn, ack_result, mDBLogic.getRunningTime());
    	
    }
    
    /**
     * 결과 Ack를 전송한다.
     */
    void ReportAck(String result) {
    	mNetData.put(PIField.RESULT, result);
    	
    	// Sends all of mNetData, including the DB fields just set, with RESULT added. A failed
    	// send is only logged.
    	boolean b_res = mNet.send(7, convertToHashtable(mNetData));
    	if(b_res == false) {
    		M.mLogger.error("can't RPT ACK. err=[{}]", mNet.getErrMsg());
    	}
    }
    
    
    /**
     * Writes into mData and so needs a current record. A null reportdate is left out by
     * convertToHashtable. Returns the DB count: negative on failure, 0 when no row matched.
     */
    int updateResult(String rslt, String reportdate, String code, String msgkey) {
   
    	rslt = M.mCodeMapper.convert(rslt);
    	
    	mData.put(PIDBField.TR_RSLTSTAT, rslt);
    	mData.put(PIDBField.TR_RSLTDATE, reportdate);
    	mData.put(PIDBField.TR_SENDSTAT, code);
    	mData.put(PIDBField.TR_NUM, msgkey);
    	
		int n_res = mDBLogic.updateResult(convertToHashtable(mData));
		if(n_res == 0)
			M.mLogger.warn("update count is 0. D=[{}]", msgkey + "," + rslt + "," + reportdate + "," + code);
		else if(n_res < 0) {
			M.mLogger.error("update fail. ecode=[{}] err=[{}]", mDBLogic.getErrCode(), mDBLogic.getErrMsg());
		}
		
		return n_res;
    }
    
    
    
    /**
     * 리소스를 정리한 후 잠시 대기하고, DB 및 소켓 리소스를 다시 생성한다.<br>
     * 모두 성공하면 준비 완료 상태로 진입한다.<br> 
     *
     */
    public void doAbnormal() {
    	int n_res = 0;
    	int reconnectionTime = 0;
    	
    	mCanSend = true;
    	

    	mNet.close();
    	mDBLogic.clearAllPreparedStatements();
    	mDBLogic.close();
    	
    	reconnectionTime = M.mReconnectionManager.getConnectionTime();
		// The wait comes from the reconnection manager and happens before every attempt.
		Util.sleep(reconnectionTime);
		
		
		
		// Each part adds 1 or -1. The socket is tried only when the DB gives 1, so the total
		// reaches 2 only when both succeed.
		n_res = n_res + doAbnormalForDB();
		
		// 정상이면 소켓 연결
		if(n_res > 0) {
			n_res = n_res + doAbnormalForPacket();
		} else {
			mNet.close();
		}
	    
		// 2개의 모듈의 상태가 모두 정상이면 준비 완료 상태로 진입한다.
    	if(n_res >= 2) {
    		M.mLogger.info(getName() + "=[{}] is ready to execute.", mSession.getId());
    		setStatus(888000);
    	}
    }
    
    
    boolean isSubmitTimeout(String reqtime) {
    	long		time = 0;
		
    	if(mSubmitTimeout == 0) 
    		return false;
		
		// reqtime is a 14-digit time. With a 180000 ms timeout, a record four minutes old gives
		// 240000 > 180000 and counts as expired.
		time = Timex.toMillis14(reqtime);
		if(System.currentTimeMillis() - time  > mSubmitTimeout)
			return true;
		
		return false;
    }
    
    
    int doAbnormalForDB(){
    	// DB 
		mDBLogic.clearAllPreparedStatements();
    	mDBLogic.close();
    	
    	if(mDBLogic.createConnection() == false) {
        	M.mReconnectionManager.setReconnectionStatus("E_DB_CONNECTION_FAIL");
    		M.mLogger.error("can't connect to DB. err=[{}]", mDBLogic.getErrMsg());
    		return -1;
    	}
    	
 		// The reconnection status names the step that failed, either the connection or the
 		// statements.
 		if(mDBLogic.makePreparedStatements() < 0) {
 			
        	M.mReconnectionManager.setReconnectionStatus("E_DB_PREPARED_STATEMENTS_FAIL");
    		M.mLogger.error("can't makePreparedStatements");
    		return -1;
    	}
 		M.mLogger.debug("db resources is ready");
 		
 		return 1;
    }
    
    /**
	 * 핑퐁 메시지를 전송한다.
	 * 
	 * @return
	 */
	int doPingPong() {
		mNetData.clear();
		mNetData.put(PIField.RESULT, "1");
		
		boolean b_res = false;
		// Sends type 100 with RESULT "1", the same type the idle branch of procRcv uses for its
		// ping.
		b_res = mNet.send(100, convertToHashtable(mNetData));
		if(b_res == false) {
			M.mLogger.error("can't ping. err=[{}]", mNet.getErrMsg());
			return -1;
		}
		M.mLogMsg.info("PING T=[SEND] U=[{}]", mSession.getId());
		
		return 0;
	}
	
    /**
     * socket을 설정한다.
     * @return
     */
    int doAbnormalForPacket(){
    	// mNet
		mNet.close();
    	if(mNet.makeSocket(0) == false) {
    		M.mReconnectionManager.setReconnectionStatus("E_SOCKET_MAKE_FAIL");
    		M.mLogger.error("can't make socket. err=[{}]", mNet.getErrMsg());
    		return -1;
    	}
    	
      	mNetData.clear();
      	mNetData.put(PIField.ID, mSession.getId());
      	mNetData.put(PIField.PWD, mSession.getPwd());
      	mNetData.put(PIField.TID, System.currentTimeMillis() + "");
		
    	// Bind: type 0 carries the id, password and the current millisecond time as TID. The reply
    	// must be type 1 with RESULT 0.
    	boolean b_res = mNet.send(0, convertToHashtable(mNetData));
    	if(b_res == false) {
    		M.mReconnectionManager.setReconnectionStatus("E_SOCKET_BIND_FAIL");
    		M.mLogger.error("can't connect to LGU+ PI Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
    		return -1;
    	}
    	
		int n_res = mNet.waitMessage();
		if(1 != n_res) {
    		M.mReconnectionManager.setReconnectionStatus("E_SOCKET_BIND_FAIL");
			M.mLogger.error("can't connect to LGU+ PI Server with=[{}]. err=[{}]", mSession, "no bind ack. res=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
			return -1;
		}
		
		int code = mNet.getInt(PIField.RESULT);
		if(0 != code) {
    		M.mReconnectionManager.setReconnectionStatus("E_AUTH_FAIL");
			// The description is looked up with both the message type and the result code.
			M.mLogger.error("can't auth to LGU+ PI Server with=[{}]. code=[{}] desc=[{}]", mSession, code, M.mResultDescriptor.getDescription(n_res, code));
			return -1;
		}
		
		// 연결 후 타임아웃을 정한다.
		mNet.setSoTimeOut(5000);
		
		M.mLogger.info(getName() + "=[{}] is connected to LGU+ PI Server", mSession);
		
		return 1;
    }
}
