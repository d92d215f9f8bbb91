/*
 * Subclass that reformats date parameters to "yyyy-MM-dd HH:mm:ss" in the caller's map before the
 * base DBLogic query runs.
 */
package priralio.phoneinfo.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import priralio.phoneinfo.main.PIMain;

import yoyozo.util.Timex;

public class DBLogicMssql extends DBLogic{
  
  public DBLogicMssql(PIMain m)
  {
    super(m);
  }

  @Override
  public int updateResult(Map<String,String> params)
  {
    /*
      결과 시각을 yyyy-MM-dd HH:mm:ss 형식으로 변환합니다. A null date stays null.
    */
    if (params.get(PIDBField.TR_RSLTDATE) != null) {
      long time = Timex.toMillis14(params.get(PIDBField.TR_RSLTDATE));
      // The caller's map is changed in place, so it holds the formatted date after this call.
      params.put(PIDBField.TR_RSLTDATE,Timex.toFormat(time, "yyyy-MM-dd HH:mm:ss"));
    }
    
    return super.updateResult(params);
  }

  @Override
  public List<HashMap<String, String>> selectDataToExpire(Map<String,String> params)
  {
    // Unlike updateResult there is no null check here, so callers always supply DATE14.
    long time = Timex.toMillis14(params.get("DATE14"));
    params.put("DATE14",Timex.toFormat(time, "yyyy-MM-dd HH:mm:ss"));
    
    
    return super.selectDataToExpire(params);
   
   
   }
}
