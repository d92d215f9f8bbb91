/*
 * Keeps an SMS agent's send, log and MO tables in a database through prepared statements, using
 * configuration read once in the constructor. makePreparedStatements fills the instance query map
 * from M.mHtQuerys by putting in table names, and rebuildQuerysForLog adds the statements that
 * copy rows into the log table. createSendTable and createLogTable make missing tables and, for
 * existing ones, align their schema through SchemaManager. Updates return the row count, a
 * negative value on SQL failure, or -2 on an exception; selects return null on an exception. When
 * log.interval is "month", log rows go to one table per month, suffixed _yyyyMM.
 */
package priralio.sms.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import priralio.common.AgentEncrypt;
import priralio.common.SchemaManager;
import priralio.sms.main.SMSMain;

import yoyozo.config.YConf;
import yoyozo.sql.CreateParser;
import yoyozo.sql.PreparedInsertParser;
import yoyozo.sql.SqlParser;
import yoyozo.sql.error.DBErrorCode;
import yoyozo.sql.error.DBErrorCodeMap;
import yoyozo.util.Filex;

public abstract class DBLogic extends yoyozo.sql.PreparedDB {
	SMSMain M = null;
	String mSendTableName = null;
	String mLogTableName = null;
	String mMoTableName = null;
	String mMoMapTableName = null;
	/**
	 * The watchdog flag is kept wrapped in single quotes so that it goes into the SQL text as a
	 * string literal.
	 */
	String mWatchDogTableName = "", mWatchDogFlag = "";
	/**
	 * True only when log.interval is "month"; it switches log table names and log insert ids to
	 * their per-month _yyyyMM forms.
	 */
	boolean mIsDivideLogTable = false;
	DBErrorCodeMap mDBErrorCodeMap = null;
	SchemaManager sm = null;
	AgentEncrypt mAgentEncrypt = new AgentEncrypt();
	
	public DBLogic(SMSMain m) {
		M = m;

		String db_driver = YConf.get("db.driver");
		String db_url = YConf.get("db.url");
		String db_user = YConf.get("db.user");
		String db_pass = YConf.get("db.pass");

		// The configured password is decrypted only when agent.use.encryption is exactly "on"; any
		// other value uses db.pass as written.
		if ("on".equals(YConf.get("agent.use.encryption"))) {
			db_pass = mAgentEncrypt.getDecryptedString(db_pass);
		}

		setDBInfo(db_driver, db_url, db_user, db_pass);

		mSendTableName = YConf.get("sms.table.send");
		mLogTableName = YConf.get("sms.table.log");
		mMoTableName = YConf.get("smsmo.table.recv");
		mMoMapTableName = YConf.get("smsmo.table.recvmap");
		mWatchDogTableName = YConf.get("watchdog.table.name");
		mWatchDogFlag = "'" + YConf.get("watchdog.flag") + "'";

		if ("month".equals(YConf.get("log.interval"))) {
			mIsDivideLogTable = true;
		}
		// The error-code map starts from the vendor's defaults, picked from the driver class, and
		// is then overridden by conf/db-errorcode.map under the home directory if that file
		// exists; a failed reload is only logged.
		mDBErrorCodeMap = new DBErrorCodeMap(DBErrorCodeMap.getVendorName(db_driver));
		String filename = M.mHomeDir + "/conf/db-errorcode.map";
		if (Filex.isFile(filename) == true) {
			if (mDBErrorCodeMap.reload(filename) != 0) {
				M.mLogger.error("can't load db error code map. err=[{}]", filename);
			}
		}

		sm = new SchemaManager(db_driver, filename);
	}

	public boolean createConnection() {
		if (super.createConnection() == false) return false;
		// Auto-commit is on, so each update in this class is committed as soon as it runs, with no
		// transaction around it.
		super.setAutoCommit(true);
		return true;
	}

