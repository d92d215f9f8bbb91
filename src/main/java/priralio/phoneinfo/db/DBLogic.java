/*
 * Abstract database layer for the send table, with vendor subclasses chosen by DBLogicFactory. The
 * constructor reads connection settings, table names and the watchdog flag, and loads an optional
 * error-code map. makePreparedStatements first runs buildQuerys. buildQuerys copies each raw
 * statement from M.mHtQuerys into the inherited mHtQuerys with its placeholders replaced, and only
 * then lets PreparedDB prepare them. The select and update wrappers run those statements by id.
 * checkTable and createTable use the raw texts to probe, alter or create the send table and its
 * indexes.
 */
package priralio.phoneinfo.db;

import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import priralio.common.AgentEncrypt;
import priralio.common.SchemaManager;
import priralio.phoneinfo.main.PIMain;

import yoyozo.config.YConf;
import yoyozo.sql.CreateParser;
import yoyozo.sql.PreparedDB;
import yoyozo.sql.error.DBErrorCode;
import yoyozo.sql.error.DBErrorCodeMap;
import yoyozo.util.Filex;
import yoyozo.util.Util;

/*
  DBLogic
*/
public abstract class DBLogic extends PreparedDB
{
  PIMain M = null;

  String mSendTableName=null;
  
  String mWatchDogTableName=null;
  String mWatchDogFlag=null;
  boolean mIsDivideLogTable=false; 
  
  DBErrorCodeMap mDBErrorCodeMap=null;
  SchemaManager  sm = null;
  
  AgentEncrypt mAgentEncrypt=null;
  
  public DBLogic(PIMain m)
  {
    super();

    this.M = m;
    
    mAgentEncrypt=new AgentEncrypt();

    String db_driver = YConf.get("db.driver");
    String db_url    = YConf.get("db.url");
    String db_user   = YConf.get("db.user");
    String db_pass   = YConf.get("db.pass"); 

    if("on".equals(YConf.get("agent.use.encryption"))) {
  		db_pass=mAgentEncrypt.getDecryptedString(db_pass);
  	}  

    setDBInfo(db_driver, db_url, db_user, db_pass);

    mSendTableName=YConf.get("pi.table.send");
    
    mWatchDogTableName = 	YConf.get("watchdog.table.name");
    // The flag is wrapped in single quotes so it lands in SQL as a string literal; for example, a
    // flag of Y becomes 'Y'.
    mWatchDogFlag = "'"+YConf.get("watchdog.flag")+"'";    

    mDBErrorCodeMap = new DBErrorCodeMap(DBErrorCodeMap.getVendorName(db_driver));
    String filename=M.mHomeDir+"/conf/db-errorcode.map";
    if(!Filex.isFile(filename)) {
    } else {
      if(mDBErrorCodeMap.reload(filename)!=0){
        M.mLogger.error("can't load db error code map. file=[{}]" ,filename);
      }
    }

    // The SchemaManager gets the same error-code map path, even when that file does not exist.
    sm = new SchemaManager(db_driver, filename);
  
    addQueryIdIntoSkipQueryIDs("msg_log","INCLUDE");
  }

  /**
    createConnection

    커넥션 생성 후 autocommit을 설정합니다.
  */
  @Override
  public boolean createConnection()
  {
    if(!super.createConnection())
    {
      return false;
    }

    this.setAutoCommit(true);
    
    return true;
  }
  /**
    buildQuerys
  */
  public boolean buildQuerys()
  {
    Hashtable<String, String> params = new Hashtable<String, String>();

    Enumeration<String> keys = M.mHtQuerys.keys();

    String key=null;
    String query=null;

    while(keys.hasMoreElements())
    {
      key = keys.nextElement();
      query = M.mHtQuerys.get(key);
      
      // Every query gets the same three substitutions, whether or not it contains the
      // placeholders.
      params.put("#TNAME#", mSendTableName);
      params.put("#DUPNAME#", mWatchDogTableName);
      params.put("#DUPFLAG#", mWatchDogFlag);

      if(!registerQuery(params, key, query))
      {
        return false;
      }
    }

    return true;
  }

  public DBErrorCode getDBErrorCode(){
    return mDBErrorCodeMap.getDBErrorCode(getErrCode()) ;
  }

