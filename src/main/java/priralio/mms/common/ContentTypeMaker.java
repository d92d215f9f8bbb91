package priralio.mms.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;

import priralio.mms.api.element.Attach;

import yoyozo.template.InnerMsg;
import yoyozo.util.Filex;

/**
 * Works out the content type of a message from conf/content.map, one "extension = type" line per
 * attachment kind ("#" starts a comment). The content type is "T" for the text, followed by the
 * type of each kind of attachment, each once: a text with a jpg gives "TI".
 */
public class ContentTypeMaker extends InnerMsg 
{
	Hashtable<String, String>	mHt	= new Hashtable<String, String>();

	public boolean reload (String file) 
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) 
		{
			String line;
			while ((line = br.readLine()) != null) 
			{
				if (line.indexOf('#') >= 0) line = line.substring(0, line.indexOf('#'));
				String[] items = line.split("=");
				if (items.length == 2) ht.put(items[0].trim().toLowerCase(), items[1].trim());
			}
		} 
		catch (Exception e) 
		{
			setErrMsg("can't read file=[" + file + "] " + e.getMessage());
			return false;
		}
		mHt = ht;
		return true;
	}

	/** The content type, or null with getErrMsg() when an attachment's extension is not mapped. */
	public String contentType (int text_length, ArrayList<Attach> attach_list) 
	{
		StringBuilder sb = new StringBuilder((text_length > 0 || attach_list.isEmpty()) ? "T" : "");
		for (Attach attach : attach_list) 
		{
			String type = attach.getAttachType();
			if (attach.getAttachStream() == null) 
			{
				type = mHt.get(Filex.getExtension(attach.getAttachName()).toLowerCase());
				if (type == null) 
				{
					setErrMsg("unknown extension. name=[" + attach.getAttachName() + "]");
					return null;
				}
			}
			if (sb.indexOf(type) < 0) sb.append(type);
		}
		return sb.toString();
	}
}
