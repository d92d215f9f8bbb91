/*
 * Polls the database for rows to send and pushes them onto the send queue shared through PIMain.
 * doAbnormal reconnects, prepares statements, reads the co.start_time/co.end_time window and then
 * sets 888000. doNormal collects only when the queue is empty and no gateway client is sending;
 * outside the window it only checks the connection. The sleep between passes is 1 s after a
 * non-empty select and 2 s after an empty select or outside the window.
 */
package priralio.phoneinfo.module;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import priralio.common.TimeChecker;
import priralio.phoneinfo.db.DBLogic;
import priralio.phoneinfo.db.DBLogicFactory;
import priralio.phoneinfo.main.PIMain;

import yoyozo.config.YConf;
import yoyozo.queue.Queuex;
import yoyozo.sql.error.DBErrorType;
import yoyozo.template.Statex;
import yoyozo.util.Util;

public class Collector extends Statex implements Runnable {
	PIMain M = null;
	Queuex<HashMap<String, String>> mSendQue = null;
	DBLogic mDBLogic = null;

	TimeChecker mTimeChecker = null;

	/**
	 * The second setName wins, giving "PI" plus the simple class name. mTimeChecker stays null
	 * until doAbnormal succeeds, and doNormal depends on it.
	 */
	public Collector(PIMain m) {
		this.M = m;
		setName(getClass().getName());
		this.mSendQue = this.M.mSendQue;

		this.mDBLogic = DBLogicFactory.getDBLogic(this.M);

		setName("PI" + getClass().getSimpleName());
		this.M.mLogger.info("{} starts.", getName());
		setStatus(888001);
	}

	@Override
	public void run() {
		startStatex();
	}

	@Override
	public void doAbnormal() {
		// Statements and the connection are dropped first, so every reconnect starts from a closed
		// state.
		this.mDBLogic.clearAllPreparedStatements();
		this.mDBLogic.close();

		Util.sleep(5000L);

		boolean b_res = this.mDBLogic.createConnection();
		if (!b_res) {
			this.M.mLogger.error("can't connect to DB. err=[{}]", this.mDBLogic.getErrMsg());
			// A failed connect returns with the status unchanged.
			return;
		}

		int n_res = this.mDBLogic.makePreparedStatements();
		if (n_res < 0) {
			return;
		}

		this.mTimeChecker = new TimeChecker();
		if (!this.mTimeChecker.setTime(YConf.get("co.start_time"), YConf.get("co.end_time"))) {
			this.M.mLogger.error(
					"co.start_time or co.end_time in config file is invalid format or not exist.");
			// A bad time window sets 888002, unlike a failed connect.
			setStatus(888002);
			return;
		}
		this.M.mLogger.info(getName() + " is ready to execute.");
		setStatus(888000);
	}

	/**
	 * Sleep time for the next doNormal pass, in ms; it starts at 1000.
	 */
	int mSleepTime = 1000;

	@Override
	public void doNormal() {
		Util.sleep(this.mSleepTime);

		// A batch is collected only after the previous one has fully left the queue.
		if (this.mSendQue.count() > 0) {
			return;
		}
		if (!isReadyToCollectDataToSend())
			return;
		if (!this.mTimeChecker.isAllowedTime()) {
			this.mSleepTime = 2000;
			checkDB();
			return;
		}

		List<HashMap<String, String>> list = this.mDBLogic.selectDataToSend();
		if (list == null) {
			this.M.mLogger.error("select fail. err=[{}]", this.mDBLogic.getErrMsg());
			// INVALID_DB_INFORMATION sets 888002; any other DB error sets 888001.
			DBErrorType db_error_type = this.mDBLogic.getDBErrorCode().getErrorType();
			if (db_error_type == DBErrorType.INVALID_DB_INFORMATION)
				setStatus(888002);
			else
				setStatus(888001);
			return;
		}

		if (list.size() > 0)
			this.mSleepTime = 1000;
		else {
			this.mSleepTime = 2000;
		}

		// Logs when rows were found or when the select's running time exceeds 30.
		if ((this.mDBLogic.getRunningTime() > 30L) || (list.size() > 0)) {
			this.M.mLogMsg.info("select data to send. CNT=[{}] T=[{}]", list.size(),
					this.mDBLogic.getRunningTime());
		}
		// Rows are pushed in the order the select returned them.
		for (int i = 0; i < list.size(); i++)
			this.mSendQue.push(list.get(i));
	}

	/**
	 * Skips the check when the DB was active within the last 2000 ms: with last activity 1500 ms
	 * ago it returns without querying. Otherwise a failed checkConnection sets 888001.
	 */
	void checkDB() {
		if ((System.currentTimeMillis() - this.mDBLogic.lastActiveTime() <= 2000L)
				|| (this.mDBLogic.checkConnection()))
			return;
		setStatus(888001);
	}

	@Override
	public void doRequestStop() {
		this.mDBLogic.clearAllPreparedStatements();
		this.mDBLogic.close();

		this.M.mLogger.info("{} is stop.", getName());
	}

	/**
	 * Returns false if any gateway client is sending, and true when none is or the table is empty.
	 * The loop does not break early, so each busy client is logged.
	 */
	public boolean isReadyToCollectDataToSend() {
		Enumeration<String> keys = this.M.mHtSRClients.keys();
		boolean read_to_send = true;
		boolean b_res = false;
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			b_res = this.M.mHtSRClients.get(key).isSending();
			if (b_res == true) {
				this.M.mLogger.info("send queue size is 0, but sender=[{}] is processing",
						this.M.mHtSRClients.get(key));
				read_to_send = false;
			}
		}

		return read_to_send;
	}
}
