/*
 * Loads code conversion tables from an XML file and converts message and telco type codes with
 * them. load fills two maps from the type entries named msgtype and telcotype and ignores any
 * other type. convertMsgType and convertTelcoType then look codes up, falling back to a "default"
 * entry and finally to the input itself.
 */
package priralio.common;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import priralio.common.jaxb.convert.Convert;
import priralio.common.jaxb.convert.Type;
import priralio.sms.common.Def;

import yoyozo.log.Logx;
import yoyozo.template.InnerMsg;

public class SchemaConverter 	extends InnerMsg{
	
	Hashtable<String, String> mMsgType 		= new Hashtable<String, String>();
	Hashtable<String, String> mTelcoType 	= new Hashtable<String, String>();
	public Logx mLogger		= LogPool.getLogger(Def.getLoggerName());
	public String mCurrentType = "S_INIT";
	
	public SchemaConverter(){};
    
    public int load(String xml_file, String moduleType) 
    {
    	try{
    		// Target XML File to be parsed...
    		File this_xml_file =  new File(xml_file);
    		
    		Convert				convert_list	= null;
    		JAXBContext			context 		= JAXBContext.newInstance(Convert.class);
    		Unmarshaller		unmarshaller	= context.createUnmarshaller();
    		
    		// There is no bundled fallback here: an unreadable or malformed file makes load return
    		// -1 with the exception message.
    		convert_list			= (Convert)unmarshaller.unmarshal(this_xml_file);
    		
    		List<Type>	Type_list 	= convert_list.getType();
    		
    		for(int i=0;i < Type_list.size();i++){
    			Type	type			= Type_list.get(i);
    			String	TypeName		= type.getName();
    			if("msgtype".equals(TypeName)){
	    			for(int j=0; j < type.getCode().size();j++){
	    				// The two maps run in opposite directions: msgtype is keyed by the
	    				// converted code and yields getLguCode, while telcotype is keyed by
	    				// getLguCode and yields the converted code.
	    				mMsgType.put(type.getCode().get(j).getConvertedCode(), type.getCode().get(j).getLguCode());
	    			}
    			}
    			if("telcotype".equals(TypeName)){
	    			for(int j=0; j < type.getCode().size();j++){
	    				mTelcoType.put(type.getCode().get(j).getLguCode(), type.getCode().get(j).getConvertedCode());
	    			}
    			}
    		}
    		
    	}catch(Exception e){
    		setErrMsg(e.getMessage());
    		return -1;
    	}
    	return 0;
    }
      
    public String convertMsgType(String type){
    	// A null type yields the text "null". A type with no entry and no default entry, such as
    	// "7", comes back unchanged.
    	if(type == null) return "null";
    	
    	String r = mMsgType.get(type);
    	if(r == null){
    		r = mMsgType.get("default");
    		if(r == null){
    			return type;
    		}else{
    			return r;
    		}
    	}else{
    		return r;
    	}
    }

    public String convertTelcoType(String type){
    	if(type == null) return "null";
    	
    	String r = mTelcoType.get(type);
    	if(r == null){
    		r = mTelcoType.get("default");
    		if(r == null){
    			return type;
    		}else{
    			return r;
    		}
    	}else{
    		return r;
    	}
    }
    
   public static void main(String[] args) { 
	   SchemaConverter sc = new SchemaConverter();
	   sc.load("C:/eclipse/Workspace/priralio-uagent2/conf/sms/convert.xml", "sms");
   }
}
