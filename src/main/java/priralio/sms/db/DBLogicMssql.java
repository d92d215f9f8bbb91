package priralio.sms.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import priralio.sms.main.SMSMain;

public class DBLogicMssql extends DBLogic {

	public DBLogicMssql(SMSMain m) {
		super(m);
	}

	/**
	 * Reformats TR_RSLTDATE from 14 digits to "yyyy-MM-dd HH:mm:ss" before binding; a null date
	 * stays null. The caller's map is changed in place.
	 */
	public int updateResult(Map<String, String> params) {
		if (params.get(SMSDBField.TR_RSLTDATE) != null) {
			long time = yoyozo.util.Timex.toMillis14(params.get(SMSDBField.TR_RSLTDATE));
			params.put(SMSDBField.TR_RSLTDATE, yoyozo.util.Timex.toFormat(time, "yyyy-MM-dd HH:mm:ss"));
		}

		return super.updateResult(params);
	}

	/**
	 * Applies the same conversion to DATE14, which is also written back into the caller's map.
	 */
	public List<HashMap<String, String>> selectDataToExpire(Map<String, String> params) {
		long time = yoyozo.util.Timex.toMillis14(params.get("DATE14"));
		params.put("DATE14", yoyozo.util.Timex.toFormat(time, "yyyy-MM-dd HH:mm:ss"));

		return super.selectDataToExpire(params);
	}

}