	/**
	 * Copies each query from M.mHtQuerys into the instance map with table placeholders filled, and
	 * stops at the first missing query. The params table is shared by all keys, so #DUPNAME# and
	 * #DUPFLAG# set for a send query stay in place for any mo query handled after it.
	 */
	public boolean buildQuerys() {
		Hashtable<String, String> params = new Hashtable<>();
		Enumeration<String> keys = M.mHtQuerys.keys();
		String key = null;
		String query = null;

		while (keys.hasMoreElements()) {
			key = keys.nextElement();

			// Log queries are left out here; rebuildQuerysForLog and
			// insertDataIntoLogWhenHasNoPsmt fill them in, because the target table can change by
			// month.
			if (key.endsWith("log") == true) {
				;
			} else if ((key.indexOf("_mo_") >= 0) && ("off".equals(YConf.get("agent.use.smsmo")))) {
				;
			} else {
				query = M.mHtQuerys.get(key);

				if (key.indexOf("mo_map_table") >= 0) {
					params.put("#TNAME#", mMoMapTableName);
				} else if (key.indexOf("mo_table") >= 0) {
					params.put("#TNAME#", mMoTableName);
				} else {
					params.put("#TNAME#", mSendTableName);
					params.put("#DUPNAME#", mWatchDogTableName);
					params.put("#DUPFLAG#", mWatchDogFlag);
				}

				if (registerQuery(params, key, query) == false) {
					return false;
				}
			}
		}

		return true;
	}

	public DBErrorCode getDBErrorCode() {
		return mDBErrorCodeMap.getDBErrorCode(getErrCode());
	}

	/**
	 * Replaces each key of ht_replace in the query and stores the result under id in the inherited
	 * mHtQuerys, which is separate from M.mHtQuerys. replaceAll treats keys as regex patterns and
	 * values as replacement strings, so a '$' or '\' in a table name would be read as a special
	 * character.
	 */
	boolean registerQuery(Hashtable<String, String> ht_replace, String id, String query) {
		if (query == null) {
			M.mLogger.error("query_id=[{}] doesn't exist in sql-map-{dbname}.xml", id);
			return false;
		}

		Enumeration<String> keys = ht_replace.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			query = query.replaceAll(key, ht_replace.get(key));
		}
		mHtQuerys.put(id, query);

