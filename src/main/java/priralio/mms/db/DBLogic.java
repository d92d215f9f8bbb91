/*
 * Wraps a PreparedDB connection with the MMS agent's table work: reading rows to send, recording
 * submit and report results, moving finished rows into log tables, and checking or creating those
 * tables. The constructor reads connection settings and table names from YConf, decrypts the
 * password when agent encryption is on, and loads a vendor error-code map used to classify
 * failures. makePreparedStatements must run before the per-query methods, because it fills
 * placeholders such as #TNAME# in the templates from M.mHtQuerys and stores the results in the
 * inherited mHtQuerys. Log-insert queries are skipped there and built by rebuildQuerysForLog,
 * which keeps one statement per month for a three-month window when logs are split by month.
 */
package priralio.mms.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import priralio.common.AgentEncrypt;
import priralio.common.SchemaManager;
import priralio.mms.main.MMSMain;

import yoyozo.config.YConf;
import yoyozo.sql.CreateParser;
import yoyozo.sql.PreparedDB;
import yoyozo.sql.PreparedInsertParser;
import yoyozo.sql.SqlParser;
import yoyozo.sql.error.DBErrorCode;
import yoyozo.sql.error.DBErrorCodeMap;
import yoyozo.util.Filex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public abstract class DBLogic extends PreparedDB {
	MMSMain M = null;
	
	String mSendTableName = null;
	/**
	 * Target of the queries whose id contains "_mo_table".
	 */
	String mMOTableName = null;
	/**
	 * Base log table name; with monthly logs the real table is this name plus "_" and six month
	 * digits.
	 */
	String mLogTableName = null;
	
	String mWatchDogTableName = null;
	/**
	 * Kept already wrapped in single quotes so it can be pasted into SQL as a string literal; a
	 * configured flag X becomes 'X'.
	 */
	String mWatchDogFlag = null;
	
	/*
	 * YYYYMM별 로그 테이블 사용여부
	 */
	boolean mIsDivideLogTable = false;
	
	// ex> mysql vender=[MYSQL]
	DBErrorCodeMap mDBErrorCodeMap = null;
	
	SchemaManager sm = null;
	AgentEncrypt mAgentEncrypt = null;
	
	public DBLogic(MMSMain m) {
		M = m;
		
		/*
		 * agent encrypt
		 */
		mAgentEncrypt = new AgentEncrypt();
		
		/*
		 * db info
		 */
		String jdbc_driver = YConf.get("db.driver");
		String jdbc_url = YConf.get("db.url");
		String jdbc_user = YConf.get("db.user");
		String jdbc_passwd = YConf.get("db.pass");
		
		// Only the exact value "on" triggers decryption; any other or missing value uses the
		// configured password as written.
		if ("on".equals(YConf.get("agent.use.encryption"))) {
			jdbc_passwd = mAgentEncrypt.getDecryptedString(jdbc_passwd);
		}
		
		setDBInfo(jdbc_driver, jdbc_url, jdbc_user, jdbc_passwd);
		
		/*
		 * table names
		 */
		mSendTableName = YConf.get("mms.table.send");
		mLogTableName = YConf.get("mms.table.log");
		mMOTableName = YConf.get("mmsmo.table.recv");
		
		/*
		 * watch-dog
		 */
		mWatchDogTableName = YConf.get("watchdog.table.name");
		mWatchDogFlag = "'" + YConf.get("watchdog.flag") + "'";
		
		/*
		 * Log 테이블 분리
		 */
		if ("month".equals(YConf.get("log.interval"))) {
			// Any value other than "month", including a missing key, keeps one log table.
			mIsDivideLogTable = true;
		}
		
		/*
		 * error code map
		 */
		mDBErrorCodeMap = new DBErrorCodeMap(DBErrorCodeMap.getVendorName(jdbc_driver));
		String errcode_filename = M.mHomeDir + "/conf/db-errorcode.map";
		
		// A missing map file keeps the vendor defaults, and a failed reload is only logged, so
		// construction always continues.
		if (Filex.isFile(errcode_filename)) {
			if (mDBErrorCodeMap.reload(errcode_filename) != 0) {
				M.mLogger.error("can't load db error code map. err=[{}]", errcode_filename);
			}
		}
		
		// SchemaManager gets the same path even when the file does not exist.
		sm = new SchemaManager(jdbc_driver, errcode_filename);
		
	} // end of DBLogic()
	
	/**
	 * one connetion fix
	 * DBLogic uses it
	 */
	@Override
	public boolean createConnection() {
		if (!super.createConnection()) {
			return false;
		}
		
		// Each statement commits on its own; no method here calls commit, so turning this off
		// would leave every update uncommitted.
		setAutoCommit(true);
		return true;
	}
	
	/**
	 * Copies each template from M.mHtQuerys into mHtQuerys with placeholders replaced, and stops
	 * with false at the first template that cannot be registered, leaving earlier ones in place.
	 */
	public boolean buildQuerys() {
		// Shared across iterations: a "_mo_table" query overwrites only #TNAME#, so #DUPNAME# and
		// #DUPFLAG# set by an earlier query stay in the map.
		Hashtable<String,String> ht_replace = new Hashtable<String,String>();
		
		Enumeration<String> ers = M.mHtQuerys.keys();
		String qid = null;
		String query = null;
		
		while (ers.hasMoreElements()) {
			qid = ers.nextElement();
			
			// 로그 관련된것은 옵션에 따라
			if (qid.endsWith("log")) {
				continue;
			}
			
			// MO 옵션
			if (qid.contains("_mo_") && "off".equals(YConf.get("agent.use.mmsmo"))) {
				continue;
				
			}
			query = M.mHtQuerys.get(qid);
			
			if (qid.indexOf("_mo_table")  >= 0) {
				ht_replace.put("#TNAME#", mMOTableName);
				
			}
			else {
				ht_replace.put("#TNAME#", mSendTableName);
				ht_replace.put("#DUPNAME#", mWatchDogTableName);
				ht_replace.put("#DUPFLAG#", mWatchDogFlag);
				
			}
			
			if (registerQuery(ht_replace, qid, query) == false) {
				return false;
			}
		} // end of while()
		
		return true;
	} // end of buildQuerys()
	
	/**
	 * DB별 에러 코드 대조 id
	 * @return
	 */
	public DBErrorCode getDBErrorCode() {
		// Turns the last vendor error code into the common code that checkTable compares against.
		return mDBErrorCodeMap.getDBErrorCode(getErrCode());
	}
	
	/**
	 * Override를 위한 메서드 생성
	 * @param ht_replace
	 * @param q_id
	 * @param query
	 * @return
	 */
	boolean registerQuery(Hashtable<String,String> ht_replace, String q_id, String query) {
		if (query == null) {
			M.mLogger.error("query_id=[{}] doesn't exist in sql-{dbname}.xml", q_id);
			return false;
		}
		
		Enumeration<String> ers = ht_replace.keys();
		String r_key = null;
		
		while (ers.hasMoreElements()) {
			r_key = ers.nextElement();
			// replaceAll reads the key as a regular expression and the value as a replacement
			// string, so a '$' or '\' in a configured name is not taken literally.
			query = query.replaceAll(r_key, ht_replace.get(r_key));
		}
		
		// Stores into the inherited map, which is separate from the template map M.mHtQuerys.
		mHtQuerys.put(q_id, query);
		return true;
	} // end of registerQuery()
	
	/**
	 * builds the queries before the prepared statements are made
	 */
	@Override
	public int makePreparedStatements() {
		// Placeholders must be filled before super prepares statements from mHtQuerys; a failure
		// returns -1 without preparing anything.
		if (buildQuerys() == false) {
			Util.llog("can't buildQuerys");
			return -1;
		}
		
		return super.makePreparedStatements();
	}
	
	/**
	 * YYYYMM month별로 나눈 로그 테이블은 매달 쿼리 재할당이 필요
	 * @return
	 */
	public boolean rebuildQuerysForLog(String thread_name) {
		// For the current month C it closes the statement for C-2 and registers C-1, C and C+1, so
		// calling it once a month keeps three statements open. Without month splitting it
		// registers one statement for the single log table.
		Calendar cal = Calendar.getInstance();
		
		String query_id = null;
		String query = null;
		String yyyyMM = null;
		int n_res = 0;
		
		if (mIsDivideLogTable) {
			// prev next -2 < -1 0 1 2 >
			cal.add(Calendar.MONTH, -2);
			yyyyMM = Timex.toFormat(cal.getTimeInMillis(), "yyyyMM");
			query_id = "insert_into_msg_log_" + yyyyMM;
			
			// Closing the month two back is what stops the set of open statements from growing
			// each month.
			closePreparedStatement(query_id);
			
			for (int i = 0 ; i < 3 ; i++) {
				cal.add(Calendar.MONTH, 1);
				yyyyMM = Timex.toFormat(cal.getTimeInMillis(), "yyyyMM");
				query_id = "insert_into_msg_log_" + yyyyMM;
				
				// This looks in the template map, not in the prepared statements, so a month is
				// skipped only when a template is stored under the month-suffixed id itself.
				query = M.mHtQuerys.get(query_id);
				
				if (query != null) {
					continue;
				}
				
				query = M.mHtQuerys.get("insert_into_msg_log");
				
				query = query.replaceAll("#FROM_TNAME#", mSendTableName);
				query = query.replaceAll("#TO_TNAME#", mLogTableName + "_" + yyyyMM);
				query = query.replaceAll("#DUPNAME#", mWatchDogTableName);
				query = query.replaceAll("#DUPFLAG#", mWatchDogFlag);
				
				// A negative result returns false at once, leaving any months already registered
				// in this call in place.
				n_res = registerPreparedQuery(query_id, query, mSendTableName);
				if (n_res < 0) {
					return false;
				}
			} // end of for()
			
		} // end of if()
		
		// normal
		else {
			query_id = "insert_into_msg_log";
			query = M.mHtQuerys.get(query_id);
			query = query.replaceAll("#FROM_TNAME#", mSendTableName);
			query = query.replaceAll("#TO_TNAME#", mLogTableName);
			query = query.replaceAll("#DUPNAME#", mWatchDogTableName);
			query = query.replaceAll("#DUPFLAG#", mWatchDogFlag);
			
			n_res = registerPreparedQuery(query_id, query, mSendTableName);
			if (n_res < 0) {
				return false;
			}
		} // end of else()
		
		return true;
	}
	
	/**
	 * Closes every prepared statement and removes it from mHtPstmt. The key Enumeration of a
	 * Hashtable is not fail-fast, so removing entries while walking is allowed. Returns true in
	 * every case.
	 */
	public boolean clearAllPreparedStatements() {
		Enumeration<String> ers = null;
		String query_id = null;
		PreparedStatement pstmt = null;
		
		ers = mHtPstmt.keys();
		
		while (ers.hasMoreElements()) {
			query_id = ers.nextElement();
			pstmt = mHtPstmt.get(query_id);
			
			close(pstmt);
			mHtPstmt.remove(query_id);
		}
		
		return true;
	}
	
	/**
	 * Runs the prepared select with no bind values; null means an exception, which is logged.
	 */
	public List<HashMap<String,String>> selectDataToSend() {
		try {
			String qid = "select_data_to_send";
			return selectPstmt(qid, null);
			
		} catch (Exception e) {
			e.printStackTrace();
			
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
		}
		
		return null;
	}
	
	public List<HashMap<String,String>> selectDataToExpire(Map<String,String> params) {
		try {
			return selectPstmt("select_data_to_expire", params);
			
		} catch (Exception e) {
			e.printStackTrace();
			
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
		}
		
		return null;
	}
	
	public List<HashMap<String,String>> selectDataToMove(HashMap<String,String> params) {
		try {
			return selectPstmt("select_data_to_move", params);
			
		} catch (Exception e) {
			e.printStackTrace();
			
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * check DB connections job 
	 * @return
	 */
	public boolean checkConnection() {
		// Runs the "gettime" text as a plain select, not a prepared statement; only exactly one
		// row counts as healthy, and a null list, zero or several rows, or an exception give
		// false.
		String qid = "gettime";
		
		try {
			int cnt = 0;
			
			List<HashMap<String,String>> list = select(getQuery(qid));
			if (list != null) {
				cnt = list.size();
			}
			
			if (cnt == 1) {
				return true;
			}
			
			M.mLogger.error("gettime count=[{}] err=[{}]", cnt, getErrMsg());
			
		} catch (Exception e) {
			e.printStackTrace();
			
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			
		}
		
		return false;
	} // end of checkConnection()
	
	/**
	 * A negative count from the update is logged and returned unchanged; -2 marks an exception, so
	 * callers can tell the two apart.
	 */
	public int updateOnSubmitRes(HashMap<String,String> params) {
		int n_res;
		
		try {
			n_res = executePstmtUpdate("update_on_submitres", params);
			if (n_res < 0) {
				M.mLogger.error("sql fail. err=[{}]", getErrMsg());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
			
		}
		
		return n_res;
	}
	
	public int updateOnSubmitResToRetry(HashMap<String,String> params) {
		int n_res;
		
		try {
			n_res = executePstmtUpdate("update_on_submitres_to_retry", params);
			if (n_res < 0) {
				M.mLogger.error("sql fail. err=[{}]", getErrMsg());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
			
		}
		
		return n_res;
	}
	
	public int updateResult(Map<String,String> params) {
		int n_res;
		
		try {
			n_res = executePstmtUpdate("update_result", params);
			if (n_res < 0) {
				M.mLogger.error("sql fail. err=[{}]", getErrMsg());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
			
		}
		
		return n_res;
	}
	
	public int updateResultNotToFinish(Map<String,String> params) {
		int n_res;
		
		try {
			// Records the result but leaves the row in its submitted status.
			n_res = executePstmtUpdate("update_result_not_to_finish", params);
			if (n_res < 0) {
				M.mLogger.error("sql fail. err=[{}]", getErrMsg());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
			
		}
		
		return n_res;
	}
	
	/**
	 * moves a record into a monthly log table that has no prepared statement yet;
	 * the table is created first if needed
	 * @param params
	 * @return
	 */
	int insertDataIntoLogWhenHasNoPsmt(Map<String,String> params) {
		// Serves a month that has no registered statement, for example a request month outside the
		// three-month window. It builds the insert text for that month's table, makes sure the
		// table exists, then prepares, runs and closes a one-off statement.
		String msgkey = params.get(MMSDBField.MSGKEY);
		// The first six characters of REQDATE are taken as yyyyMM, so REQDATE must start with the
		// year and month.
		String yyyyMM = params.get(MMSDBField.REQDATE).substring(0, 6);
		PreparedStatement pstmt = null;
		
		if (yyyyMM == null) {
			M.mLogger.warn("K=[{}] yyyyMM=[{}] is invalid.", msgkey, yyyyMM);
			return -1;
		}
		
		String qid = "insert_into_msg_log";
		
		String query = M.mHtQuerys.get(qid);
		
		query = query.replaceAll("#FROM_TNAME#", mSendTableName);
		query = query.replaceAll("#TO_TNAME#", getLogTableName(yyyyMM));
		query = query.replaceAll("#DUPNAME#", mWatchDogTableName);
		query = query.replaceAll("#DUPFLAG#", mWatchDogFlag);
		
		/*
		 * check,create tables
		 */
		createTable(getLogTableName(yyyyMM), getQueryIDForCreatingLogTable(), "create_log_table_indexes");
		
		try {
			SqlParser parser = null;
			parser = new PreparedInsertParser();
			
			int n_res = parser.parse(query);
			
			if (n_res < 0) {
				setErrMsg(parser.getErrMsg());
				return -1;
			}
			
			// The statement is prepared from the parser's JDBC form of the query.
			pstmt = getPreparedStatement(parser.getJDBCPreparedQuery());
			
			if (pstmt == null) {
				return -1;
			}
			
			// Only parameter 1 is bound, to MSGKEY, so this path relies on the message key being
			// the template's only bind value.
			pstmt.setString(1, msgkey);
			
			return pstmt.executeUpdate();
		
		} catch (SQLException e) {
			// Stores the vendor code so getDBErrorCode can classify this failure like any other.
			setErrCode(e.getErrorCode());
			setErrMsg(e.getMessage());
			
			M.mLogger.warn("fail move data K=[{}]. ecode=[{}] err=[{}]", msgkey, getErrCode(), getErrMsg());
			
			return -1;
			
		} catch (Exception e) {
			M.mLogger.warn("fail move data K=[{}]. err=[{}]", msgkey, e);
			
			return -1;
			
		} finally {
			// The one-off statement is closed on every path, since it is never registered for
			// reuse.
			try {
				if (pstmt != null) {
					pstmt.close();
				}
				
			} catch (Exception e) {}
		}
	} // end of insertDataIntoLogWhenHasNoPsmt()
	
	/**
	 * With monthly logs, REQDATE picks the statement for that month; a month with no registered
	 * statement goes through the one-off path. Otherwise the single insert_into_msg_log statement
	 * is used.
	 */
	public int insertDataIntoLog(Map<String,String> params) {
		String yyyyMM = null;
		String qid = "insert_into_msg_log";
		
		// 로그가 월별로 나뉘어진 경우
		if (mIsDivideLogTable) {
			yyyyMM = params.get(MMSDBField.REQDATE).substring(0, 6);
			qid = "insert_into_msg_log_" + yyyyMM;
			
			if (mHtPstmt.get(qid) == null) {
				return insertDataIntoLogWhenHasNoPsmt(params);
			}
		}
		
		int n_res;
		
		try {
			n_res = executePstmtUpdate(qid, params);
			if (n_res < 0) {
				M.mLogger.error("sql fail. err=[{}]", getErrMsg());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
			
		}
		
		return n_res;
	}
	
	public int deleteFromSendData(Map<String,String> params) {
		int n_res;
		
		try {
			
			n_res = executePstmtUpdate("delete_from_send_table", params);
			if (n_res < 0) {
				M.mLogger.error("sql fail. err=[{}]", getErrMsg());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
			
		}
		
		return n_res;
	}
	
	/**
	 * -1 fail
	 * 0 non exists
	 * 1 success
	 * @return
	 */
	public int checkTable(String tname, String create_table_id) {
		// A table that is found is passed to SchemaManager.alterTable, and 1 is returned even if
		// that call fails, which is only logged. Any error other than the missing-table code gives
		// -1.
		List<HashMap<String,String>> list = null;
		// The probe query is a template with #TNAME#, run as plain text so that a missing table
		// shows up as an error code.
		String query = M.mHtQuerys.get("try_select_one_row");
		query = query.replaceAll("#TNAME#", tname);
		
		list = select(query);
		if (list == null) {
			DBErrorCode error_code = getDBErrorCode();
			M.mLogger.debug(error_code);
			
			// table doesn't exist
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
			
			// Parses the create template and caches its field schema in mHtTableProperties under
			// the table name; a parse failure leaves no entry.
			if (cparser.parse(mHtQuerys.get(create_table_id)) >= 0) {
				mHtTableProperties.put(tname, cparser.getTableFieldSchema());
			}
			
			// for debug
			M.mLogger.info("alter table is completed -[" + tname + "]");
		}
		
		return 1;
	} // end of checkTable()
	
	/**
	 * create 
	 * @return
	 */
	public int createTable(String tname, String create_table_id, String create_index_id) {
		// Returns 0 when the table already exists or was just created, and -1 when the check or
		// the create fails. Index failures are only logged and do not change the result.
		int n_res = checkTable(tname, create_table_id);
		
		// error
		if (n_res < 0) {
			return -1;
		}
		
		// table(indexes) is already
		else if (n_res == 1) {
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
		}
		
		M.mLogger.info("create table=[{}]", tname);
		M.mLogger.debug(query);
		
		// table index 생성
		if (create_index_id == null) {
			return 0;
		}
		
		query = M.mHtQuerys.get(create_index_id);
		
		if (query == null) {
			M.mLogger.info("there is no index creation id=[{}]", create_index_id);
			return 0;
		}
		
		// The index template may hold several statements separated by ';'; blank pieces, such as
		// one after a trailing ';', are skipped.
		String[] arrs = Util.explode(query, ";");
		
		for (int i = 0 ; i < arrs.length ; i++) {
			query = arrs[i].replaceAll("#TNAME#", tname).trim();
			if (query.length() < 1) {
				continue;
			}
			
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
	 * create_log_table
	 * @return
	 */
	String getQueryIDForCreatingLogTable() {
		// Falls back to the send table's create template, so a log table then has the same columns
		// as the send table.
		String query_id = "create_log_table";
		
		if (mHtQuerys.containsKey(query_id) == false) {
			query_id = "create_send_table";
		}
		
		return query_id;
	}
	
	/**
	 * if mIsDivideLogTable
	 * 	msg_log_yyyyMM
	 * else
	 * 	msg_log
	 * @param yyyyMM
	 * @return
	 */
	String getLogTableName(String yyyyMM) {
		// Appends "_" and the six month digits only when logs are split; otherwise the argument is
		// ignored.
		if (mIsDivideLogTable) {
			return mLogTableName + "_" + yyyyMM;
		}
		
		return mLogTableName;
	}
	
	/**
	 * create_log_table
	 * @return
	 */
	public int createLogTable() {
		// With monthly logs it creates the previous, current and next month's tables. Only the
		// last month's result is returned, so a failure for an earlier month does not show in the
		// return value.
		int n_res = 0;
		
		// if there isn't such a parameter; it uses as send's table
		String query_id = null;
		
		query_id = getQueryIDForCreatingLogTable();
		
		// for prev, next(current+1) month
		if (mIsDivideLogTable) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -1);
			
			String yyyyMM = null;
			
			for (int i = 0; i < 3; i++) {
				yyyyMM = Timex.toFormat(cal.getTimeInMillis(), "yyyyMM");
				
				n_res = createTable(getLogTableName(yyyyMM), query_id, "create_log_table_indexes");
				cal.add(Calendar.MONTH, 1);
			}
			
			return n_res;
		}
		
		// default 
		n_res = createTable(getLogTableName(null), query_id, "create_log_table_indexes");
		return n_res;
	}
	
	/**
	 * MO
	 * @param params
	 * @return
	 */
	public int insertMOIntoMOTable(Map<String,String> params) {
		int n_res;
		
		try {
			n_res = executePstmtUpdate("insert_mo_into_mo_table", params);
			if (n_res < 0) {
				M.mLogger.error("sql fail. err=[{}]", getErrMsg());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
			M.mLogger.error("exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
			
		}
		
		return n_res;
	}
} // end of DBLogic
