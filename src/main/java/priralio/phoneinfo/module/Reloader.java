/*
 * Loads the SQL map XML that matches the configured database driver and schema, and copies each
 * statement into the shared query table keyed by its id. It then asks QueryMaker to rebuild that
 * table for the schema and database. Later calls skip the parse while the file's modification time
 * matches the last successful load. The subfolder and suffix in the file name are worked out on
 * the first call and kept.
 */
package priralio.phoneinfo.module;

import java.io.File;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import priralio.bean.sql.Sql;
import priralio.bean.sql.Sqlmap;
import priralio.common.QueryMaker;
import priralio.common.db.DBUtil;
import priralio.phoneinfo.main.PIMain;

import yoyozo.config.YConf;

public class Reloader {
	
	PIMain		M = null;
	
	public Reloader(PIMain main) {
		M = main;
	}
	
	String 		mConfPath = null;
	String 		mFilePath = null;
	/**
	 * With watchdog on, the folder is "watchdog" and the suffix "-watchdog". Otherwise schema.type
	 * gives both, or neither when it is missing or empty.
	 */
	private void setPath() {
		
		if("on".equals(YConf.get("agent.use.watchdog"))){	
			mConfPath = File.separator + "watchdog";
			mFilePath = "-watchdog";
		}else{
			mConfPath = (YConf.get("schema.type") != null && YConf.get("schema.type").length() != 0) ? File.separator + YConf.get("schema.type") : "";
			mFilePath = (YConf.get("schema.type") != null && YConf.get("schema.type").length() != 0) ? "-" + YConf.get("schema.type") : "";
		}
	}
	
	/**
	 * 쿼리 XML 파일이 변경되었으면 쿼리를 다시 읽어 들인다.
	 * 
	 */
	// -1, not 0, so that a missing file (lastModified 0) is read, and reported, on the first call.
	long mLastReloadQueryTime = -1;
	public boolean reloadQuery() {
		String xml_file = null;
		
		// setPath leaves both fields non-null (at worst ""), so this runs once; later changes to
		// these settings are not seen.
		if(mConfPath == null && mFilePath == null){
			setPath();
		}
		
		try {
			String dbname = DBUtil.getDBName(YConf.get("db.driver")).toLowerCase();
			// For dbname d and schema.type s this gives <home>/conf/pi/s/sql-pi-d-s.xml.
			xml_file = M.mHomeDir + File.separator + "conf" + File.separator + "pi" + mConfPath + File.separator + "sql-pi-" + dbname + mFilePath + ".xml";
			M.mLogger.info("load query path = [" + xml_file + "]");
			
			long modified_time = new File(xml_file).lastModified();
			
			// Any differing time, older or newer, causes a reload.
			if(mLastReloadQueryTime == modified_time)
				return true;
			
			JAXBContext context = JAXBContext.newInstance(Sqlmap.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			Sqlmap map = (Sqlmap)unmarshaller.unmarshal(new File(xml_file));
			
			List<Sql> list = map.getSql(); 
			
			for(int i = 0 ; i < list.size(); i++ ){
				Sql sql = list.get(i);
				// Ids are added or overwritten but never removed, so ids dropped from the file
				// keep their old statement.
				M.mHtQuerys.put(sql.getId(), sql.getStatement());
			}
			
			QueryMaker query_maker = new QueryMaker(M.mHtQuerys, YConf.get("schema.type"), DBUtil.getDBName(YConf.get("db.driver")));
			if(query_maker.remake() < 0 ) {
				M.mLogger.error("can't remake query. err=[{}]", query_maker.getErrMsg());
				return false;
			}
		
			// The time is stored only after remake succeeds, so a failed load is tried again on
			// the next call.
			mLastReloadQueryTime = modified_time;
			M.mLogger.info("load querys is done.");
			
		} catch (Exception e) {
			e.printStackTrace();
			M.mLogger.error("can't load querys. file=[{}] err=[{}]", xml_file, e.getMessage());
			return false;
		}
		
		return true;
	}
	
	private void checkRetryQuery() {
		// Adds the statement only when the id is absent, so a version loaded from the file wins.
		if(!M.mHtQuerys.containsKey("update_on_submitres_to_retry")) {
			M.mLogger.warn("load update_on_submitres_to_retry query.");
			M.mHtQuerys.put("update_on_submitres_to_retry", "UPDATE #TNAME# SET TR_SENDSTAT = '0' WHERE TR_NUM = #{TR_NUM} AND TR_SENDSTAT = '1'");
		}
		
	}
	
	
}
