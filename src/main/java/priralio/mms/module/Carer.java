/*
 * Keeps the MMS database tables in order on its own worker thread. Once per calendar day it
 * optionally creates tables, rebuilds prepared statements and deletes old cached images; every
 * cycle it prunes the duplicate checker and, when agent.use.mms is on, moves rows from the send
 * table to the log table and marks overdue rows as expired. Each cycle ends with a 2-second sleep
 * and a connection check. doPreparation sets 888001 on a valid timeout, doAbnormal reconnects and
 * sets 888000, and a DB failure in doNormal drops back to 888001 so the next doAbnormal
 * reconnects.
 */
package priralio.mms.module;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import priralio.common.DupChecker;
import priralio.mms.common.ImageDownloader;
import priralio.mms.db.DBLogic;
import priralio.mms.db.DBLogicFactory;
import priralio.mms.db.MMSDBField;
import priralio.mms.main.MMSMain;

import yoyozo.config.YConf;
import yoyozo.sql.error.DBErrorCode;
import yoyozo.template.Statex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class Carer extends Statex implements Runnable
{

	/**
	 * Owning MMSMain, through which the loggers, code mapper and retry manager are reached.
	 */
	MMSMain M = null;
	/**
	 * Day of the last daily rebuild as yyyyMMdd; empty forces a rebuild on the next doNormal,
	 * which doAbnormalForDB relies on after reconnecting.
	 */
	String mUpdatedDay = "";
	/**
	 * Time in ms of the last expiry pass that found no rows; expireData waits 10 minutes from it.
	 */
	long mLastExpireDate = 0;
	/**
	 * Age in hours after which undelivered rows are expired; must be positive, see doPreparation.
	 */
	int mExpireHour = 0;
	

	/**
	 * Read in doPreparation; the day count goes to expireImgFiles and the cache count to
	 * clearHtUrlImg.
	 */
	int mImgExpireDay = 0;
	int mImgCacheCnt = 0;
	
	DBLogic mDBLogic = null;
	
	HashMap<String, String> mParams = new HashMap<String, String>();
	
	/**
	 * Copied from M once when constructed, so M.mDupChecker must already be launched.
	 */
	DupChecker mDupChecker = null;
	
	/**
	 * Cleared when log.interval is "unuse"; moveData and log-table creation are then skipped.
	 */
	boolean mIsUsingLogTable = true;
	boolean mIsUsingMMSService = true;
	/**
	 * Makes moveData leave the row with the highest key in the send table.
	 */
	boolean mIsKeepingMaxValue = false;
	
	ImageDownloader mImageDownloader = null;
	
	/**
	 * 送達確認モジュールコンストラクタ
	 * 
	 * @param m				MMSＭａｉｎ
	 */
	public Carer(MMSMain m)
	{
		super();
		M = m;
		mDupChecker = M.mDupChecker;
		super.setName("MMS" + this.getClass().getSimpleName());

		mDBLogic = DBLogicFactory.getDBLogic(M);
		mImageDownloader = new ImageDownloader(M);
		
		M.mLogger.info("{} starts.", this.getName());
		this.setStatus(888006);
	}

	/**
	 * 環境設定リロード時に呼び出される。
	 *
	 */
	public void doPreparation()
	{
		//	テーブルを退避する時間(hour)を取得
		mExpireHour = YConf.getInt("mms.timeout.hour");
		// キャッシュイメージの有効期間
		mImgExpireDay = YConf.getInt("mms.imgdownload.expire");
		// キャッシュイメージのキャッシュ数
		mImgCacheCnt = YConf.getInt("mms.imgdownload.cachecount");
		
		// A zero or negative mms.timeout.hour puts the worker at 888002 instead of 888001.
		if (mExpireHour <= 0) {
			M.mLogger.error("mms.timeout.hour in configuration is invalid.");
			this.setStatus(888002);
		} else {
			this.setStatus(888001);
		}
		
		if ("unuse".equals(YConf.get("log.interval"))) {
			mIsUsingLogTable = false;
		}

		if ("on".equals(YConf.get("agent.use.mms"))) {
			mIsUsingMMSService = true;
		} else {
			mIsUsingMMSService = false;
		}

		// Compared ignoring case, so "Y" and "y" both turn it on.
		if ("y".equalsIgnoreCase(YConf.get("mysql.autoincrement.reset"))) {
			mIsKeepingMaxValue = true;
		} else {
			mIsKeepingMaxValue = false;
		}
	}


	public void run()
	{
		startStatex();
	}
	
	/**
	 * ステータスがＴＡＳＫ＿ＮＯＲＭＡＬ場合呼び出される。
	 * テーブルの移動と、データの削除はこのスレッドだけが実行する。それにより、テーブルロックは不要になる。
	 *
	 */
	public void doNormal()
	{
		boolean b_res = false;

		// 日が変わった場合
		if (!mUpdatedDay.equals(Timex.toFormat("yyyyMMdd"))) {
			// A failed rebuild returns before mUpdatedDay is set, so the daily branch is retried.
			if (rebuildDBResources() < 0) {
				this.setStatus(888001);
				return;
			}
			
			
			// Image expiry failure is only logged; the day is still marked done.
			int n_res = expireImgFiles(mImgExpireDay);
			if (n_res < 0) {
				M.mLogger.info("expire Image Files failed. E[{}]", getErrMsg());
			} else if (n_res > 0) {
				M.mLogger.info("success expire [{}]Image Files.", n_res);
			}
			
			mUpdatedDay = Timex.toFormat("yyyyMMdd");
			// 1day間以上
			M.mRetryMgr.pruner(1000 * 60 * 60 * 24);
		}
		
		// Runs every cycle, not just daily; a 0 result is logged with the cache size limit.
		if (mImageDownloader.clearHtUrlImg(mImgCacheCnt) == 0) {
			M.mLogger.info("Image Cache[size: {}] is expired.", mImgCacheCnt);
		}

		doNormalMMSService();
		
		// The 2-second pause sets the pace of the cycle; a failed connection check afterwards
		// sends the worker to 888001 to reconnect.
		Util.sleep(2000);

		b_res = mDBLogic.checkConnection();
		if (b_res == false){
			this.setStatus(888001);
			return;
		}
	}
	
	// *************************************************************************
	// MMS Service
	// *************************************************************************
	/**
	 * 常駐運用時のモードで呼ばれる処理
	 *
	 */
	void doNormalMMSService()
	{
		int n_res = 0;
		// Pruning comes before the service switch test, so it runs even with agent.use.mms off.
		mDupChecker.pruner();
		
		if (mIsUsingMMSService == false) {
			return;
		}

		// A move failure returns before expiry, so expireData is skipped that cycle.
		if (mIsUsingLogTable == true) {
			n_res = moveData();
			if (n_res < 0) {
				this.setStatus(888001);
				return;
			}
		}
		n_res = expireData();
		if (n_res < 0) {
			this.setStatus(888001);
			return;
		}

	}
	
	/**
	 * 画像ファイル削除
	 * @param imgExpireDay
	 * @return
	 */
	int expireImgFiles(int imgExpireDay)
	{
		// The cutoff is today minus imgExpireDay days; Calendar.add rolls month and year as
		// needed, and MONTH is zero-based, hence the + 1.
		Calendar nowDate = Calendar.getInstance();
		nowDate.add(Calendar.DATE, -imgExpireDay); 
		String year = Integer.toString(nowDate.get(Calendar.YEAR));
		String month = Integer.toString(nowDate.get(Calendar.MONTH) + 1);
		String day = Integer.toString(nowDate.get(Calendar.DATE));
		// Padding keeps the string at eight characters: month 3 becomes "03" and day 5 becomes
		// "05".
		if (month.length() == 1) month = "0" + month;
		if (day.length() == 1) day = "0" + day;
		String yyyyMMdd = year + month + day;

		// A negative result copies the downloader's error message so doNormal can log it.
		int n_res = mImageDownloader.deleteImageFiles(yyyyMMdd);
		if (n_res < 0) {
			setErrMsg(mImageDownloader.getErrMsg());
		}
		
		return n_res;
	}

	/**
	 * TIMEOUT以上の未送達データを取得した後、各々に対し期限切れとして結果を更新する
	 * @return UC
	 */
	int expireData()
	{
		// The 10-minute (600,000 ms) gap applies only once a pass finds no rows; while rows
		// remain, mLastExpireDate is not updated, so every cycle runs another pass.
		if ((System.currentTimeMillis() - mLastExpireDate) < 1000 * 60 * 10) {
			return 0;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		List<HashMap<String, String>> list = null;

		// The cutoff is now minus mExpireHour hours, computed in long arithmetic; 24 hours is
		// 86,400,000 ms.
		params.put("DATE14", Timex.toFormat14(System.currentTimeMillis() - (3600 * 1000L * mExpireHour)));

		list = mDBLogic.selectDataToExpire(params);

		int n_res = 0;
		
		if (list == null) {
			M.mLogger.error("can't select data to expire. err=[{}]", mDBLogic.getErrMsg());
			return -1;
		}
		M.mLogger.debug("select count=[{}] to expire.", list.size());

		// Stops at the first negative result, leaving later rows for a later pass; a 0 from expire
		// counts as success.
		for (int i = 0; i < list.size(); i++) {
			n_res = expire(list.get(i));
			if (n_res < 0) {
				return n_res;
			}
		}

		if (list.size() == 0) {
			mLastExpireDate = System.currentTimeMillis();
		}
		
		// Returns the number selected, not the number updated.
		return list.size();
	}

	/**
	 * 期限切れの項目を処理します
	 * @param data
	 * @return
	 */
	int expire(HashMap<String, String> data)
	{
		int n_res = 0;
		HashMap<String, String> params = new HashMap<String, String>();
		
		// The fixed code goes through the code mapper before storing; REPORTDATE and TELCOINFO are
		// written as null.
		String code = "3002";
		code = M.mCodeMapper.convert(code);

		params.put(MMSDBField.RSLT, code);
		params.put(MMSDBField.REPORTDATE, null);
		params.put(MMSDBField.TELCOINFO, null);
		params.put(MMSDBField.MSGKEY, data.get(MMSDBField.MSGKEY));
		
		n_res = mDBLogic.updateResult(params);
		
		if (n_res < 0) {
			M.mLogger.error("can't update result. I=[{}] err=[{}]", params, mDBLogic.getErrMsg());
			return n_res;
		}

		// Zero updated rows is only a warning and returns 0, so expireData keeps going.
		if (n_res == 0) {
			M.mLogger.warn("can't update result cnt=0. I=[{}]", params);
			return 0;
		} else {
			M.mLogMsg.info("K=[{}] is expired", params.get(MMSDBField.MSGKEY));
		}
		
		return n_res;
	}
	
	/**
	 * mysql.autoincrement.reset が設定されている場合に
	 * 移動しないデータを設定して、そのインデックスを返す
	 * @param list
	 * @return index
	 */
	int findMaxValue(List<HashMap<String, String>> list)
	{
		// Finds the largest numeric MSGKEY: keys 5, 9, 7 give index 1. It stays -1 when disabled
		// or the list is empty, which matches no index in moveData.
		int max = -1;
		int key = -1;
		int max_index = -1;
		
		if (mIsKeepingMaxValue == false) {
			return max_index;
		}
		
		try {
			for (int i = 0; i < list.size(); i++) {
				key = Util.atoi(list.get(i).get(MMSDBField.MSGKEY));
				if (key > max) {
					max = key;
					max_index = i;
				}
			}
		} catch (Exception e) {
			// 例外時はそれまでの結果を返す
		}
		
		return max_index;
	}

	/**
	 * 送信テーブルから ステータスが送信済みまたは、依頼失敗である項目を、ログテーブルへ移動します
	 * @return
	 */
	int moveData()
	{
		List<HashMap<String, String>> list = null;
		
		list = mDBLogic.selectDataToMove(null);

		int n_res = 0;
		
		if (list == null) {
			M.mLogger.error("can't select data to move. err=[{}]", mDBLogic.getErrMsg());
			return -1;
		}
		// The select is logged only when its running time exceeds 30 or it found rows.
		if (mDBLogic.getRunningTime() > 30 || list.size() > 0) {
			M.mLogMsg.info("select data to move. CNT=[{}] T=[{}]", list.size(), mDBLogic.getRunningTime());
		}

		int index_not_to_move = findMaxValue(list);
		
		// 移動ループ
		for (int i = 0; i < list.size(); i++) {
			if (index_not_to_move != i) {
				n_res = move(list.get(i));
				if (n_res < 0) {
					return n_res;
				}
			}
		}


		// The count includes a row skipped as the maximum.
		return list.size();
	}

	/**
	 * データをログテーブルに入れ送信テーブルから削除します
	 * @param data
	 * @return
	 */
	int move(HashMap<String, String> data)
	{
		DBErrorCode db_error_code = null;
		int n_res = 0;
		String msgkey = data.get(MMSDBField.MSGKEY);


		// The log insert comes before the delete, so a row leaves the send table only after the
		// insert worked or hit one of the two tolerated codes.
		n_res = mDBLogic.insertDataIntoLog(data);
		if (mDBLogic.getRunningTime() > 30) {
			M.mLogMsg.info("insert into msg log. K=[{}] T=[{}]", msgkey, mDBLogic.getRunningTime());
		}
		
		if (n_res < 0) {
			db_error_code = mDBLogic.getDBErrorCode();
			// I0001 and F0005 fall through to the delete; any other code returns and leaves the
			// row in the send table for the next pass.
			if ("I0001".equals(db_error_code.getErrorCode())) {
				// すでに登録済みのデータは問題ない
				M.mLogger.warn("data exists K=[{}]", msgkey);
			} else if ("F0005".equals(db_error_code.getErrorCode())) {
				// ログテーブルがまだ存在しない場合
				M.mLogger.warn("the log table is not found. K=[{}] REQDATE=[{}]", msgkey, data.get(MMSDBField.REQDATE));
			} else {
				M.mLogger.error("can't insert data K=[{}] UC=[{}] ecode=[{}] err=[{}]",
						msgkey, n_res, mDBLogic.getErrCode(), mDBLogic.getErrMsg());
				return n_res;
			}
		}

		n_res = mDBLogic.deleteFromSendData(data);
		if (mDBLogic.getRunningTime() > 30) {
			M.mLogMsg.info("insert into msg log. K=[{}] T=[{}]", msgkey, mDBLogic.getRunningTime());
		}

		// A delete count of 0 or less is logged and returned; moveData stops only on a negative
		// value.
		if (n_res <= 0) {
			M.mLogger.error("can't delete from sending data. K=[{}] UC=[{}] err=[{}]",
					msgkey, n_res, mDBLogic.getErrMsg());
		}
		
		
		return n_res;
	}

	//---------------------------------------------------------------------------
	// create table
	//---------------------------------------------------------------------------
	/**
	 * テーブルを作成します
	 * @return
	 */
	int createTables()
	{
		int n_res = 0;
		
		// Only enabled services get tables: the send table, the log table when mIsUsingLogTable,
		// and the MO table named by mmsmo.table.recv.
		if ("on".equals(YConf.get("agent.use.mms"))) {
			n_res = mDBLogic.createSendTable();
			if (n_res < 0) return n_res;
			
			if (mIsUsingLogTable == true) {
				n_res = mDBLogic.createLogTable();
				if (n_res < 0) return n_res;
			}
		}
		
		if ("on".equals(YConf.get("agent.use.mmsmo"))) {
			n_res = mDBLogic.createTable(YConf.get("mmsmo.table.recv"), "create_mo_table", "create_mo_table_indexes");
			if (n_res < 0) return n_res;
		}
		
		return 0;
	}
	
	int rebuildDBResources()
	{
		int n_res = 0;
		
		// A creation failure returns before any statement is touched.
		if ("y".equalsIgnoreCase(YConf.get("table.auto.creation"))) {
			n_res = createTables();
			if (n_res < 0) {
				return n_res;
			}
		}
		
		
		// Statements are cleared first and remade only after rebuildQuerysForLog succeeds with
		// this worker's name.
		mDBLogic.clearAllPreparedStatements();
		
		if (mDBLogic.rebuildQuerysForLog(this.getName()) == false) {
			M.mLogger.error("can't rebuildQuerysForLog");
			return -1;
		}

		if (mDBLogic.makePreparedStatements() < 0) {
			M.mLogger.error("can't makePreparedStatements");
			return -1;
		}
		M.mLogger.debug("rebuildDBResources is done.");
		return 0;
	}
	//---------------------------------------------------------------------------
	// doAbnormal
	//---------------------------------------------------------------------------
	public void doAbnormal()
	{
		// Waits 5 seconds per attempt; on failure the status is left unchanged, so the attempt
		// repeats.
		Util.sleep(1000 * 5);

		if (doAbnormalForDB() < 0)	return;
		M.mLogger.info(this.getName() + " is ready to execute.");
		this.setStatus(888000);
	}

	int doAbnormalForDB()
	{
		// Clearing mUpdatedDay makes the next doNormal redo the daily rebuild.
		this.mUpdatedDay = "";
		
		mDBLogic.clearAllPreparedStatements();
		mDBLogic.close();
		if (mDBLogic.createConnection() == false) {
			M.mLogger.error("can't connect to DB. ecode=[{}] err=[{}]", mDBLogic.getErrCode(), mDBLogic.getErrMsg());
			return -1;
		}

		if (mDBLogic.makePreparedStatements() < 0) {
			M.mLogger.error("can't makePreparedStatements");
			return -1;
		}
		M.mLogger.debug("db resources is ready");
		// Returns 1 on success; doAbnormal tests only for a negative value.
		return 1;
	}

	//---------------------------------------------------------------------------
	// doRequestStop
	//---------------------------------------------------------------------------
	public void doRequestStop()
	{
		// Releases statements before the connection; no status is set here.
		mDBLogic.clearAllPreparedStatements();
		mDBLogic.close();
		M.mLogger.info("{} stopped", this.getName());
	}
}
