/*
 * Maintains a watchdog table over its own database connection. The constructor reads the
 * connection settings and an optional vendor error-code map. reloadQuery parses an XML SQL map and
 * keeps each statement whose id contains "watchdog". cachePreparedStatements then prepares those
 * statements with the table name filled in. selectWatchDog, insertWatchDog and updateWatchDog run
 * cached statements by fixed id, so they return null or -1 until caching has run.
 * clearAllPreparedStatements closes and drops every cached statement.
 */
package priralio.monitor;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import priralio.bean.sql.Sql;
import priralio.bean.sql.Sqlmap;
import priralio.common.AgentEncrypt;
import priralio.common.db.DBUtil;
import priralio.main.XMain;

import yoyozo.config.YConf;
import yoyozo.sql.error.DBErrorCode;
import yoyozo.sql.error.DBErrorCodeMap;
import yoyozo.util.DBx;
import yoyozo.util.Filex;

public class WatchDogLogic extends DBx
{
  XMain X=null;
  String mConfPath=null;
  String mFilePath=null;
  // -1, not 0, so that a missing file (lastModified 0) is read, and reported, on the first call.
  long mLastReloadQueryTime=-1L;

  String mWatchDogTableName=null;
  
  DBErrorCodeMap mDBErrorCodeMap=null;
  AgentEncrypt mAgentEncrypt=new AgentEncrypt();
  
  public Hashtable<String, String> mHtQuerys = new Hashtable<String, String>();
  public Hashtable<String,PreparedStatement> mHtPstmt  = new Hashtable<String,PreparedStatement>();

  public WatchDogLogic(XMain x)
  {
    this.X = x;
    
    mWatchDogTableName = YConf.get("watchdog.table.name");
    
    String db_driver = YConf.get("db.driver");
    String db_url    = YConf.get("db.url");
    String db_user   = YConf.get("db.user");
    String db_pass   = YConf.get("db.pass");
    
    // The password is decrypted only when agent.use.encryption is exactly "on"; any other value,
    // or no value, uses the configured password as it is.
    if("on".equals(YConf.get("agent.use.encryption"))) {
  		db_pass=mAgentEncrypt.getDecryptedString(db_pass);
  	}

    setDBInfo(db_driver, db_url, db_user, db_pass);
    mDBErrorCodeMap = new DBErrorCodeMap(DBErrorCodeMap.getVendorName(db_driver));

    // The error-code map is optional: with no file the map keeps its defaults, and a failed load
    // is only logged, so construction still succeeds.
    String filename=X.mHomeDir+"/conf/db-errorcode.map";
    if(!Filex.isFile(filename)) {
    } else {
      if(mDBErrorCodeMap.reload(filename)!=0){
        X.mLogger.error("can't load db error code map. file=[{}]" ,filename);
      }
    }

    // These two pieces select the watchdog SQL map. For example, a DB name of Mysql gives
    // <home>/conf/sms/watchdog/sql-sms-mysql-watchdog.xml.
    mConfPath=File.separator+"watchdog";
    mFilePath="-watchdog";
  }

  @Override
  public boolean createConnection()
  {
    if(!super.createConnection()) {
      return false;
    }
    // With autocommit on, each insert or update commits by itself; no explicit commit is issued
    // anywhere in this class.
    this.setAutoCommit(true);
    return true;
  }

  /** 
    reloadQuery
  */
  public boolean reloadQuery()
  {
    String xml_file=null;
    try
    {
      String dbname = DBUtil.getDBName(YConf.get("db.driver")).toLowerCase();
      xml_file=X.mHomeDir+File.separator+"conf"+File.separator+"sms"+mConfPath+File.separator+"sql-sms-"+dbname+mFilePath+".xml";
      
      X.mLogger.info("load query path = ["+xml_file+"]");
      
      File xml =new File(xml_file);
      // File.lastModified returns 0 when the file is missing, so an absent file differs from the
      // initial -1 and still reaches the parser, which then fails.
      long modified_time=xml.lastModified();
      // An unchanged modification time skips the reparse.
      if(mLastReloadQueryTime==modified_time) {
        return true;
      }

      JAXBContext context = JAXBContext.newInstance(Sqlmap.class);
      Unmarshaller unmarshaller = context.createUnmarshaller();
      Sqlmap  map = (Sqlmap) unmarshaller.unmarshal(new File(xml_file) );
      List<Sql>  list = map.getSql();
      Sql  sql = null;
      for (int i =0; i < list.size(); i++) {
        sql = list.get(i);
        // contains, not startsWith, so an id with "watchdog" anywhere in it is kept. Earlier
        // entries are never removed, so an id dropped from the file stays in the table.
        if(sql.getId().contains("watchdog")){
        	mHtQuerys.put(sql.getId(), sql.getStatement());
        }
      }

      // The time is stored only after a full parse, so a failed parse is retried on the next call.
      mLastReloadQueryTime=modified_time;
          
      X.mLogger.info("Watchdog loaded querys completely.");
    }
    catch(Exception e)
    {
      e.printStackTrace();
      X.mLogger.error("Watchdog failed to load querys. file=[{}] err=[{}]",xml_file, e.getMessage());
      return false;
    }
    return true;
  }

