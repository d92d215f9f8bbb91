package priralio.sms.module;

import java.util.HashMap;
import java.util.List;

import priralio.common.TimeChecker;
import priralio.sms.db.DBLogic;
import priralio.sms.db.SMSDBField;
import priralio.sms.main.SMSMain;

import yoyozo.queue.Queuex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * MO_MAP에 있는 매핑을 찾아서 알람 처리
 * 자동 답장 처리
 * 주기가 있는 스레드가 아니기 때문에 Statex 상속을 받지 않음
 *
 */
public class MoMapHandler {
    SMSMain M = null;

    Queuex<HashMap<String,String>> mSendQue = null;
    DBLogic mDBLogic = null;

    public MoMapHandler(SMSMain main, DBLogic dblogic) {
        M = main;
        mSendQue = M.mSendQue;

        mDBLogic = dblogic;
    }

    /**
     * 전달 받은 데이터로 알람을 보내고 자동 답장을 처리한다.
     *
     * @param mo_data MO 데이터
     * @return 조회된 매핑 개수, 조회 실패 시 -1
     */
    public int handleMO(HashMap<String,String> mo_data) {
        // MO MAP 테이블에서 매핑 정보를 조회한다.
        List<HashMap<String,String> > list = mDBLogic.selectMoMap(mo_data);

        // A failed select returns -1 and handles nothing. No mapping rows gives 0.
        if (list == null) {
            M.mLogger.error("can't select mo map. err=[{}]", mDBLogic.getErrMsg());
            return -1;
        }

        // Each mapping row gets both an alarm check and an auto-reply check.
        for (int i=0; i<list.size(); i++) {
            // 알람 전송
            handleAlarm(mo_data, list.get(i));
            // 자동 답장
            handleAutoReply(mo_data, list.get(i));
        }

        return list.size();
    }

    // 아래 두개 필드는 local변수처럼 사용한다.
    TimeChecker mDayTimeChecker = new TimeChecker();
    /**
     * Shared fields: each call resets them through setTime. One instance must not be used by two
     * threads at once.
     */
    TimeChecker mNightTimeChecker = new TimeChecker();
    /**
     * 알람이 켜져있으면 시간에 따라 SMS를 넣는다.
     *
     * @param mo_data MO 데이터
     * @param map_data MO MAP 정보
     * @return 항상 0
     */
    int handleAlarm(HashMap<String,String> mo_data, HashMap<String,String> map_data) {
        // 알람이 켜져있으면 시간에 따라 SMS를 넣는다.
        if (!"Y".equalsIgnoreCase(map_data.get("ALARM_YN"))) {
            return 0;
        }

        // The setTime results are ignored.
        mDayTimeChecker.setTime(map_data.get("ALARM_DAY_TIME"));
        mNightTimeChecker.setTime(map_data.get("ALARM_NIGHT_TIME"));

        // 주간시간 확인
        if (mDayTimeChecker.isAllowedTime()) {
            // The day and night windows are checked independently. If both match, the alarm is
            // sent to both receiver lists.
            handleAlarmAndSendSMS(map_data.get("ALARM_DAY_RECEIVERS"), 
                                  map_data.get("ALARM_DAY_SENDER"), 
                                  map_data.get("ALARM_MSG"));
        }

        // 야간시간 확인
        if (mNightTimeChecker.isAllowedTime()) {
            handleAlarmAndSendSMS(map_data.get("ALARM_NIGHT_RECEIVERS"), 
                                  map_data.get("ALARM_NIGHT_SENDER"), 
                                  map_data.get("ALARM_MSG"));
        }

        return 0;
    }

    int handleAlarmAndSendSMS(String receiver_list, String sender, String msg) {
        String[] receivers = Util.explode(receiver_list, ",");

        for (int i=0; i<receivers.length; i++) {
            // Entries whose number is shorter than 10 characters are skipped. Insert failures are
            // logged by insertSMS, and 0 is still returned.
            String dstaddr = Util.getNumbers(receivers[i]);

            if (dstaddr.length() >= 10) {
                insertSMS(dstaddr, sender, msg);
            }
        }

        return 0;
    }

    int insertSMS(String dstaddr, String sender, String msg) {
        int n_res = 0;
        HashMap<String, String> data = new HashMap<String, String>();

        // SMS 보낼 메시지 생성
        data.clear();
        // The send date is the current time, so the row is due at once.
        data.put(SMSDBField.TR_SENDDATE, Timex.toFormat14());
        data.put(SMSDBField.TR_SENDSTAT, "0");
        data.put(SMSDBField.TR_MSGTYPE, "0");
        data.put(SMSDBField.TR_PHONE, dstaddr);
        data.put(SMSDBField.TR_CALLBACK, sender);
        data.put(SMSDBField.TR_MSG, msg);

        // DB에 SMS를 넣는다.
        n_res = mDBLogic.insertSMS(data);

        if (n_res < 0) {
            M.mLogger.error("can't insert SMS. data=[{}] err=[{}]", data, mDBLogic.getErrMsg());
        } 

        return n_res;
    }

    /**
     * 자동 응답이 켜져있다면 자동 응답 처리를 한다.
     *
     * @param mo_data MO 데이터
     * @param map_data MO MAP 정보
     * @return 0 - 성공 또는 대상 아님, -1 - 답장 등록 실패
     */
    int handleAutoReply(HashMap<String,String> mo_data, HashMap<String,String> map_data) {
        // 자동 응답이 켜져있다면 자동 응답 처리를 한다.
        if (!"Y".equalsIgnoreCase(map_data.get("AUTO_REPLY_YN"))) {
            return 0;
        }

        String msg = map_data.get("AUTO_REPLY_MSG");

        // MO 발신자에게 MO 수신 번호로 답장을 보낸다.
        int n_res = insertSMS(mo_data.get("MO_SENDER"), mo_data.get("MO_NUMBER"), msg);

		if (n_res < 0) {
			M.mLogger.error("can't auto reply.");
            return -1;
		}

        // MO TABLE 업데이트
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("MO_STATUS", "1");
        data.put("MO_REPLY_DATE", Timex.toFormat14());
        data.put("MO_REPLY_MSG", msg);
        data.put("MO_SN", mo_data.get("MO_SN"));

        n_res = mDBLogic.updateMO(data);
		// An update failure is only logged. The reply is already queued, so 0 is still returned.
		if (n_res < 0) {
			M.mLogger.error("can't reply info. err=[{}]", mDBLogic.getErrMsg());
		}

        return 0;
    }
}
