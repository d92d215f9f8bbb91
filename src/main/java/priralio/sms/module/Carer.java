/*
 * Runs background upkeep on the SMS send table, driven by the Statex status cycle. On the first
 * normal cycle, on each day change and after every reconnect, it optionally creates tables, then
 * rebuilds its log-table queries and prepares statements. Each normal cycle prunes the shared
 * duplicate checker. When SMS sending is on, the cycle then copies the rows from selectDataToMove
 * into the log table, deletes them from the send table and marks rows older than sms.timeout.hour
 * as timed out. It then sleeps 2 s and checks the connection. A DB failure sets 888001, and
 * doAbnormal waits 5 s, reconnects and, on success, sets 888000.
 */
package priralio.sms.module;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import priralio.common.DupChecker;
import priralio.sms.db.DBLogic;
import priralio.sms.db.DBLogicFactory;
import priralio.sms.db.SMSDBField;
import priralio.sms.main.SMSMain;

import yoyozo.config.YConf;
import yoyozo.sql.error.DBErrorCode;
import yoyozo.template.Statex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * 
 * <pre>
 * 1.설명 : moves sent data into the log table and expires timed-out messages
 * 
 * </pre>
 */
public class Carer extends Statex implements Runnable {

    SMSMain M = null;

    /**
     * Day (yyyyMMdd) of the last successful rebuildDBResources. An empty value forces a rebuild on
     * the next doNormal, which is how both startup and doAbnormalForDB trigger one.
     */
    String mUpdatedDay = "";
    /**
     * Time in millis of the last expire pass that selected no rows; the initial 0 lets the first
     * pass run at once.
     */
    long mLastExpireDate = 0;

    int mExpireHour = 0;
    DBLogic mDBLogic = null;

    HashMap<String, String> mParams = new HashMap<String, String>();

    DupChecker mDupChecker = null;

    boolean mIsUsingLogTable = true;
    boolean mIsUsingSMSService = false;

    /**
     * Set from mysql.autoincrement.reset; when true, moveData leaves the row with the largest
     * TR_NUM in the send table.
     */
    boolean mIsKeepingMaxValue = false;

    public Carer(SMSMain m) {
        M = m;
        mDupChecker = M.mDupChecker;
        mDBLogic = DBLogicFactory.getDBLogic(M);

        // This name, SMSCarer, is also passed to rebuildQuerysForLog.
        setName("SMS" + getClass().getSimpleName());
        M.mLogger.info("{} starts.", getName());

        setStatus(888006);
    }

    @Override
    public void doPreparation() {
        mExpireHour = YConf.getInt("sms.timeout.hour");

        // Zero or negative hours are refused with 888002, so expireData never computes a cutoff at
        // or after the current time.
        if (mExpireHour <= 0) {
            M.mLogger.error("sms.timeout.hour in configuration is invalid.");
            setStatus(888002);
        }
        else {
            setStatus(888001);
        }

        // Only the exact value unuse turns the log table off, and with it both moveData and log
        // table creation.
        if ("unuse".equals(YConf.get("log.interval"))) {
            mIsUsingLogTable = false;
        }

        if ("on".equals(YConf.get("agent.use.sms"))) {
            mIsUsingSMSService = true;
        }
        else {
            mIsUsingSMSService = false;
        }

        if ("y".equalsIgnoreCase(YConf.get("mysql.autoincrement.reset"))) {
            mIsKeepingMaxValue = true;
        }
        else {
            mIsKeepingMaxValue = false;
        }
    }

    @Override
    public void run() {
        startStatex();
    }

    @Override
    public void doNormal() {
        boolean b_res = false;

        // Runs on the first call, because mUpdatedDay starts empty, and whenever the day string
        // changes. On failure the day is not recorded, so the next doNormal tries again.
        if (!mUpdatedDay.equals(Timex.toFormat("yyyyMMdd"))) {
            if (rebuildDBResources() < 0) {
                setStatus(888001);
                
                return;
            }

            mUpdatedDay = Timex.toFormat("yyyyMMdd");
        }

        // The connection check comes after this work and the 2 s pause, so a dead connection shows
        // up here only after this cycle's queries have run.
        doNormalSMSService();

        Util.sleep(2 * 1000);

        /*
         * check database connection
         */
        b_res = mDBLogic.checkConnection();
        if (!b_res) {
            setStatus(888001);
            return;
        }
    }

    void doNormalSMSService() {

        int n_res = 0;

        // Pruning runs every cycle, even when SMS sending is off.
        mDupChecker.pruner();

        if (!mIsUsingSMSService) {
            return;
        }

        if (mIsUsingLogTable) {
            n_res = moveData();

            if (n_res < 0) {
                setStatus(888001);
                return;
            }
        }

        // Expiry runs whether or not the log table is used. A failed move returns early and skips
        // expiry for this cycle.
        n_res = expireData();

        if (n_res < 0) {
            setStatus(888001);
            return;
        }

    }