  /**
    cachePreparedStatements
  */
  public boolean cachePreparedStatements()
  {
    Enumeration<String> keys = mHtQuerys.keys();

    String key=null;
    String query=null;

    while(keys.hasMoreElements())
    {
      key = keys.nextElement();

      // Ids beginning with "create" are DDL text and are not prepared.
      if(key.startsWith("create")) {
        continue;
      }

      query = mHtQuerys.get(key);

      // String.replace is a literal substitution, so the table name is inserted as written, with
      // no regex handling.
      query = query.replace("#TNAME#", mWatchDogTableName);

      if(!registerPreparedStatement(mHtPstmt, key, query)) {
        return false;
      }
    }

    return true;
  }

  boolean registerPreparedStatement(Hashtable<String, PreparedStatement> ht_pstmt
      , String id, String query)
  {
    if(query==null)
    {
      
      X.mLogger.error("query_id=[{}] doesn't exist in sql-map-{dbname}.xml", id);
      return false;
    }

    // An id that is already cached keeps its old statement. A reloaded query therefore takes
    // effect only after clearAllPreparedStatements has run and caching is repeated.
    if(ht_pstmt.containsKey(id))
    {
      return true;
    }

    PreparedStatement pstmt = getPreparedStatement(query);
    if(pstmt==null)
    {
      X.mLogger.error("WatchDog can't prepare statement err=[{}]", getErrMsg());
      return false;
    }

    
    ht_pstmt.put(id, pstmt);
    return true;
  }

  public DBErrorCode getDBErrorCode()
  {
    // Maps the vendor code of the last failed call to the shared DBErrorCode through the loaded
    // map.
    return mDBErrorCodeMap.getDBErrorCode(getErrCode());
  }

  public List<HashMap<String,String>> selectWatchDog() 
  {
    String id="select_watchdog_table";
    
    PreparedStatement pstmt  = mHtPstmt.get(id);
    // A null result means caching has not run or the SQL map has no select_watchdog_table id;
    // callers cannot tell this apart from a failed select by the return value alone.
    if(pstmt==null)
    {
    	
      X.mLogger.error("sql-id=[{}] doesn't exist.", id);
      return null;
    }
    
    return select(pstmt);
  }

  public int insertWatchDog(String watchdogFlag)
  {
	try
	{
		String id="insert_into_watchdog_table";
	    PreparedStatement pstmt  = mHtPstmt.get(id);
	    
	    if(pstmt==null)
	    {
	    	
	      X.mLogger.error("WatchDog can't get query id=[{}]", id);
	      return -1;
	    }
	    
	    int pos=1;
	    // The flag is the only bind parameter, at position 1.
	    pstmt.setString(pos++,watchdogFlag);
	    
	    // Returns the row count from executeUpdate; -1 is returned for a missing statement or any
	    // exception.
	    return executeUpdate(pstmt);
	 }
	 catch(Exception e)
	 {
	   e.printStackTrace();
	    	  
	   X.mLogger.error("exception!! check nohup log err=[{}]" ,  e.getMessage());
	   return -1;
	 }
  }

  public int updateWatchDog(String watchdogFlag)
  {
	  try
	  {
		  String id="update_watchdog_table";
		  PreparedStatement pstmt  = mHtPstmt.get(id);
		  
		  if(pstmt==null)
		  {
		
			  X.mLogger.error("WatchDog can't get query id=[{}]", id);
			  return -1;
		  }
		  
		  int pos=1;
		  // Same binding as insertWatchDog: the flag at position 1, with -1 for a missing
		  // statement or an exception.
		  pstmt.setString(pos++,watchdogFlag);
		  
		  return executeUpdate(pstmt);
	 }
	 catch(Exception e)
	 {
	   e.printStackTrace();
	    	  
	   X.mLogger.error("exception!! check nohup log err=[{}]" ,  e.getMessage());
	   return -1;
	 }
  }
  
  /**
    clearAllPreparedStatements
  */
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

      // Each key is closed before it is removed, so no statement stays cached after this returns.
      mHtPstmt.remove(key);
    }
    return true;
  }
  
}
