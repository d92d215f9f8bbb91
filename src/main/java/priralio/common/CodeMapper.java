/*
 * On construction, loads a code-to-code table from codemap.map in the given directory and then
 * converts codes through it. A lookup falls back to a "default" entry and then to the code itself.
 * Load errors are only logged or printed, so callers use isAvailable to learn whether any entry
 * was read.
 */
package priralio.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;

import priralio.sms.common.Def;

import yoyozo.log.Logx;
import yoyozo.template.InnerMsg;
import yoyozo.util.Filex;
import yoyozo.util.Util;

public class CodeMapper extends InnerMsg 
{	
	Hashtable<String, String>	mHt				= new Hashtable<String, String> ();
	String						mBaseDir		= "";
	Logx						mLogger			= LogPool.getLogger (Def.getLoggerName());

	public CodeMapper (String basedir) 
	{
		mBaseDir = basedir;

		try 
		{
			load ();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public boolean isAvailable () 
	{
		if (mHt.size() < 1) return false;
		return true;
	}


	boolean load () 
		throws Exception
	{
		String file = mBaseDir + "/codemap.map";
		// A missing file returns false and leaves the table empty.
		if (Filex.isFile(file) == false) 
		{
			mLogger.warn("can't open code map file. file=[{}]", file);
			return false;
		}

		String line = "";
		String items[] = null;

		// 파일 읽기 만들기
		try (BufferedReader br = new BufferedReader (new FileReader (new File(file))))
		{
	        while ((line = br.readLine ()) != null) 
	        {
				// #뒤에 존재하는 문자열을 주석으로 인식해서 버림
				if (line.indexOf ("#") >= 0) 
				{
					line = line.substring (0, line.indexOf ("#"));
				}

				line = line.trim();
				// Each line is split on |, its fields are trimmed, and a line with fewer than two
				// fields is skipped. Extra fields are ignored and a repeated key keeps its last
				// value, so "1000 | OK # note" maps 1000 to OK.
				items = Util.explode(line, "|");

				// 앞 뒤에 존재하는 공백 제거
				for (int i = 0; i < items.length; i++)
				{
					items[i] = items[i].trim();
				}

				if (items.length < 2)
				{
					continue;
				}

				mHt.put (items[0], items[1]);

	        } // while
		}


		mLogger.info("load codemap is completed. cnt=[{}]", mHt.size());
			
		return true;
	}

	public String convert (String code) 
	{
		// null becomes the text "null". An unknown code maps to the "default" entry if one exists
		// and is otherwise returned unchanged, so with default set to E, convert("9999") gives E.
		if (code == null) return "null";
		String r = mHt.get (code);
		if (r == null) 
		{
			r = mHt.get ("default");
			if (r == null) return code;
			return r;
		}
		return r;
	}


	public static void main(String[] args) 
	{
		CodeMapper cm = new CodeMapper ("D:/priralio/project/201012_mmsclient/priralio-mmsclient/priralio-mms-bee/conf1");
		Util.llog (cm.convert ("9999"));
	}
	
}
