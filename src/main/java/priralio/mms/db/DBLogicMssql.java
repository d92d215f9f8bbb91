package priralio.mms.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import priralio.mms.main.MMSMain;

import yoyozo.util.Timex;

public class DBLogicMssql extends DBLogic {
	
	public DBLogicMssql(MMSMain m) {
		super(m);
	}
	
	@Override
	public int updateResult(Map<String,String> params) {
		// Rewrites REPORTDATE in the caller's map into yyyy-MM-dd HH:mm:ss form before binding; a
		// null date stays null. The map is changed in place.
		if (params.get(MMSDBField.REPORTDATE) != null) {
			long time = Timex.toMillis14(params.get(MMSDBField.REPORTDATE));
			params.put(MMSDBField.REPORTDATE, Timex.toFormat(time, "yyyy-MM-dd HH:mm:ss"));
		}
		
		return super.updateResult(params);
	}
	
	@Override
	public List<HashMap<String,String>> selectDataToExpire(Map<String,String> params) {
		// Same in-place rewrite for DATE14 before the expire select.
		long time = Timex.toMillis14(params.get("DATE14"));
		params.put("DATE14", Timex.toFormat(time, "yyyy-MM-dd HH:mm:ss"));
		
		return super.selectDataToExpire(params);
	}
} // end of class DBLogicMssql