    int expireData() {

        // After a pass that selects no rows, later passes wait 600000 ms (10 min). mLastExpireDate
        // is updated only on an empty result, so while timed-out rows keep turning up a pass runs
        // every cycle.
        if (System.currentTimeMillis() - mLastExpireDate < 600000) {
            return 0;
        }

        Hashtable<String, String> params = new Hashtable<String, String>();
        List<HashMap<String, String>> list = null;

        // The cutoff is now minus mExpireHour hours; with 24 it lies 24 × 3600000 = 86400000 ms
        // back. The long literal keeps the product from overflowing int.
        params.put("DATE14", Timex.toFormat14(System.currentTimeMillis() - 3600000L * mExpireHour));

        list = mDBLogic.selectDataToExpire(params);

        int n_res = 0;

        if (list == null) {
            M.mLogger.error("can't select data to expire. err=[{}]", mDBLogic.getErrMsg());
            return -1;
        }

        M.mLogger.debug("select count=[{}] to expire.", list.size());

        // Stops at the first negative update. A row whose update touches nothing only triggers a
        // warning, and the loop goes on.
        for (int i = 0; i < list.size(); i++) {
            n_res = expire(list.get(i));

            if (n_res < 0) {
                return n_res;
            }
        }

        if (list.size() == 0) {
            mLastExpireDate = System.currentTimeMillis();
        }

        // Returns the number of rows selected, not the number actually updated.
        return list.size();
    }

    int expire(HashMap<String, String> data) {

        int n_res = 0;

        HashMap<String, String> params = new HashMap<String, String>();

        /*
         * 11: message sending is timeout.
         */

        String code = "11";

        // Code 11 marks a send timeout; it goes through mCodeMapper, so the stored value is
        // whatever the mapper returns for it.
        code = M.mCodeMapper.convert(code);

        params.put(SMSDBField.TR_RSLTSTAT, code);
        // Result date and network are stored as explicit nulls; TR_NUM alone identifies the row to
        // update.
        params.put(SMSDBField.TR_RSLTDATE, null);
        params.put(SMSDBField.TR_NET, null);

        params.put(SMSDBField.TR_NUM, data.get(SMSDBField.TR_NUM)); // msgkey

        n_res = mDBLogic.updateResult(params);

        if (n_res < 0) {
            M.mLogger.error("can't update result. I=[{}] err=[{}]", params, mDBLogic.getErrMsg());
            return n_res;
        }

        if (n_res == 0) {
            M.mLogger.warn("can't update result cnt=0. I=[{}]", params);
            return 0;
        }

        M.mLogMsg.info("K=[{}] is expired", params.get(SMSDBField.TR_NUM));

        return n_res;
    }

    /**
     * <pre>
     * 1. 설명 : index of the record with the largest TR_NUM, which is left in the send table
     *           (-1 unless mysql.autoincrement.reset is set)
     * </pre>
     */
    int findMaxValue(List<HashMap<String, String>> list) {

        int max = -1;
        int key = -1;

        int max_index = -1;

        // When disabled, -1 never matches an index, so moveData moves every row.
        if (!mIsKeepingMaxValue) {
            return max_index;
        }

        // Strict > keeps the first of equal keys; e.g. TR_NUM values 7, 12, 9 give index 1. An
        // empty list leaves -1, and an exception is swallowed, returning the index found so far.
        try {
            for (int i = 0; i < list.size(); i++) {
                key = Util.atoi(list.get(i).get(SMSDBField.TR_NUM));

                if (key > max) {
                    max = key;
                    max_index = i;
                }
            }
        }
        catch (Exception e) {
        }

        return max_index;

    }

    int moveData() {

        List<HashMap<String, String>> list = null;

        list = mDBLogic.selectDataToMove(null);

        int n_res = 0;

        if (list == null) {
            M.mLogger.error("can't select data to move. err=[{}]", mDBLogic.getErrMsg());
            return -1;
        }

        /*
         * data is exists or long running
         */
        if (mDBLogic.getRunningTime() > 30 || list.size() > 0) {
            M.mLogMsg.info("select data to move. CNT=[{}] T=[{}]", list.size(), mDBLogic.getRunningTime());
        }

        // The skipped row is still counted in the value returned below.
        int index_not_to_move = findMaxValue(list);

        for (int i = 0; i < list.size(); i++) {

            if (index_not_to_move == i) {
                continue;
            }

            n_res = move(list.get(i));

            if (n_res < 0) {
                return n_res;
            }
        }

        // Returns the rows selected, including a skipped one. Only a negative move aborts the
        // loop, so a delete that removes nothing lets it continue.
        return list.size();
    }

