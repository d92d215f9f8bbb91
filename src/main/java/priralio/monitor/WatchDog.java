/*
 * Decides which of two peers, a master (flag M) or a slave (flag S), runs the worker threads,
 * using a shared DB row that holds the owner's flag and a timestamp. Each doNormal round sleeps
 * one interval and reads the row. While this side owns the row it refreshes it; once the other
 * side's timestamp has been stale for three consecutive rounds, it takes the row over.
 * mAbnormalCount is shared by the failure, empty-table and stale-peer paths. doPreparation sets up
 * the DB resources, and doAbnormal tears them down and rebuilds them after a pause.
 */
package priralio.monitor;

import java.util.HashMap;
import java.util.List;

import priralio.main.XMain;
import priralio.sms.db.SMSDBField;

import yoyozo.config.YConf;
import yoyozo.sql.error.DBErrorType;
import yoyozo.template.Statex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class WatchDog extends Statex implements Runnable {

	XMain			mMain					= null;
	WatchDogLogic	mWatchDogLogic			= null;
	int				mWatchDogInterval		= 0;
	int				mExpiredTime			= 0;
	int				mAbnormalCount			= 0;
	String			mWatchDogFlag			= null;
	final String	mMasterFlag				= "M";
	final String	mSlaveFlag				= "S";
	boolean			isFirstStart			= true;

	public WatchDog(XMain main) {
		mMain = main;
		mWatchDogLogic = new WatchDogLogic(mMain);
		mWatchDogFlag = YConf.get("watchdog.flag");
		// watchdog.interval is given in seconds; a value of 10 gives a 10000 ms sleep per round.
		mWatchDogInterval = Util.atoi(YConf.get("watchdog.interval")) * 1000;
		mExpiredTime = mWatchDogInterval * 3;

		setName(this.getClass().getSimpleName());

		mMain.mLogger.info("{} starts with [{}].", this.getName(), mWatchDogFlag);

		setStatus(888006);
	}

	@Override
	public void run() {
		startStatex();
	}

	/**
	 * Opens the connection, loads the queries and caches the statements, in that order; any
	 * failing step calls mMain.shutdown().
	 */
	public void doPreparation() {

		if (!mWatchDogLogic.createConnection()) {
			mMain.shutdown();
		}

		if (!mWatchDogLogic.reloadQuery()) {
			mMain.shutdown();
		}

		if (!mWatchDogLogic.cachePreparedStatements()) {
			mMain.shutdown();
		}

		setStatus(888000);		
	}

	/**
	 * Drops the cached statements and the connection, waits one interval, then reconnects. Status
	 * returns to 888000 only when doAbnormalForDB returns 1; otherwise it is left unchanged.
	 */
	public void doAbnormal() {

		int n_res = 0;

		mWatchDogLogic.clearAllPreparedStatements();
		mWatchDogLogic.close();
		Util.sleep(mWatchDogInterval);
		n_res = doAbnormalForDB();
		if (n_res == 1) {
			// ok
			mMain.mLogger.info("WatchDog is Ready.");
			setStatus(888000);
		}
	}
	
	/**
	 * Returns 1 when a connection is opened and the statements are cached, or -1 at the first step
	 * that fails. Unlike doPreparation, it does not reload the queries.
	 */
	int doAbnormalForDB() {
		if (!mWatchDogLogic.createConnection()) {
			// try again later
			mMain.mLogger.error("WatchDog can't connect to DB. err=[{}]", mWatchDogLogic.getErrMsg());
			return -1;
		}

		if (!mWatchDogLogic.cachePreparedStatements()) {
			// try again later
			mMain.mLogger.error("WatchDog can't cachePreparedStatements.");
			return -1;
		}

		mMain.mLogger.debug("db resources is ready");

		return 1;
	}

	public void doNormal() {
		List<HashMap<String, String>> list = null;

		Util.sleep(mWatchDogInterval);

		list = mWatchDogLogic.selectWatchDog();
		if (list == null) {
			// try to ask for db for 3 times
			mMain.mLogger.error("WatchDog select fail. err=[{}]", mWatchDogLogic.getErrMsg());
			mMain.mLogger.warn("After 3 times, WatchDog will stop Thread. [{}/3]", mAbnormalCount + 1);

			DBErrorType db_error_type = mWatchDogLogic.getDBErrorCode().getErrorType();

			// Bad connection information shuts down at once. Other errors stop the work threads on
			// the third failure in a row (count 0, 1, 2), or at once when the shared count is
			// already past that; the count then starts again from 0.
			if (db_error_type == DBErrorType.INVALID_DB_INFORMATION) {
				mMain.shutdown();
			} else if (mAbnormalCount >= 2) {
				mAbnormalCount = 0;
				mMain.stopThread();
				setStatus(888001);
				return;
			}
			mAbnormalCount++;
			return;
		}

		if (list.size() == 0) {
			// A master claims an empty table at once. A slave waits three rounds (count 0 to 2)
			// and claims it on the fourth, or at once when the shared count is already past 3.
			if (mSlaveFlag.equals(mWatchDogFlag) && mAbnormalCount < 3) {
				// try to wait to master if slave does not have any record
				mMain.mLogger.info("WatchDog Table is empty but, Slave will wait 3 times. [{}/3]", mAbnormalCount + 1);
				mAbnormalCount++;
				return;
			} else if (mMasterFlag.equals(mWatchDogFlag) || (mAbnormalCount >= 3)) {
				mMain.mLogger.info("WatchDog Table is empty.");
				mAbnormalCount = 0;
				mWatchDogLogic.insertWatchDog(mWatchDogFlag);
				mMain.startThread();
				return;
			}
		}

		// Only the first row is read: its flag names the current owner and its date records when
		// that owner last wrote it.
		String tr_flag = list.get(0).get(SMSDBField.TR_FLAG).trim();
		String tr_date = list.get(0).get(SMSDBField.TR_DATE).trim();

		if (tr_flag.equals(mWatchDogFlag)) {
			// Own row older than 60000 ms: on the first stale sighting since startup the threads
			// are started, and on later ones they are restarted; in both cases the date is
			// refreshed first.
			long timeDiff = System.currentTimeMillis() - Timex.toMillis14(tr_date);
			if (timeDiff > 60000 && !isFirstStart) {
				mMain.mLogger.warn("WatchDog checking time-out. Now, WatchDog restarts Thread.");
				mWatchDogLogic.updateWatchDog(mWatchDogFlag);
				mMain.restartThread();
			} else if (timeDiff > 60000 && isFirstStart) {
				isFirstStart = false;
				mMain.mLogger.info("WatchDog checking time-out. Now, WatchDog starts Thread.");
				mWatchDogLogic.updateWatchDog(mWatchDogFlag);
				mMain.startThread();
			} else {
				// Fresh own row: the date is refreshed every round, and the threads are started
				// only if they are not running.
				mWatchDogLogic.updateWatchDog(mWatchDogFlag);
				if (!mMain.isRunningThread()) {
					mMain.mLogger.info("WatchDog starts Thread.");
					mMain.startThread();
				}
			}
		} else {
			long timeDiff = System.currentTimeMillis() - Timex.toMillis14(tr_date);
			// Example: the peer last wrote 90000 ms ago. With the count at 0 and then 1, nothing
			// happens; on the third stale round (count 2), this side writes its own role's flag
			// and starts the threads.
			if (timeDiff > 60000) {
				mMain.mLogger.warn("WatchDog detected opposite flag and the time is elapsed.");
				mMain.mLogger.warn("After 3 times, WatchDog will start Thread. [{}/3]", mAbnormalCount + 1);

				if (mAbnormalCount == 2) {
					mAbnormalCount = 0;
					if (mMasterFlag.equals(mWatchDogFlag)) {
						mWatchDogLogic.updateWatchDog(mMasterFlag);
					} else {
						mWatchDogLogic.updateWatchDog(mSlaveFlag);
					}
				
					mMain.startThread();
					return;
				} 

				mAbnormalCount++;
			} else {
				// A fresh peer row resets the count, so only consecutive stale rounds lead to a
				// takeover.
				mAbnormalCount = 0;
				mMain.mLogger.debug("WatchDog detected opposite flag.");
			}
		}
	}
}
