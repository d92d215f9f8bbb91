/*
 * Loads the SQL map file for the configured database into the main object's query table, reloading
 * only when the file's modification time differs from the last one recorded. The file path comes
 * from config once, on first use, and is then cached in the two path fields. After a load, a
 * default retry update is added if it is missing, and QueryMaker reprocesses the whole map.
 */
package priralio.mms.module;

import java.io.File;

import priralio.common.QueryMaker;
import priralio.common.db.DBUtil;
import priralio.mms.main.MMSMain;

import yoyozo.config.YConf;
import yoyozo.sql.SqlFileReader;

public class Reloader {
	MMSMain M = null;

	public Reloader(MMSMain m) {
		M = m;
	}

	String mConfPath = null;
	String mFilePath = null;

	private void setPath() {

		// With the watchdog on, the watchdog file is used whatever schema.type holds; an empty or
		// absent schema.type gives the plain path.
		if ("on".equals(YConf.get("agent.use.watchdog"))) {
			mConfPath = File.separator + "watchdog";
			mFilePath = "-watchdog";
		} else {
			mConfPath = (YConf.get("schema.type") != null && YConf.get("schema.type").length() != 0) ? File.separator + YConf.get("schema.type") : "";
			mFilePath = (YConf.get("schema.type") != null && YConf.get("schema.type").length() != 0) ? "-" + YConf.get("schema.type") : "";
		}
	}

	// -1, not 0, so that a missing file (lastModified 0) is read, and reported, on the first call.
	long mLastReloadQueryTime = -1;

	public boolean reloadQuery() {
		String xml_file = null;

		// setPath always leaves both fields non-null, so the path is worked out once and later
		// config changes to the watchdog or schema.type do not move it.
		if (mConfPath == null && mFilePath == null) {
			setPath();
		}

		try {
			String dbname = DBUtil.getDBName(YConf.get("db.driver")).toLowerCase();
			// With database name d and schema.type s, this gives
			// <home>/conf/mms/s/sql-mms-d-s.xml; with the watchdog on, it gives
			// <home>/conf/mms/watchdog/sql-mms-d-watchdog.xml.
			xml_file = M.mHomeDir + File.separator + "conf" + File.separator + "mms" + mConfPath + File.separator + "sql-mms-" + dbname + mFilePath + ".xml";
			M.mLogger.info("load query path = [" + xml_file + "]");

			long modified_time = new File(xml_file).lastModified();
			if (mLastReloadQueryTime == modified_time)
				return true;

			M.mHtQuerys = SqlFileReader.getSqlMapFromFile(xml_file);

			checkRetryQuery();

			// An exception while reading the file skips this line, so the next call tries the file
			// again.
			mLastReloadQueryTime = modified_time;

			QueryMaker query_maker = new QueryMaker(M.mHtQuerys, YConf.get("schema.type"), DBUtil.getDBName(YConf.get("db.driver")));
			if (query_maker.remake() < 0) {
				M.mLogger.error("can't remake query. err=[{}]", query_maker.getErrMsg());
				return false;
			}

			M.mLogger.info("load querys is done.");
		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("can't load querys. file=[{}] err=[{}]", xml_file, e.getMessage());
			return false;
		}

		return true;
	}

	private void checkRetryQuery() {
		if (M.mHtQuerys.containsKey("update_on_submitres_to_retry") == false) {
			M.mLogger.warn("load update_on_submitres_to_retry query.");
			// The default is added before QueryMaker runs, so it is remade along with the queries
			// from the file.
			M.mHtQuerys.put("update_on_submitres_to_retry", "UPDATE #TNAME# SET STATUS = '0' WHERE MSGKEY = #{MSGKEY} AND STATUS = '2'");
		}
	}

}
