/*
 * Adds the columns an existing table lacks, compared with its create-table query. alterTable
 * splits the stored create query into lines, and getAlterObject turns each column line into an
 * ALTER TABLE ADD statement. doAlter probes the column with a select and runs the ALTER only when
 * the mapped database error says the column is missing. The DBErrorCodeMap built in the
 * constructor maps vendor error numbers to the codes doAlter compares.
 */
package priralio.common;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import priralio.sms.common.Def;

import yoyozo.log.Logx;
import yoyozo.sql.SqlFileReader;
import yoyozo.sql.error.DBErrorCode;
import yoyozo.sql.error.DBErrorCodeMap;
import yoyozo.template.InnerMsg;
import yoyozo.util.DBx;
import yoyozo.util.Filex;
import yoyozo.util.Util;

public class SchemaManager 		extends InnerMsg {
	
	public Logx mLogger					= LogPool.getLogger(Def.getLoggerName());
	DBErrorCodeMap mDBErrorCodeMap		= null;;
	
	public SchemaManager (String db_driver, String filename){
		mDBErrorCodeMap		= new DBErrorCodeMap(DBErrorCodeMap.getVendorName(db_driver));
		if(Filex.isFile(filename)){
			// A reload failure is only logged; construction still completes.
			if(mDBErrorCodeMap.reload(filename) != 0) mLogger.error("can't reload mDBErrorCodeMap.");
		}
	}
	
