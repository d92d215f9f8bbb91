/*
 * Loads named SQL statements from an XML file into M.mHtQuerys and then runs QueryMaker.remake on
 * the whole table. The file path is built from the home directory, the DB name and the watchdog or
 * schema.type settings. A reload parses the file only when its modification time differs from the
 * one last loaded successfully. Entries are added or overwritten by id and never removed.
 */
package priralio.sms.module;

import java.io.File;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import priralio.bean.sql.Sql;
import priralio.bean.sql.Sqlmap;
import priralio.common.QueryMaker;
import priralio.common.db.DBUtil;
import priralio.sms.main.SMSMain;

import yoyozo.config.YConf;

public class Reloader {
	
	SMSMain M = null;
	
	public Reloader(SMSMain m) {
		M = m;
	}
	
	/**
	 * Both stay null until the first reloadQuery call, which resolves them once from the
	 * configuration and keeps them for all later calls.
	 */
	String mConfPath = null;
	String mFilePath = null;
	
	/**
	 * Watchdog "on" overrides schema.type. With schema.type "x" the file is
	 * conf/sms/x/sql-sms-<db>-x.xml, and with an empty or absent schema.type there is no
	 * subdirectory and no suffix.
	 */
	private void setPath() {
		if("on".equals(YConf.get("agent.use.watchdog"))) {
			mConfPath = File.separator + "watchdog";
			mFilePath = "-watchdog";
		}
		else {
			mConfPath = YConf.get("schema.type") != null && YConf.get("schema.type").length() != 0 ? (File.separator + YConf.get("schema.type")) : "";
			mFilePath = YConf.get("schema.type") != null && YConf.get("schema.type").length() != 0 ? ("-" + YConf.get("schema.type")) : "";
		}
	}
	
	// -1, not 0, so that a missing file (lastModified 0) is read, and reported, on the first call.
	long mLastReloadQueryTime = -1;
	/**
	 * Returns true when the file is unchanged or loads and remakes successfully, and false on any
	 * exception or remake failure.
	 */
	public boolean reloadQuery() {
		String xml_file = null;

		if(mConfPath == null && mFilePath == null)
			setPath();

		try {
			
			String dbname = DBUtil.getDBName(YConf.get("db.driver"));
			dbname = dbname.toLowerCase();
			
			// With watchdog on and an Oracle driver, for example, this gives
			// <home>/conf/sms/watchdog/sql-sms-oracle-watchdog.xml.
			xml_file = M.mHomeDir 
					+ File.separator + "conf" 
					+ File.separator + "sms"
					+ mConfPath
					+ File.separator + "sql-sms-" + dbname + mFilePath + ".xml";
			
			M.mLogger.info("load query path = [" + xml_file + "]");
			
			// 쿼리 수정 시간을 얻는다.
			long modified_time = new File(xml_file).lastModified();
			
			// 이전 쿼리 수정 시간과 비교해서 변경됐는지 확인한다.
			if(mLastReloadQueryTime == modified_time)
				return true;
			
			// The file is parsed only when its modification time has changed, because matching
			// times return early above.
			JAXBContext context = JAXBContext.newInstance(Sqlmap.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			Sqlmap map = (Sqlmap) unmarshaller.unmarshal(new File(xml_file));
			List<Sql> list = map.getSql();
			for(int i=0; i<list.size(); i++) {
				Sql sql = list.get(i);
				String sql_id = sql.getId();
				// Statements whose id contains "_watchdog_" are never loaded into the table.
				if(sql_id.contains("_watchdog_"))
					continue;
				
				M.mHtQuerys.put(sql.getId(), sql.getStatement());
			}
			
			// QueryMaker gets the DB name without lowercasing, unlike the file name.
			QueryMaker query_maker = new QueryMaker(M.mHtQuerys, YConf.get("schema.type"), DBUtil.getDBName(YConf.get("db.driver")));
			if(query_maker.remake() < 0) {
				M.mLogger.error("can't remake query. err=[{}]", query_maker.getErrMsg()); 
				return false;
			}
			
			// The time is recorded only after a successful remake, so a failed load is tried again
			// on the next call even when the file has not changed.
			mLastReloadQueryTime = modified_time;
			
			M.mLogger.info("load querys is done.");
		} catch (Exception e) {
			// Any error, a parse failure for example, is printed and logged, and the previously
			// loaded queries stay in the table.
			e.printStackTrace();
			M.mLogger.error("can't load querys. file=[{}] err=[{}]", xml_file, e.getMessage());
			return false;
		}
	
		return true;
	}
	
	/**
	 * Adds a default update_on_submitres_to_retry statement only when the table has no entry under
	 * that id; an existing entry is left as it is.
	 */
	private void checkRetryQuery() {
		// update_on_submitres_to_retry 쿼리가 없으면 디폴트 쿼리를 넣는다.
		if(M.mHtQuerys.containsKey("update_on_submitres_to_retry") == false) {
			M.mLogger.warn("load update_on_submitres_to_retry query.");
			M.mHtQuerys.put("update_on_submitres_to_retry", "UPDATE #TNAME# SET TR_SENDSTAT = '0' WHERE TR_NUM = #{TR_NUM} AND TR_SENDSTAT = '1'");
		}
	}
}
