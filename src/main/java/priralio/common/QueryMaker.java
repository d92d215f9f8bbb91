package priralio.common;

import java.util.Hashtable;
import java.util.StringTokenizer;

import yoyozo.template.InnerMsg;
import yoyozo.util.Util;

//-- uagent에서 정의한 Query를 실행하기 위해 업데이트 해야할 값을 정의하는 클래스.
public class QueryMaker 			extends InnerMsg{
	
	Hashtable<String, String> mHtQuery = null;
	String mSchemaType = null;
	String mDBType = null;
	
	public QueryMaker(Hashtable<String, String> ht_querys, String schema_type, String db_type){
		this.mHtQuery = ht_querys;
		this.mSchemaType = schema_type;
		this.mDBType = db_type;
	}

	/**
	 * Both queries are built only when the SQL map lacks them, and both depend on the
	 * update_on_submitres entry. The first failure is returned right away, so the second query is
	 * not built after an error.
	 */
	public int remake(){
		/*
		 * SMS, MMS의 쿼리를 만들때, STS_REPORT 쿼리의 Update Status값을 업데이트 해야 하는데,
		 * SMS는 TR_SENDSTAT이고, MMS는 STATUS다. 따라서, 이 쿼리는 실행 쿼리마다 달라서 Query Builder에서 실행시 얻어서 만들어야 한다.
		 * 그러기 위해서 Query Builder 객체를 만들기 위해 필요한 정보를 받는 생성자를 만들고, remake()함수를 호출하여 업데이트 Status 값을 만든다.
		*/
		int n_res 		= 0;
		
		n_res			= makeUpdateResultNotToFinish();
		if(n_res < 0) return n_res;
		
		n_res			= makeUpdateOnSubmitResToRetry();
		if(n_res < 0) return n_res;
		
		return 0;
	}
	
	int makeUpdateResultNotToFinish(){
		String id 				= "update_result_not_to_finish";
		
		String query			= mHtQuery.get(id);
		// An entry already present in the map takes precedence and is never rewritten.
		if(query != null) return 0;
		
		String submitres_status	= getSubmitResStatus();
		if(submitres_status == null) return -1;
		
		String update_result	= mHtQuery.get("update_result");
		// The whole query is upper-cased, so the stored rewrite is upper case as well, literals
		// included.
		update_result			= update_result.toUpperCase();
		boolean use_quatation 	= false;
		
		int start_pos = 0, end_pos = 0;
		
		if(update_result.indexOf("STATUS") >= 0){
			start_pos 	= update_result.indexOf("=", update_result.indexOf("STATUS"));
			// The status field must be followed by a comma in update_result; if there is none,
			// end_pos is -1 and substring throws.
			end_pos 	= update_result.indexOf(",", update_result.indexOf("STATUS"));
		}else if(update_result.indexOf("TR_SENDSTAT") >= 0){
			start_pos 	= update_result.indexOf("=", update_result.indexOf("TR_SENDSTAT"));
			end_pos 	= update_result.indexOf(",", update_result.indexOf("TR_SENDSTAT"));
		}else{
			setErrMsg("can't find Status field in id=[update_result]");
			return -1;
		}
		
		// The new value keeps the quoting style of the original value, either quoted or bare.
		if(update_result.substring(start_pos, end_pos).indexOf("'") >= 0) use_quatation = true;
		
		String new_value	= "";
		if(use_quatation) 	new_value = "'"+submitres_status+"'";
		else				new_value = submitres_status;

		// This keeps the '=' and swaps everything up to the next comma. For example, "TR_SENDSTAT
		// = '1', X=?" with status 2 becomes "TR_SENDSTAT ='2', X=?".
		update_result		= update_result.substring(0, start_pos+1)+new_value+update_result.substring(end_pos);
		mHtQuery.put(id, update_result);
		
		return 0;
	}
	

	int makeUpdateOnSubmitResToRetry(){
		String id 				= "update_on_submitres_to_retry";
		
		String query			= mHtQuery.get(id);
		if(query != null) return 0;
		
		String submitres_status	= getSubmitResStatus();
		if(submitres_status == null) return -1;
		
		String status_field	= null;
		String key_field	= null;
		
		String update_on_submitres	= mHtQuery.get("update_on_submitres");
		update_on_submitres			= update_on_submitres.toUpperCase();
		
		// Tokens are split on whitespace, '=', ',' and parentheses, so "STATUS='1'" gives "STATUS".
		// The first recognised name wins, and a query without both names is an error.
		StringTokenizer st = new StringTokenizer(update_on_submitres, " \t\r\n=,()");
		while(st.hasMoreElements()){
			
			String token 			= st.nextToken();
			
			if(status_field == null){
				if(		"TR_SENDSTAT".equals(token)) 	status_field = "TR_SENDSTAT"; 
				else if("STATUS".equals(token)) 		status_field = "STATUS"; 
				else if("MSG_STATUS".equals(token)) 	status_field = "MSG_STATUS"; 
				else if("TRAN_STATUS".equals(token)) 	status_field = "TRAN_STATUS"; 
			}
			
			if(key_field == null){
				if( 	"MSGKEY".equals(token)) 		key_field = "MSGKEY"; 
				else if("TR_NUM".equals(token)) 		key_field = "TR_NUM"; 
				else if("TR_PR".equals(token)) 			key_field = "TR_PR"; 
				else if("MT_PR".equals(token)) 			key_field = "MT_PR"; 
			}
		}
		if(status_field == null || key_field == null){
			setErrMsg("can't find Status or Key field in id=[update_on_submitres]");
			return -1;
		}
		
		// This resets to '0' only a row whose status still equals the submit-response value.
		String query_submitres_to_retry	= 	"UPDATE #TNAME# SET "+status_field+" ='0'\r\n" +
								 			" WHERE "+key_field+" = ? AND "+status_field+"= '" + submitres_status + "'";
		
		mHtQuery.put(id, query_submitres_to_retry);
		
		return 0;
	}	
	
	String getSubmitResStatus(){
		
		String query 	= mHtQuery.get("update_on_submitres");
		if(query == null){
			setErrMsg("can't find update_on_submitres.");
			return null;
		}
		// An empty result means no status could be found, which is treated as an error.
		String status 	= Util.getNumbers(query);
		if(status.length() == 0){
			setErrMsg("can't find update_on_submitres. status");
			return null;
		}
		return status;
	}
}