    int move(HashMap<String, String> data) {

        DBErrorCode db_error_code = null;

        int n_res = 0;
        String msgkey = data.get(SMSDBField.TR_NUM); // msgkey

        /*
         * insert into msg log data
         */
        n_res = mDBLogic.insertDataIntoLog(data);

        /*
         * long running
         */
        if (mDBLogic.getRunningTime() > 30) {
            M.mLogMsg.info("insert into msg log. K=[{}] T=[{}]", msgkey, mDBLogic.getRunningTime());
        }

        // I0001 (row already in the log) and F0005 (log table not found) are treated as non-fatal
        // and fall through to the delete below. Any other insert error returns before the delete,
        // so that row stays in the send table.
        if (n_res < 0) {
            db_error_code = mDBLogic.getDBErrorCode();

            if ("I0001".equals(db_error_code.getErrorCode())) {
                M.mLogger.warn("data exists K=[{}]", msgkey);
            }
            else if ("F0005".equals(db_error_code.getErrorCode())) {
                M.mLogger.warn("the log table is not found. K=[{}] REQDATE=[{}]", msgkey, data.get(SMSDBField.TR_SENDDATE));
            }
            else {
                M.mLogger.error("can't insert data K=[{}] UC=[{}] ecode=[{}] err=[{}]", msgkey, n_res,
                    mDBLogic.getErrCode(), mDBLogic.getErrMsg());

                return n_res;
            }

        }

        /*
         * 로그 테이블에 넣은 데이터 삭제
         */
        n_res = mDBLogic.deleteFromSendData(data);

        /*
         * long running
         */
        if (mDBLogic.getRunningTime() > 30) {
            M.mLogMsg.info("delete from send table. K=[{}] T=[{}]", msgkey, mDBLogic.getRunningTime());
        }

        // A zero count is logged as an error but returned as 0, which moveData does not count as a
        // failure.
        if (n_res <= 0) {
            M.mLogger.error("can't delete from sending data. K=[{}] UC=[{}] err=[{}]", msgkey, n_res,
                mDBLogic.getErrMsg());
        }

        return n_res;
    }

    /**
     * Stops at the first negative result. The MO tables take their names from smsmo.table.recv and
     * smsmo.table.recvmap, each passed with the query names for the table and for its indexes.
     */
    int createTables() {
        int n_res = 0;

        if ("on".equals(YConf.get("agent.use.sms"))) {
            n_res = mDBLogic.createSendTable();
            if (n_res < 0) { return n_res; }

            if (mIsUsingLogTable) {
                n_res = mDBLogic.createLogTable();
                if (n_res < 0) { return n_res; }
            }
        }

        if ("on".equals(YConf.get("agent.use.smsmo"))) {
            n_res = mDBLogic.createTable(YConf.get("smsmo.table.recv"), "create_mo_table",
                "create_mo_table_indexes");
            if (n_res < 0) { return n_res; }

            n_res = mDBLogic
                .createTable(YConf.get("smsmo.table.recvmap"), "create_mo_map_table", "create_mo_map_table_indexes");
            if (n_res < 0) { return n_res; }
        }

        return 0;
    }

    int rebuildDBResources() {
        int n_res = 0;
        
        if ("y".equalsIgnoreCase(YConf.get("table.auto.creation"))) {
	        n_res = createTables();        	
            if (n_res < 0) { return n_res; }
        }

        /* rebuild queries for the log table */
        mDBLogic.clearAllPreparedStatements();

        // Statements are cleared first, then the log queries are rebuilt under this thread's name,
        // and only then are all statements prepared again.
        if (!mDBLogic.rebuildQuerysForLog(getName())) {
            M.mLogger.error("can't rebuildQuerysForLog. E=[{}]", mDBLogic.getErrMsg());
            return -1;
        }

        if (mDBLogic.makePreparedStatements() < 0) {
            M.mLogger.error("can't makePreparedStatements. E=[{}]", mDBLogic.getErrMsg());
            return -1;
        }

        M.mLogger.debug("rebuildDBResources is done.");

        return 0;
    }

    @Override
    public void doAbnormal() {

        int res = 0;

        // Waits 5 s before each reconnect attempt. A failure leaves the status unchanged; only a
        // success sets 888000.
        Util.sleep(5000);

        res = doAbnormalForDB();

        if (res < 0) {
            return;
        }

        M.mLogger.info(getName() + " is ready to execute.");
        setStatus(888000);
    }

    int doAbnormalForDB() {
        /*
         * force rebuildDBResources on the next doNormal
         */
        mUpdatedDay = "";

        /*
         * clear all pstmt
         */
        mDBLogic.clearAllPreparedStatements();
        // The old statements and connection are released before reconnecting. The log queries are
        // not rebuilt here; the next doNormal does that, because mUpdatedDay was just cleared.
        mDBLogic.close();

        if (!mDBLogic.createConnection()) {
            M.mLogger.error("can't connect to DB. ecode=[{}] err=[{}]", mDBLogic.getErrCode(), mDBLogic.getErrMsg());
            return -1;
        }

        if (mDBLogic.makePreparedStatements() < 0) {
            M.mLogger.error("can't makePreparedStatements. E=[{}]", mDBLogic.getErrMsg());
            return -1;
        }

        M.mLogger.debug("db resources is ready");
        // Returns 1 on success and -1 on failure; doAbnormal checks only for a negative value.
        return 1;
    }

    @Override
    public void doRequestStop() {

        // Releases the prepared statements and the connection when a stop is requested.
        mDBLogic.clearAllPreparedStatements();
        mDBLogic.close();

        M.mLogger.info("{} stopped", getName());
    }
}
