/*
 * Maps connection states to reconnect delays in milliseconds and answers the delay for the state
 * last set. load fills the table from an external XML file, else from a bundled XML resource for
 * the module, else from built-in values. Callers then use setReconnectionStatus and
 * getConnectionTime, which share mCurrentStatus. Until a status is set, the delay is that of
 * S_INIT.
 */
package priralio.common;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import priralio.common.jaxb.reconnect.List;
import priralio.common.jaxb.reconnect.Status;
import priralio.sms.common.Def;

import yoyozo.log.Logx;
import yoyozo.template.InnerMsg;
import yoyozo.util.Util;

public class ReconnectionManager extends InnerMsg {
	
	Hashtable<String, Integer> mHt = new Hashtable<String, Integer>();
	public Logx mLogger			= LogPool.getLogger(Def.getLoggerName());
	public String mCurrentStatus = "S_INIT";
	
	public ReconnectionManager(){};
    
    public int load(String xml_file, String moduleType) 
    {
    	// 해당 시나리오가 제공하는 Default XML 파일 로딩
    	String this_xml_repository =  "/priralio/repository/"+moduleType+"/reconnect-time-"+moduleType+".xml";
    	// The bundled resource may be null when it is absent. It is opened even when the external
    	// file is used, and it is closed when load returns.
    	try(InputStream is = this.getClass().getResourceAsStream(this_xml_repository)){
    		// Target XML File to be parsed...
    		File this_xml_file =  new File(xml_file);
    		
    		// JAXB는 변수타입이 헷깔리지 않게 명시적으로 Isolating 되어야 한다. 
    		List				connection_list	= null;
    		JAXBContext			context 		= JAXBContext.newInstance(List.class);
    		Unmarshaller		unmarshaller	= context.createUnmarshaller();
    		
    		if(this_xml_file.canRead()){
    			connection_list				= (List)unmarshaller.unmarshal(this_xml_file);
    		}else{
    			if(is == null){
    				mLogger.info("Load default reconnection time values.");
    				// Built-in delays: 5000 is five seconds, 300000 is five minutes and 600000 is
    				// ten minutes.
    				mHt.put("S_INIT", 5000);
    				mHt.put("E_SOCKET_REQUEST_FAIL",600000);
    				mHt.put("E_SOCKET_RESPONSE_FAIL",600000);
    				mHt.put("E_SOCKET_MAKE_FAIL",600000);
    				mHt.put("E_SOCKET_BIND_FAIL",600000);
    				mHt.put("E_AUTH_FAIL",300000);
    				mHt.put("E_DB_CONNECTION_FAIL",300000);
    				mHt.put("E_DB_PREPARED_STATEMENTS_FAIL",300000);
    				mHt.put("E_MULTIPLE_CONNECTION_ERROR",300000);
    				mHt.put("S_ETC", 5000);
    				return 0;
    			}else{
    				connection_list			= (List)unmarshaller.unmarshal(is);
    			}
    		}
    		
    		java.util.List<Status>	status_list 	= connection_list.getStatus();
    		
    		// Each status code maps to its milliseconds. A repeated code keeps the last value, and
    		// codes the XML omits, S_ETC included, get no entry.
    		for(int i=0;i < status_list.size();i++){
    			Status	status			= status_list.get(i);
    			String	statusName		= status.getCode();
    			int		connectionTime	= status.getMilliseconds();
    			mHt.put(statusName, connectionTime);
    		}
    	}catch(Exception e){
    		setErrMsg(e.getMessage());
    		return -1;
    	}
    	return 0;
    }
    
    public void setReconnectionStatus(String status){
    	mCurrentStatus = status;
    }

    public int getConnectionTime(){
    	
    	try{
    		int connectionTime=0;
    		
    		// An unknown status makes get return null and intValue throw, so the catch answers the
    		// S_ETC delay. With the built-in table, E_AUTH_FAIL gives 300000 and an unknown code
    		// gives 5000.
    		connectionTime 	= mHt.get(mCurrentStatus).intValue();
    		
    		return connectionTime;
    	}catch(Exception e){
    		int etcTime = 600000;
    		etcTime		= mHt.get("S_ETC").intValue();
    		return etcTime;
    	}
    }
    
    
   public static void main(String[] args) { 
    	ReconnectionManager rm = new ReconnectionManager();
    	rm.load("D:/priralio/priralio-uagent2/conf/mms/reconnect-time-mms.xml", "mms");
    	rm.setReconnectionStatus("nocode!!!!");
    	Util.llog(rm.getConnectionTime());
    }
}
