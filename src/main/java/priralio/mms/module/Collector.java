/*
 * Polls the database for rows to send and pushes each row onto the send queue it shares with
 * MMSMain. doAbnormal closes and reopens the DB connection, rebuilds the prepared statements and
 * the allowed-time window, and then sets status 888000. doNormal selects only when the queue is
 * empty, no sender is mid-send and the current time is allowed. Select or connection failures set
 * 888001. An invalid DB configuration or time window sets 888002.
 */
package priralio.mms.module;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import priralio.common.TimeChecker;
import priralio.mms.db.DBLogic;
import priralio.mms.db.DBLogicFactory;
import priralio.mms.main.MMSMain;

import yoyozo.config.YConf;
import yoyozo.queue.Queuex;
import yoyozo.sql.error.DBErrorType;
import yoyozo.template.Statex;
import yoyozo.util.Util;

/************************************************************
 * Send Data Collector Module
 ************************************************************/
public class Collector extends Statex implements Runnable {
    MMSMain M = null;

    Queuex<HashMap<String,String>> mSendQue = null;
    DBLogic mDBLogic = null;

    /**
     *  발송 허용 시간 확인용
     */
    TimeChecker mTimeChecker = null; 

    public Collector(MMSMain main) {
        setName(getClass().getName());

        M = main;
        mSendQue = M.mSendQue;

        // The DB access object comes from the factory for this MMSMain.
        mDBLogic = DBLogicFactory.getDBLogic(M);

        setName("MMS"+getClass().getSimpleName());
        M.mLogger.info("{} starts.", getName());
        setStatus(888001);
    }

    public void run() {
        startStatex();
    }

    public void doAbnormal() {
        mDBLogic.clearAllPreparedStatements();
        mDBLogic.close();
        // The 5-second pause stops a database that is down from being retried in a tight loop. On
        // failure the method returns without changing the status.
        Util.sleep(5000);
        if( mDBLogic.createConnection() == false) {
            M.mLogger.error("can't connect to DB. err=[{}]", mDBLogic.getErrMsg());
            return;
        }

        // A negative result means the statements could not be prepared. The method then returns
        // without logging or changing the status.
        if (mDBLogic.makePreparedStatements() < 0) {
            return;
        }

        /**
         * DB Collector 시간 셋팅
         */
        mTimeChecker = new TimeChecker();
        // The window is read from the configuration on every recovery. A missing or malformed
        // value stops the collector.
        if (mTimeChecker.setTime(YConf.get("co.start_time"), YConf.get("co.end_time")) == false) {
            M.mLogger.error("co.start_time or co.end_time in config file is invalid format or not exist.");
            setStatus(888002);
            return;
        }

        M.mLogger.info(getName() + " is ready to execute.");
        setStatus(888000);
    }

    /**
     * 조회 주기(ms)
     */
    int mSleepTime = 1000;
    public void doNormal() {
        // 일정 시간 기다린다
        Util.sleep(mSleepTime);

        // A new batch is selected only after the senders have taken every queued row.
        if (mSendQue.count() > 0) {
            return;
        }

        if (isReadyToCollectDataToSend() == false) {
            return;
        }

        // 발송이 불가능한 시간에는 DB select 조회도 하지 않는다.
        if (mTimeChecker.isAllowedTime() == false) {
            // Outside the allowed time, nothing is selected; the poll slows to 2 s and only checks
            // the connection.
            mSleepTime = 2000;
            checkDB();
            return;
        }

        // SEND MAP 테이블에서 데이터를 가져온다.
        List<HashMap<String,String>> list = mDBLogic.selectDataToSend();
        if (list == null) {
            M.mLogger.error("select fail. err=[{}]", mDBLogic.getErrMsg());
            // 죽어야 하는 에러가 아닌 경우 쓰레드 Restart
            DBErrorType db_error_type = mDBLogic.getDBErrorCode().getErrorType();
            // Only an invalid DB configuration stops the collector. Any other select error sets
            // 888001.
            if (db_error_type == DBErrorType.INVALID_DB_INFORMATION) {
                setStatus(888002);
            } else {
                setStatus(888001);
            }
            return;
        }

        // 데이터가 있으면 조회 텀을 짧게한다.
        if (list.size() > 0) { 
            // A non-empty batch keeps the next wait at 1 s. An empty one stretches it to 2 s.
            mSleepTime = 1000;
        } else {        
            mSleepTime = 2000;
        }

        // 너무 오래 걸렸거나 뭔가 값이 있는 경우 로그를 찍는다.
        if ((mDBLogic.getRunningTime() > 30) || (list.size() > 0)) {
            M.mLogMsg.info("select data to send. CNT=[{}] T=[{}]", list.size(), mDBLogic.getRunningTime());
        }

        // 데이터를 가져왔으면 큐에 집어넣는다.
        for (int i= 0; i<list.size(); i++) {
            mSendQue.push(list.get(i));
        }
    }

    void checkDB() {
        // 마지막 활동 후 2초가 지났으면 연결을 확인한다.
        if ((System.currentTimeMillis() - mDBLogic.lastActiveTime()) > 2000) {
            if (mDBLogic.checkConnection() == false) {
                setStatus(888001);
            }
        }
    }

    public void doRequestStop() {
        mDBLogic.clearAllPreparedStatements();
        mDBLogic.close();
        M.mLogger.info("{} is stop.", getName());
    }

    /**
     * Returns false if any sender in M.mHtSenders is still sending, and true for an empty map. The
     * loop does not stop at the first busy sender, so each busy sender is logged.
     */
    public boolean isReadyToCollectDataToSend() {

        Enumeration<String> keys = M.mHtSenders.keys();

        boolean read_to_send = true;

        boolean b_res = false;
        while (keys.hasMoreElements()) {

            String key = keys.nextElement();

            b_res = M.mHtSenders.get(key).isSending();
            if (b_res) {
                M.mLogger.info("send queue size is 0, but sender=[{}] is processing", M.mHtSenders.get(key));
                read_to_send = false;
            }
        }

        return read_to_send;
    }
}