	public int alterTable(DBx db, String tableName, Hashtable<String, String> mHtQuerys ,String create_table_id){
		int n_res 			= 0;
		String str_line		= "";
		String orgQuery 	= mHtQuerys.get(create_table_id);
		
		orgQuery			= orgQuery.replaceAll("\r\n", "\n");
		StringTokenizer st 	= new StringTokenizer(orgQuery, "\n");
		
		// Slot 0 holds the table name, slot 1 the column name, slot 2 the ALTER template and slot
		// 3 the probe select. Slots 1 and 2 are rewritten for each column line.
		String[] alterObject	= new String[4];
		alterObject[3] 		= mHtQuerys.get("try_select_one_row");
		
		try{

			while (st.hasMoreElements()) {			
				str_line 		= st.nextToken();

				str_line 		= str_line.trim();
				
				str_line 		= clearWhiteSpace(str_line);

				alterObject[0] = tableName;
				
				if(!getAlterObject(alterObject, str_line)) continue;
				
				n_res			= doAlter(db, alterObject);
				// A result of 1 (column added) or 0 (column present) moves on to the next line.
				// The first negative result stops the scan.
				if(n_res < 0) return n_res;
				
			}
		}catch(Exception e){
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}

	
	public int doAlter(DBx db, String[] alterObject){
		
		String tableName 	= alterObject[0];
		String columnName 	= alterObject[1];
		String alterQuery 	= alterObject[2].replaceAll("#TNAME#", tableName);
		String selectQuery 	= alterObject[3].replaceAll("#TNAME#", tableName);

		// Every asterisk in the probe becomes the column name, so a probe like SELECT * FROM
		// #TNAME# selects only that column.
		selectQuery 		= selectQuery.replaceAll("\\*", columnName);
		
		List<HashMap<String,String>> list;
		
		list = db.select(selectQuery);
		
		if(list == null){
			DBErrorCode select_error_code = getDBErrorCode(db.getErrCode());
			// Only the mapped code F0004 leads to the ALTER. Any other select error returns -1
			// without touching the table.
			if("F0004".equals(select_error_code.getErrorCode())){
				mLogger.info("Column [{}] is not exist. executing [{}]", columnName, alterQuery);
				int alterRslt = db.executeUpdate(alterQuery);
				if(alterRslt < 0){
					DBErrorCode alter_error_code = getDBErrorCode(db.getErrCode());
					mLogger.error("Alter Table ERROR [ERROR_CODE = "+alter_error_code.getErrorCode()+"]");
					return -1;
				}
				return 1;
			}else{
				mLogger.error("another error code=[{}]",select_error_code.toString());
				return -1;
			}
		}
		return 0;
	}
	
	public DBErrorCode getDBErrorCode(int errorCode){
		return mDBErrorCodeMap.getDBErrorCode(errorCode);
	}
	
	public boolean getAlterObject(String[] alterObject, String str_line){

		int spaceCount				= countOccurrences(str_line, " ");
		StringTokenizer st 			= null;
		String token				= "";

		String column_name			= "";
		String column_type			= "";
		String column_condition		= "";
		
		// Table header, constraint and engine lines are not column definitions, and neither are
		// lines without a space, such as a lone parenthesis.
		if(str_line.startsWith("CONSTRAINT") || str_line.startsWith("CREATE") || str_line.startsWith(") ENGINE")) return false;
		
		if(spaceCount < 1) return false;
			
		st 					= new StringTokenizer(str_line, " ");
		
		int i				= 0;
		while (st.hasMoreElements()) {
		
			token 			= st.nextToken();
			
			switch (i) {
			case 0 :
				column_name		= token+" ";
				break;
			case 1 :
				column_type		= token+" ";
				break;
			default :
				column_condition= column_condition + token+" ";
				break;
			}
			i++;
		}
		
		alterObject[1]	= column_name;
		// For "MSGKEY INT NOT NULL" the tokens give the column "MSGKEY ", the type "INT " and the
		// condition "NOT NULL ", so slot 2 becomes ALTER TABLE #TNAME# ADD MSGKEY INT NOT NULL
		// with a trailing space.
		alterObject[2]	= "ALTER TABLE #TNAME# ADD " + column_name + column_type + column_condition;
		return true;
	}
	
	public String clearWhiteSpace(String orgStr){
		// Tabs become spaces, runs of spaces shrink to one and a final comma is dropped, so a line
		// of MSGKEY, a tab, INT, two spaces and NOT NULL with a closing comma becomes MSGKEY INT
		// NOT NULL.
		while (orgStr.indexOf("\t") > 0) {
			orgStr = orgStr.replaceAll("\t", " ");
		}
		
		while (orgStr.indexOf("  ") > 0) {
			orgStr = orgStr.replaceAll("  ", " ");
		}
		
		if(orgStr.endsWith(",")){
			orgStr = orgStr.substring(0, orgStr.lastIndexOf(","));
		}
		
		return orgStr;
	}
	
	public int countOccurrences(String input, String word) {
		
		int count = 0;
		// The word is compiled as a regular expression, so characters with regex meaning match as
		// a pattern, not literally.
		Pattern p = Pattern.compile(word);
		Matcher m = p.matcher(input);
		
		while (m.find()) {
			count++;
		}
		
		return count;
	}
	
	public static void main(String[] args) { 
		
		try{
			String mDriver			= "net.sourceforge.jtds.jdbc.Driver";
			String mUrl 			= "jdbc:jtds:sqlserver://localhost:1433/editplus";
			String mUser 			= "editplus";
			String mPass 			= "DB_PASSWORD";
			
			
			
			DBx db					= new DBx(mDriver, mUrl, mUser, mPass);
			
			if(db.createConnection()){
				Util.llog("DB Connection Success!!");
			}else{
				Util.llog("DB Connection Fail!!");
			}

			Hashtable<String, String> mHtQuerys = SqlFileReader.getSqlMapFromFile("D:/priralio/priralio-uagent2/conf/sms/sql-sms-mssql.xml");
			
			SchemaManager sm 		= new SchemaManager("sqlserver", "D:/priralio/priralio-uagent2/conf/db-errorcode.map");
			
			int alterRslt			= sm.alterTable(db, "testTable3", mHtQuerys,"create_send_table");
			
			Util.llog("alterRslt = "+alterRslt);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