		return true;
	}

	/**
	 * The queries must be built before the superclass prepares statements, or they would still
	 * hold #TNAME# placeholders; a build failure returns -1 before any statement is prepared.
	 */
	public int makePreparedStatements() {
		if (buildQuerys() == false) {
			setErrMsg("can't buildQuerys");
			return -1;
		}
		return super.makePreparedStatements();
	}

	/**
	 * Prepares the statements that copy send rows into the log table. In monthly mode it closes
	 * the statement from two months back, then covers the previous, current and next month. For
	 * example, for month M it closes insert_into_msg_log_(M-2) and registers ids for M-1, M and
	 * M+1.
	 */
	public boolean rebuildQuerysForLog(String thread_name) {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		String query_id = null;
		String query = null;
		String yyyyMM = null;
		int n_res = 0;

		if (mIsDivideLogTable == true) {
			// The calendar starts two months back, and each pass of the loop adds one month before
			// formatting, so the three passes give M-1, M and M+1.
			cal.add(java.util.Calendar.MONTH, -2);
			yyyyMM = yoyozo.util.Timex.toFormat(cal.getTimeInMillis(), "yyyyMM");

			query_id = "insert_into_msg_log_" + yyyyMM;
			closePreparedStatement(query_id);

			for (int i = 0; i < 3; i++) {
				cal.add(java.util.Calendar.MONTH, 1);
				yyyyMM = yoyozo.util.Timex.toFormat(cal.getTimeInMillis(), "yyyyMM");

				query_id = "insert_into_msg_log_" + yyyyMM;
				query = M.mHtQuerys.get(query_id);

				// A month gets a new statement only when M.mHtQuerys has no query under that
				// month's id; otherwise nothing is registered for that month here.
				if (query == null) {
					query = M.mHtQuerys.get("insert_into_msg_log");
					query = query.replaceAll("#FROM_TNAME#", mSendTableName);
					query = query.replaceAll("#TO_TNAME#", mLogTableName + "_" + yyyyMM);
					query = query.replaceAll("#DUPNAME#", mWatchDogTableName);
					query = query.replaceAll("#DUPFLAG#", mWatchDogFlag);

					n_res = registerPreparedQuery(query_id, query, mSendTableName);
					if (n_res < 0) return false;
				}
			}

		} else {
			query_id = "insert_into_msg_log";
			query = M.mHtQuerys.get(query_id);
			query = query.replaceAll("#FROM_TNAME#", mSendTableName);
			query = query.replaceAll("#TO_TNAME#", mLogTableName);
			query = query.replaceAll("#DUPNAME#", mWatchDogTableName);
			query = query.replaceAll("#DUPFLAG#", mWatchDogFlag);

			n_res = registerPreparedQuery(query_id, query, mSendTableName);
			if (n_res < 0) return false;
		}

		return true;
	}

	/**
	 * Closes every cached prepared statement and empties mHtPstmt; it always returns true.
	 */
	public boolean clearAllPreparedStatements() {
		Enumeration<String> keys = null;
		String key = null;
		PreparedStatement pstmt = null;

		keys = mHtPstmt.keys();
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			pstmt = mHtPstmt.get(key);
			close(pstmt);
			mHtPstmt.remove(key);
		}

		return true;
	}

	public List<HashMap<String, String>> selectDataToSend() {
		try {
			String id = "select_data_to_send";

			return selectPstmt(id, null);

		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return null;
		}
	}

	public List<HashMap<String, String>> selectDataToExpire(Map<String, String> params) {
		try {
			String id = "select_data_to_expire";

			return selectPstmt(id, params);

		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return null;
		}
	}

	public List<HashMap<String, String>> selectDataToMove(Hashtable<String, String> params) {
		try {
			String id = "select_data_to_move";
			return selectPstmt(id, params);

		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return null;
		}
	}

	/**
	 * The connection counts as live only if the "gettime" query returns exactly one row; no rows,
	 * several rows or a failed select returns false.
	 */
	public boolean checkConnection() {
		String id = "gettime";

		try {
			int cnt = 0;
			List<HashMap<String, String>> list = select(getQuery(id));
			if (list != null) cnt = list.size();

			if (cnt == 1) {
				return true;
			}

			M.mLogger.error("gettime count=[{}] err=[{}]", cnt, getErrMsg());
			return false;

		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return false;
		}
	}

	/**
	 * The updateOnSubmitRes, updateOnSubmitResToRetry and updateResult methods below share one
	 * pattern: a negative result from executePstmtUpdate is logged and returned as it is, while an
	 * exception is turned into -2.
	 */
	public int updateOnSubmitRes(Map<String, String> params) {
		try {
			int n_res = executePstmtUpdate("update_on_submitres", params);
			if (n_res < 0) {
				M.mLogger.error("sql fail. err=[{}]", getErrMsg());
			}

			return n_res;

		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
		}
	}

	public int updateOnSubmitResToRetry(Map<String, String> params) {
		try {
			int n_res = executePstmtUpdate("update_on_submitres_to_retry", params);
			if (n_res < 0) {
				M.mLogger.error("sql fail. err=[{}]", getErrMsg());
			}

			return n_res;

		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
		}
	}

	public int updateResult(Map<String, String> params) {
		try {
			int n_res = executePstmtUpdate("update_result", params);
			if (n_res < 0) {
				M.mLogger.error("sql fail. err=[{}]", getErrMsg());
			}

			return n_res;

		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
		}
	}

	/**
	 * Builds, runs and closes a single-use insert into the log table for the month of TR_SENDDATE,
	 * making the table first if it is missing. It is used when no cached statement exists for that
	 * month. Only TR_NUM is bound, at parameter 1, so the query is expected to copy the row from
	 * the send table by that key. It returns the insert count or -1.
	 */
	int insertDataIntoLogWhenHasNoPsmt(Map<String, String> params) {
		String msgkey = params.get(SMSDBField.TR_NUM);
		String yyyyMM = params.get(SMSDBField.TR_SENDDATE).substring(0, 6);

		PreparedStatement pstmt = null;
		if (yyyyMM == null) {
			M.mLogger.warn("K=[{}] yyyyMM=[{}] is invalid.", msgkey, yyyyMM);
			return -1;
		}

		String id = "insert_into_msg_log";
		String query = M.mHtQuerys.get(id);
		query = query.replaceAll("#FROM_TNAME#", mSendTableName);
		query = query.replaceAll("#TO_TNAME#", getLogTableName(yyyyMM));
		query = query.replaceAll("#DUPNAME#", mWatchDogTableName);
		query = query.replaceAll("#DUPFLAG#", mWatchDogFlag);

		// The result of createTable is not checked; if the table still does not exist, the failure
		// shows up as an SQLException in the insert below.
		createTable(getLogTableName(yyyyMM), getQueryIDForCreatingLogTable(), "create_log_table_indexes");

		try {
			SqlParser parser = null;
			parser = new PreparedInsertParser();

			// PreparedInsertParser turns the placeholder query into a JDBC query with '?' markers
			// before it is prepared.
			int n_res = parser.parse(query);
			if (n_res < 0) {
				setErrMsg(parser.getErrMsg());
				return -1;
			}

			pstmt = getPreparedStatement(parser.getJDBCPreparedQuery());
			if (pstmt == null) return -1;

			pstmt.setString(1, msgkey);
			return pstmt.executeUpdate();

		} catch (SQLException e) {
			setErrCode(e.getErrorCode());
			setErrMsg(e.getMessage());
			M.mLogger.warn("fail move data K=[{}]. ecode=[{}] err=[{}]", msgkey, getErrCode(), getErrMsg());
			return -1;

		} catch (Exception e) {
			M.mLogger.warn("fail move data K=[{}]. err=[{}]", msgkey, e);
			return -1;

		} finally {
			try {
				if (pstmt != null) pstmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The statement id comes from the first six characters of TR_SENDDATE (yyyyMM) only in monthly
	 * mode. For example, a send date starting with yyyyMM uses insert_into_msg_log_yyyyMM, and
	 * when that statement is not cached the slower single-use path is taken.
	 */
	public int insertDataIntoLog(Map<String, String> params) {
		String yyyyMM = null;
		String id = "insert_into_msg_log";
		if (mIsDivideLogTable == true) {
			yyyyMM = params.get(SMSDBField.TR_SENDDATE).substring(0, 6);
			id = "insert_into_msg_log_" + yyyyMM;
			if (mHtPstmt.get(id) == null) {
				return insertDataIntoLogWhenHasNoPsmt(params);
			}
		}

		try {
			int n_res = executePstmtUpdate(id, params);
			if (n_res < 0) {
				M.mLogger.error("sql fail. err=[{}]", getErrMsg());
			}

			return n_res;

		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
		}
	}

	public int deleteFromSendData(Map<String, String> params) {
		try {
			int n_res = executePstmtUpdate("delete_from_send_table", params);
			if (n_res < 0) {
				M.mLogger.error("sql fail. err=[{}]", getErrMsg());
			}

			return n_res;

		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
		}
	}

	/**
	 * Probes the table with try_select_one_row. If the select fails with the error mapped to
	 * "F0005", the table counts as missing and 0 is returned; any other failure returns -1. If the
	 * table exists, SchemaManager alters it against the create query, the parsed field schema is
	 * cached in mHtTableProperties, and 1 is returned even if the alter fails.
	 */
	public int checkTable(String tname, String create_table_id) { //ret: 1:exist,0:doesn't exist, -1:fail
		List<HashMap<String, String>> list = null;
		String query = M.mHtQuerys.get("try_select_one_row");
		query = query.replaceAll("#TNAME#", tname);
		list = select(query);

		if (list == null) {
			DBErrorCode error_code = getDBErrorCode();
			M.mLogger.debug(error_code);

			if ("F0005".equals(error_code.getErrorCode())) {
				M.mLogger.warn("table=[{}] doesn't exist", tname);
				return 0;
			}

			M.mLogger.error("can't count table. ecode=[{}] err=[{}] der=[{}]", getErrCode(), getErrMsg(), error_code);
			return -1;
		}

		int n_res = sm.alterTable(this, tname, M.mHtQuerys, create_table_id);
		if (n_res < 0) {
			M.mLogger.error("can't alter table. n_res=[{}] err=[{}]", n_res, getErrMsg());
		} else {
			CreateParser cparser = new CreateParser();
			if (cparser.parse(mHtQuerys.get(create_table_id)) >= 0) {
				mHtTableProperties.put(tname, cparser.getTableFieldSchema());
			}

			M.mLogger.info("alter table is completed -[" + tname + "]");
		}

		return 1;
	}

	/**
	 * Returns 0 when the table already exists or was just created, and -1 when the check or the
	 * CREATE fails. Index creation runs only after a new table is made, and failed index
	 * statements are logged without changing the result.
	 */
	public int createTable(String tname, String create_table_id, String create_index_id) {
		int n_res = checkTable(tname, create_table_id);
		if (n_res < 0) {
			return -1;
		} else if (n_res == 1) {
			return 0;
		}

		String query = M.mHtQuerys.get(create_table_id);
		if (query == null) {
			M.mLogger.error("can't find query id=[{}] for creating a table", create_table_id);
			return -1;
		}

		query = query.replaceAll("#TNAME#", tname).trim();
		n_res = executeUpdate(query);
		if (n_res < 0) {
			M.mLogger.error("can't create table. err=[{}]", getErrMsg());
			return -1;
		} else {
			M.mLogger.info("create table=[{}]", tname);
			M.mLogger.debug(query);
		}

		if (create_index_id == null) {
			return 0;
		}

		query = M.mHtQuerys.get(create_index_id);
		if (query == null) {
			M.mLogger.info("there is no index creation id=[{}]", create_index_id);
			return 0;
		}

		// The index query may hold several statements separated by ';'; each has its table name
		// put in, and blank pieces are skipped.
		String[] arrs = yoyozo.util.Util.explode(query, ";");
		for (int i = 0; i < arrs.length; i++) {
			query = arrs[i].replaceAll("#TNAME#", tname).trim();
			if (query.length() < 1) continue;
			n_res = executeUpdate(query);
			if (n_res < 0) {
				M.mLogger.error("can't create index. err=[{}]", getErrMsg());
			} else {
				M.mLogger.info("create index. query=[{}]", query);
			}
		}

		return 0;
	}

	public int createSendTable() {
		return createTable(mSendTableName, "create_send_table", "create_send_table_indexes");
	}

	/**
	 * Uses the send table's create query for log tables when the instance map has no
	 * create_log_table entry.
	 */
	String getQueryIDForCreatingLogTable() {
		String query_id = "create_log_table";
		if (mHtQuerys.containsKey(query_id) == false) {
			query_id = "create_send_table";
		}
		return query_id;
	}

	/**
	 * yyyyMM is ignored, and may be null, when log tables are not split by month.
	 */
	String getLogTableName(String yyyyMM) {
		if (mIsDivideLogTable == true) {
			return mLogTableName + "_" + yyyyMM;
		} else {
			return mLogTableName;
		}
	}

	/**
	 * In monthly mode it makes log tables for the previous, current and next month, in that order.
	 * The value returned is the result for the last of these tables only.
	 */
	public int createLogTable() {
		int n_res = 0;
		String query_id = null;

		query_id = getQueryIDForCreatingLogTable();

		if (mIsDivideLogTable == true) {
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.add(java.util.Calendar.MONTH, -1);
			
			String yyyyMM = null;

			for (int i = 0; i < 3; i++) {
				yyyyMM = yoyozo.util.Timex.toFormat(cal.getTimeInMillis(), "yyyyMM");
				n_res = createTable(getLogTableName(yyyyMM), query_id, "create_log_table_indexes");
				cal.add(java.util.Calendar.MONTH, 1);
			}

			return n_res;
		} else {
			n_res = createTable(getLogTableName(null), query_id, "create_log_table_indexes");

			return n_res;
		}
	}

	/**
	 * insertMO returns the executePstmtUpdate result as it is, without logging a negative value;
	 * only an exception is logged, and it returns -2.
	 */
	public int insertMO(HashMap<String, String> params) {
		try {
			return executePstmtUpdate("insert_into_mo_table", params);

		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
		}
	}

	public List<HashMap<String, String>> selectMoMap(HashMap<String, String> params) {
		try {
			return selectPstmt("select_from_mo_map_table", params);

		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return null;
		}
	}

	public int updateMO(HashMap<String, String> params) {
		try {
			int n_res = executePstmtUpdate("update_on_mo_table", params);
			if (n_res < 0) {
				M.mLogger.error("sql fail. err=[{}]", getErrMsg());
			}

			return n_res;

		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
		}
	}

	public int insertSMS(HashMap<String, String> params) {
		try {
			int n_res = executePstmtUpdate("insert_into_sms_table", params);
			if (n_res < 0) {
				M.mLogger.error("sql fail. err=[{}]", getErrMsg());
			}

			return n_res;

		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
		}
	}

}