  boolean registerQuery(Hashtable<String, String> ht_replace, String id, String query)
  {
    if(query==null)
    {
      M.mLogger.error("query_id=[{}] doesn't exist in sql-map-{dbname}.xml" , id);
      Util.llog(id);
      return false;
    }
  
    Enumeration<String> keys = ht_replace.keys();
    String key=null;
    while(keys.hasMoreElements())
    {
      key = keys.nextElement();
      // replaceAll treats the key as a regex and the value as a replacement string. A '$' or '\'
      // in a table name or flag would be read as a group reference or an escape. The keys do not
      // overlap, so the order in which the Hashtable enumerates them does not matter.
      query=query.replaceAll(key, ht_replace.get(key));
    }

    // Results go into the inherited mHtQuerys; M.mHtQuerys keeps the raw text with its
    // placeholders.
    mHtQuerys.put(id, query); 
    return true;
  }

  @Override
  public int makePreparedStatements()
  {
    // Statements are prepared only from substituted text; if any id has no query, nothing is
    // prepared and the result is -1.
    if(!buildQuerys())
    {
      Util.llog("can't buildQuerys");
      return -1;
    }
    return super.makePreparedStatements();
  }

  public boolean clearAllPreparedStatements()
  {
    // 모든 쿼리에 대한 prepare statement를 해제합니다.
    Enumeration<String> keys = null;
    String key=null;
    PreparedStatement pstmt=null;

    keys = mHtPstmt.keys();
    while(keys.hasMoreElements())
    {
      key = keys.nextElement();

      pstmt = mHtPstmt.get(key);
      close(pstmt);

      mHtPstmt.remove(key);
    }
    return true;
  }

  /**
    select data to send
  */
  public List<HashMap<String, String>> selectDataToSend()
  {
    try{
      String id="select_data_to_send";
      
      // No parameters are bound. An exception gives null, the same result a failed select can
      // give.
      return selectPstmt(id, null);
      
    }
    catch(Exception e)
    {
      e.printStackTrace();
      M.mLogger.error("exception!! check nohup log err=[{}]" ,  e.getMessage());
      return null;
    }
  }

  public List<HashMap<String, String>> selectDataToExpire(Map<String,String> params)
  {
    try{
      return selectPstmt("select_data_to_expire",params);
      
    }
    catch(Exception e)
    {
      e.printStackTrace();
      M.mLogger.error("exception!! check nohup log err=[{}]" , e.getMessage());
      return null;
    }
  }

  /** 
    check connection
  */
  public boolean checkConnection()
  {
    String id="gettime";

    try
    {
      int cnt = 0;
      
    	// gettime comes from the substituted table. It passes only with exactly one row, so zero
    	// rows, several rows or a null list all log an error and give false.
    	List<HashMap<String, String>> list = select(getQuery(id));
    	
      if(list!=null)
      {
        cnt = list.size();
      }

      if(cnt==1){
        return true;
      }

      M.mLogger.error("gettime count=[{}] err=[{}]" ,cnt, getErrMsg());
    }
    catch(Exception e)
    {
      e.printStackTrace();
      M.mLogger.error("exception!! check nohup log err=[{}]" ,  e.getMessage());
    }
    return false;
  }

  public int updateOnSubmitRes(Map<String,String> params)
  {
    try
    {
      int n_res=executePstmtUpdate("update_on_submitres", params);
      // A negative result from executePstmtUpdate is logged and passed on; -2 is kept for
      // exceptions so callers can tell the two apart.
      if(n_res<0) {
        M.mLogger.error("sql fail. err=[{}]" , getErrMsg());
      }
      return n_res;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      M.mLogger.error("exception!! check nohup log err=[{}]" , e.getMessage());
      return -2;
    }
  }
  
  public int updateOnSubmitResToRetry(Map<String,String> params)
  {
    try
    {
      int n_res=executePstmtUpdate("update_on_submitres_to_retry", params);
      if(n_res<0) {
        M.mLogger.error("sql fail. err=[{}]" , getErrMsg());
      }
      return n_res;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      M.mLogger.error("exception!! check nohup log err=[{}]" ,e.getMessage());
      return -2;
    }
  }

  public int updateResult(Map<String,String> params)
  {
    try
    {
      int n_res=executePstmtUpdate("update_result", params);
      if(n_res<0) {
        M.mLogger.error("sql fail. err=[{}]" , getErrMsg());
      }
      return n_res;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      M.mLogger.error("exception!! check nohup log err=[{}]" ,  e.getMessage());
      return -2;
    }
  }

