/*
 * Loads a table of result descriptions keyed by message type and result code, then answers the
 * description for a pair. load reads an external XML file when it is readable, otherwise a bundled
 * sms or mms table chosen from the path. getDescription and each of its overloads join type and
 * code as "type-code" and look that key up.
 */
package priralio.common;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import priralio.common.jaxb.result.Code;
import priralio.common.jaxb.result.List;

import yoyozo.template.InnerMsg;
import yoyozo.util.Util;

public class ResultDescriptor 	extends InnerMsg {
	
	Hashtable<String, String> mHt = new Hashtable<String, String>();
	String mBaseDir = "";
	
	public ResultDescriptor(){
	}
	
	public int load(String xml_file)
	{
		// Both bundled tables are opened before the choice is made, but only one of them is read;
		// both are closed when load returns.
		String this_sms_xml_repository =  "/priralio/repository/sms/result.xml";
		String this_mms_xml_repository =  "/priralio/repository/mms/result.xml";
		try(InputStream sms_is = this.getClass().getResourceAsStream(this_sms_xml_repository);
			InputStream mms_is = this.getClass().getResourceAsStream(this_mms_xml_repository)){
			// Target XML File to be parsed...
			File   this_xml_file =  new File(xml_file);
			
			// JAXB는 변수타입이 헷깔리지 않게 명시적으로 Isolating 되어야 한다. 
			List				code_list		= null;
			JAXBContext			context 		= JAXBContext.newInstance(List.class);
			Unmarshaller		unmarshaller	= context.createUnmarshaller();
			
			if(this_xml_file.canRead()){
				code_list		= (List)unmarshaller.unmarshal(new File(xml_file));
			}else{
				// A path containing "sms" after its first character, such as conf/sms/result.xml,
				// selects the sms table; any other path selects the mms table.
				if(xml_file.indexOf("sms") > 0){
					if(sms_is == null){
						setErrMsg("can't read sms result.xml");
						return -1;
					}
	    			code_list		= (List)unmarshaller.unmarshal(sms_is);
					
				}else{
					if(mms_is == null){
						setErrMsg("can't read mms result.xml");
						return -1;
					}
	    			code_list		= (List)unmarshaller.unmarshal(mms_is);
				}
			}

			String[] 		arrs			= null;
			java.util.List<String> results			= null;
			
			java.util.List<Code> 	list 	= code_list.getCode();			

			for(int i=0;i < list.size();i++){
				
				Code code					= list.get(i);
				arrs						= Util.explode(code.getMsgtype(), ",");
				results						= code.getResult();
				
				// Every listed message type is paired with every result, so types "0,1" with
				// results 100 and 200 give the keys 0-100, 0-200, 1-100 and 1-200. A repeated key
				// keeps the later description.
				for(int j=0; j < arrs.length;j++){
					for(int k=0; k < results.size();k++){
						mHt.put(arrs[j]+"-"+results.get(k), code.getDescription());	
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			setErrMsg(e.getMessage());
			return -1;
		}
		return 0;
	}
	
	public String getDescription(String type, String code){
		String description = mHt.get(type+"-"+code);
		// A missing pair answers "unregistered" rather than null.
		if(description == null) description = "unregistered";
		return description;
	}
	
	/**
	 * Numbers become strings by concatenation, so (0, 100) looks up 0-100.
	 */
	public String getDescription(int type, int code){
		return getDescription(type+"", code+"");
	}
	
	public String getDescription(int type, String code){
		return getDescription(type+"", code+"");
	}
	
	public String getDescription(String type, int code){
		return getDescription(type+"", code+"");
	}
	
	public static void main (String[] args){
		ResultDescriptor cm = new ResultDescriptor();
		cm.load("D:/priralio/project/201012_mmsclient/uplus-agent2/conf/sms/result.xml");
	}
}
