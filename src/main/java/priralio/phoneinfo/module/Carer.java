/*
 * Housekeeping worker that keeps the database resources current and expires old phone-info
 * requests. Its methods share state through fields: doPreparation reads pi.timeout.hour and flags,
 * doAbnormal reconnects and rebuilds prepared statements, and doNormal does the periodic work.
 * Once per calendar day, and again after every reconnect because that clears mUpdatedDay, it
 * optionally creates the send table and rebuilds prepared statements. Each cycle prunes the shared
 * DupChecker and, when agent.use.pi is on, marks rows older than the timeout as expired. Failures
 * set status 888001.
 */
package priralio.phoneinfo.module;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import priralio.common.DupChecker;
import priralio.phoneinfo.db.DBLogic;
import priralio.phoneinfo.db.DBLogicFactory;
import priralio.phoneinfo.db.PIDBField;
import priralio.phoneinfo.main.PIMain;

import yoyozo.config.YConf;
import yoyozo.template.Statex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class Carer extends Statex implements Runnable {
	/**
	 * Owner object, giving access to the shared DupChecker, CodeMapper and loggers.
	 */
	PIMain M = null;
	/**
	 * yyyyMMdd string of the last successful rebuild; an empty value forces a rebuild on the next
	 * doNormal.
	 */
	String mUpdatedDay = "";
	/**
	 * Time in ms of the last expire scan that found no rows; 0 lets the first scan run at once.
	 */
	long mLastExpireDate = 0L;
	int mExpireHour = 0;
	DBLogic mDBLogic = null;
	HashMap<String, String> mParams = new HashMap<String, String>();
	/**
	 * Copied from M once in the constructor, so M.mDupChecker must exist before Carer is built;
	 * PIMain.start launches the dup checker before the carer.
	 */
	DupChecker mDupChecker = null;
	boolean mIsUsingLogTable = true;
	boolean mIsUsingPIService = false;
	/**
	 * Read only by findMaxValue.
	 */
	boolean mIsKeepingMaxValue = false;

	public Carer(PIMain m) {
		this.M = m;
		this.mDupChecker = this.M.mDupChecker;

		this.mDBLogic = DBLogicFactory.getDBLogic(this.M);

		setName("PI" + getClass().getSimpleName());
		this.M.mLogger.info("{} starts.", getName());
		setStatus(888006);
	}

	public void doPreparation() {
		// A zero or negative hour count sets 888002 instead of 888001.
		this.mExpireHour = YConf.getInt("pi.timeout.hour");
		if (this.mExpireHour <= 0) {
			this.M.mLogger.error("pi.timeout.hour in configuration is invalid.");
			setStatus(888002);
		} else {
			setStatus(888001);
		}

		if ("unuse".equals(YConf.get("log.interval"))) {
			this.mIsUsingLogTable = false;
		}

		// Compared without regard to case.
		if ("on".equalsIgnoreCase(YConf.get("agent.use.pi"))) {
			this.mIsUsingPIService = true;
		} else {
			this.mIsUsingPIService = false;
		}

		if ("y".equalsIgnoreCase(YConf.get("mysql.autoincrement.reset")))
			this.mIsKeepingMaxValue = true;
		else
			this.mIsKeepingMaxValue = false;
	}

	@Override
	public void run() {
		startStatex();
	}

	public void doNormal() {
		boolean b_res = false;
		// Compares the stored day with today's yyyyMMdd string, so the rebuild happens at most
		// once per day while it succeeds.
		if (!this.mUpdatedDay.equals(Timex.toFormat("yyyyMMdd"))) {
			int n_res = rebuildDBResources();
			if (n_res < 0) {
				setStatus(888001);
				return;
			}
			// Stored only after a successful rebuild, so a failed one is tried again on the next
			// pass.
			this.mUpdatedDay = Timex.toFormat("yyyyMMdd");
		}

		doNormalPIService();
		Util.sleep(2000L);

		// Runs after the 2 s pause on every pass; a lost connection sets 888001.
		b_res = this.mDBLogic.checkConnection();
		if (!b_res) {
			setStatus(888001);
			return;
		}
	}

	void doNormalPIService() {
		int n_res = 0;
		// Pruning runs every cycle, even when the PI service is off.
		this.mDupChecker.pruner();

		if (!this.mIsUsingPIService) return;
		n_res += expireData();
		if (n_res < 0) {
			setStatus(888001);
			return;
		}
	}

	int expireData() {
		// 600000 ms is 10 minutes.
		if (System.currentTimeMillis() - this.mLastExpireDate < 600000L) {
			return 0;
		}
		Hashtable<String, String> params = new Hashtable<String, String>();
		List<HashMap<String, String>> list = null;

		// The cutoff is now minus the timeout: 24 hours gives 3600000 * 24 = 86400000 ms. The
		// product uses long arithmetic, so long timeouts don't overflow.
		params.put("DATE14", Timex.toFormat14(System.currentTimeMillis() - 3600000L * this.mExpireHour));

		list = this.mDBLogic.selectDataToExpire(params);

		int n_res = 0;
		// A null list means the select failed; mLastExpireDate is left unchanged so the next cycle
		// tries again.
		if (list == null) {
			this.M.mLogger.error("can't select data to expire. err=[{}]", this.mDBLogic.getErrMsg());
			return -1;
		}

		this.M.mLogger.debug("select count=[{}] to expire.", list.size());

		// Stops at the first negative result; rows already updated stay updated, and a result of 0
		// does not stop the loop.
		for (int i = 0; i < list.size(); i++) {
			n_res = expire(list.get(i));
			if (n_res < 0)
				return n_res;
		}
		// Only an empty result starts the 10-minute wait, so after a batch of 50 rows the next
		// cycle, about 2 s later, scans again until none remain.
		if (list.size() == 0) {
			this.mLastExpireDate = System.currentTimeMillis();
		}

		return list.size();
	}

	/**
	 * Marks one row, identified by its TR_NUM, with send state "2", the mapped result code and
	 * null for the other result fields. Returns the update count, negative on a DB error, and 0
	 * when no row matched, which is only logged as a warning.
	 */
	int expire(HashMap<String, String> data) {
		int n_res = 0;

		HashMap<String, String> params = new HashMap<String, String>();
		String code = "11";
		// The fixed code "11" goes through CodeMapper.convert before it is stored.
		code = this.M.mCodeMapper.convert(code);
		params.put(PIDBField.TR_SENDSTAT, "2");
		params.put(PIDBField.TR_RSLTSTAT, code);
		params.put(PIDBField.TR_RSLTDATE, null);
		params.put(PIDBField.TR_NET, null);
		params.put(PIDBField.TR_MODEL, null);
		params.put(PIDBField.TR_LCDSIZE, null);
		params.put(PIDBField.TR_MMS, null);
		params.put(PIDBField.TR_SMART, null);
		params.put(PIDBField.TR_NUM, data.get(PIDBField.TR_NUM));

		n_res = this.mDBLogic.updateResult(params);
		if (n_res < 0) {
			this.M.mLogger.error("can't update result. I=[{}] err=[{}]", params, this.mDBLogic.getErrMsg());
			return n_res;
		}
		if (n_res == 0) {
			this.M.mLogger.warn("can't update result cnt=0. I=[{}]", params);
			return 0;
		}

		this.M.mLogMsg
				.info("K=[{}] is expired", params.get(PIDBField.TR_NUM));

		return n_res;
	}

	/**
	 * Returns the index of the largest numeric TR_NUM, or -1 when mIsKeepingMaxValue is false or
	 * the list is empty. For TR_NUM "5", "9" and "7" it returns 1. An exception during the scan is
	 * swallowed, and the best index found so far is returned.
	 */
	int findMaxValue(List<HashMap<String, String>> list) {
		int max = -1;
		int key = -1;
		int max_index = -1;
		if (!this.mIsKeepingMaxValue) {
			return max_index;
		}
		try {
			for (int i = 0; i < list.size(); i++) {
				key = Util.atoi(list.get(i).get(PIDBField.TR_NUM));
				if (key > max) {
					max = key;
					max_index = i;
				}
			}
		} catch (Exception e) {
		}

		return max_index;
	}

	int createTables() {
		int n_res = 0;
		// Only the exact value "on" creates the send table; otherwise this returns 0 without any
		// DB work.
		if ("on".equals(YConf.get("agent.use.pi"))) {
			n_res = this.mDBLogic.createSendTable();
			if (n_res < 0) {
				return n_res;
			}
		}

		return 0;
	}

	/**
	 * Creates the tables when table.auto.creation is "y" in any case, then rebuilds the prepared
	 * statements. Returns -1 if statement preparation fails and a negative value if table creation
	 * fails.
	 */
	int rebuildDBResources() {
		int n_res = 0;
		if ("y".equalsIgnoreCase(YConf.get("table.auto.creation"))) {
			n_res = createTables();
			if (n_res < 0) {
				return n_res;
			}
		}
		// Old statements are cleared before new ones are made, so each rebuild starts from an
		// empty set.
		this.mDBLogic.clearAllPreparedStatements();
		if (this.mDBLogic.makePreparedStatements() < 0) {
			this.M.mLogger.error("can't makePreparedStatements");
			return -1;
		}
		this.M.mLogger.debug("rebuildDBResources is done.");
		return 0;
	}

	@Override
	public void doAbnormal() {
		// The 5 s pause spaces out reconnect attempts; on failure the status is left unchanged.
		Util.sleep(5000L);
		if (doAbnormalForDB() < 0) {
			return;
		}
		this.M.mLogger.info(getName() + " is ready to execute.");
		setStatus(888000);
	}

	int doAbnormalForDB() {
		// Clearing the day makes the next doNormal rebuild again, including table creation, even
		// though statements are prepared below.
		this.mUpdatedDay = "";
		this.mDBLogic.clearAllPreparedStatements();
		this.mDBLogic.close();

		boolean b_res = this.mDBLogic.createConnection();
		if (!b_res) {
			this.M.mLogger.error("can't connect to DB. ecode=[{}] err=[{}]",
					this.mDBLogic.getErrCode(), this.mDBLogic.getErrMsg());
			return -1;
		}

		if (this.mDBLogic.makePreparedStatements() < 0) {
			this.M.mLogger.error("can't makePreparedStatements");
			return -1;
		}

		this.M.mLogger.debug("db resources is ready");
		return 1;
	}

	/**
	 * Releases the statements and the connection when the worker is stopped.
	 */
	@Override
	public void doRequestStop() {
		this.mDBLogic.clearAllPreparedStatements();
		this.mDBLogic.close();

		this.M.mLogger.info("{} stopped", getName());
	}
}