  /*
    checkTable
      1. try_select_one_row를 수행해서 table이 존재하는지 확인합니다.
      2. 테이블이 없다는 에러(F0005)이면 0을 반환하고, 다른 에러이면 -1을 반환합니다.
      3. 테이블이 존재하면 alter table을 수행하고 1을 반환합니다.
  */
  public int checkTable(String tname, String create_table_id)
  {
    List<HashMap<String, String>> list = null;
    String query = null;

    /* 테이블이 존재하는지 여부를 확인합니다. */
    query = M.mHtQuerys.get("try_select_one_row");
    // The raw probe text is used here, with the table name given by the caller rather than
    // mSendTableName.
    query = query.replaceAll("#TNAME#", tname);
    list = select(query);
    if(list==null)
    {
      // 테이블이 존재하지 않는 에러인 경우에만 테이블을 생성하도록 0을 반환합니다.
      DBErrorCode error_code = getDBErrorCode();
      M.mLogger.debug(error_code);
      if("F0005".equals(error_code.getErrorCode()))
      {
        M.mLogger.warn("table=[{}] doesn't exist" , tname);
        return 0;
      }
      M.mLogger.error("can't count table. ecode=[{}] err=[{}] der=[{}]" ,getErrCode(), getErrMsg(), error_code);
      return -1;
    }

    // Once the probe succeeds the result is 1, whatever the alter returns; a failed alter is only
    // logged. As a result, createTable never runs CREATE on an existing table.
    int n_res=sm.alterTable(this, tname, M.mHtQuerys, create_table_id);
    if(n_res<0)
    {
      M.mLogger.error("can't alter table. n_res=[{}] err=[{}]" ,n_res, getErrMsg());
    }
    else
    {
      // alter가 완료되면 테이블 속성 정보를 업데이트합니다.
      CreateParser cparser = new CreateParser();
      // The substituted create text is parsed, and the cached field schema is replaced only if the
      // parse returns 0 or more.
      if(cparser.parse(mHtQuerys.get(create_table_id))>=0)
      {
        mHtTableProperties.put(tname, cparser.getTableFieldSchema());
      }
      M.mLogger.info("alter table is completed -["+tname+"]");
    }
    return 1;
  }
  /*
    create table
  */
  public int createTable(String tname, String create_table_id, String create_index_id)
  {
   

    // Both the "table altered" and the "table created" paths end in 0; only failures give -1.
    int n_res = checkTable(tname, create_table_id);
    if(n_res<0)
    {
      return -1;
    }
    else if(n_res==1)
    {
      // alter table 
      return 0;
    }

    String query = M.mHtQuerys.get(create_table_id);
    if(query==null)
    {
      M.mLogger.error("can't find query id=[{}] for creating a table" ,create_table_id);
      return -1;
    }

    query = query.replaceAll("#TNAME#", tname).trim();
    n_res = executeUpdate(query);
    if(n_res<0)
    {
      M.mLogger.error("can't create table. err=[{}]" , getErrMsg());
      return -1;
    }

    M.mLogger.info("create table=[{}]" , tname);
    M.mLogger.debug(query);

    // A null index id means the table is created without indexes.
    if(create_index_id==null) return 0;

    query = M.mHtQuerys.get(create_index_id);
    if(query==null) {
      M.mLogger.info("there is no index creation id=[{}]" , create_index_id);
      return 0;
    }

    // The index text may hold several statements separated by ';'. Each piece gets the table name,
    // and any piece that is empty after trim is skipped.
    String arrs[] = Util.explode(query, ";");
    for(int i=0; i<arrs.length; i++)
    {
      query = arrs[i].replaceAll("#TNAME#", tname).trim();
      if(query.length()<1){
        continue;
      }

      n_res = executeUpdate(query);
      if(n_res<0)
      {
        // A failed index is logged and the loop goes on; it does not change the 0 result.
        M.mLogger.error("can't create index. err=[{}]" , getErrMsg());
      }
      else
      {
        M.mLogger.info("create index. query=[{}]" , query);
      }
    }

    return 0;
  }

  /*
    createSendTable
    (전송 발송 테이블)
  */
  public int createSendTable()
  {
    return createTable(mSendTableName, "create_send_table", "create_send_table_indexes");
  }
 
}
