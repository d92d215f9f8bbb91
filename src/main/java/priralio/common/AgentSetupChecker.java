/*
 * Runs an interactive console check of an agent's setup. main alternates between PrintIntro, which
 * reads a menu number, and SelectMenu, which reloads the configuration file and then runs either
 * the gateway connection checks or the database connection check. The gateway checks log in to the
 * SMS and MMS servers once per configured account and stop at the first failure; auth result codes
 * are turned into text by ResultDescriptor objects loaded beforehand. The database check builds a
 * DBx from the db.* settings and opens one connection. When agent.use.encryption is "on",
 * passwords are first decrypted with AgentEncrypt, and all results are printed to standard output.
 */
package priralio.common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;
import priralio.phoneinfo.api.PIPacket;
import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;

import yoyozo.config.YConf;
import yoyozo.sql.error.DBErrorCodeMap;
import yoyozo.util.DBx;
import yoyozo.util.Filex;
import yoyozo.util.Util;

public class AgentSetupChecker 
{
	/**
	 * Agent home directory with forward slashes, set by SelectMenu; launchDBErrorCodeMap looks for
	 * conf/db-errorcode.map under it, so SelectMenu must run first.
	 */
	public	String			mHomeDir = "";

	/**
	 * Menu numbers as returned by PrintIntro; SelectMenu compares the choice against these two,
	 * and any other value runs no check.
	 */
	public static int		SERVER_CHECKUP			= 1;
	public static int		DBMS_CHECKUP			= 2;

	LGUSMSPacket			mSMSNet			= null;
	LGUMMSPacket			mMMSNet			= null;
	PIPacket				mPINet			= null;
	/**
	 * Field map reused for every SMS login request; it is cleared before each one so values from
	 * the previous account do not carry over.
	 */
	Map<String, String>		mNetData        = new HashMap<String, String>();  
	/**
	 * Created by launchResultDescriptor and used by the auth-failure messages in the connection
	 * checks, so they must be loaded before those checks run.
	 */
	public ResultDescriptor	mSMSResultDescriptor = null;
	public ResultDescriptor	mMMSResultDescriptor = null;
	DBx						mDBx			= null;
	AgentEncrypt			mAgentEncrypt	= null;
	DBErrorCodeMap			mDBErrorCodeMap	= null;
	// One scanner for the whole run, so input it has read ahead is kept for the next prompt.
	Scanner					mScanner		= new Scanner(System.in);


	public void SelectMenu(String config_file, int menu)
	{
		// The home directory is the directory holding the config file, with backslashes turned to
		// slashes and a trailing conf directory dropped; for example C:\agent\conf\agent.conf
		// gives C:/agent/conf and then C:/agent. Any parent directory whose name merely ends in
		// conf is dropped the same way.
		mHomeDir = new File (config_file).getAbsoluteFile().getParent();
		mHomeDir = mHomeDir.replaceAll("\\\\", "/");
		if (mHomeDir.endsWith("conf"))
		{
			mHomeDir = mHomeDir.substring(0, mHomeDir.lastIndexOf("/"));
		}

		// The configuration is reloaded on every menu choice, so edits to the file between checks
		// take effect; if loading fails no check runs and the menu loop continues.
		YConf.setFile (config_file);
		if (YConf.reload() == false) 
		{
			System.out.println("can't load configuration.");
			return;
		}
		YConf.setGroupID("ALL");

		if (menu == SERVER_CHECKUP)		CheckupServerConnection();
		else if (menu == DBMS_CHECKUP)	CheckupDBMSConnection();

	}


	
	//* 각 게이트웨이 서버에 대한 접속상태 확인 함수 */
	public void CheckupServerConnection () 
	{
		// Descriptors are loaded before either check because an authentication failure is reported
		// through them.
		launchResultDescriptor();

		// The SMS check runs if either agent.use.sms or agent.use.smsmo is "on"; the MMS check
		// below follows the same rule with its own keys.
		if("on".equals(YConf.get("agent.use.sms")) || "on".equals(YConf.get("agent.use.smsmo")))
		{
			System.out.println("");
			System.out.println("LG U+ SMS Server Connection Checkup Start.");
			CheckupSMSConnection ();
		}
		else
		{
			System.out.println("");
			System.out.println("agent.use.sms = off");
		}

		if("on".equals(YConf.get("agent.use.mms")) || "on".equals(YConf.get("agent.use.mmsmo")))
		{
			System.out.println("");
			System.out.println("LG U+ MMS Server Connection Checkup Start.");
			CheckupMMSConnection ();
		}
		else
		{
			System.out.println("");
			System.out.println("agent.use.mms = off");
		}
	}


	/**
	 * Config에 설정된 아이디로 LGU+ SMS 서버에 접속이 가능한지 검사
	 * */
	public void CheckupSMSConnection () 
	{
		int			n_res		= 0;

		// The four lists are read in parallel by index, so each must have at least as many entries
		// as the id list.
		ArrayList<String>	list_ip			= YConf.getArrayList ("sms.gw.ip");
		ArrayList<String>	list_port		= YConf.getArrayList ("sms.gw.port");
		ArrayList<String>	list_id			= YConf.getArrayList ("sms.gw.id");
		ArrayList<String>	list_pwd		= YConf.getArrayList ("sms.gw.pwd");

		// sms 비밀번호 암호화가 설정되어 있으면, 복호화
		if("on".equals(YConf.get("agent.use.encryption")))
		{
			mAgentEncrypt = new AgentEncrypt();
			// Each password is replaced in the list by its decrypted form before any login is
			// attempted.
			for(int i = 0; i < list_pwd.size(); i++)
			{
				String enc_string = list_pwd.get(i);
				list_pwd.set(i, mAgentEncrypt.getDecryptedString(enc_string));
			}
		}


		// 각 ID별 접속 검사
		for(int i = 0; i < list_id.size(); i++)
		{
			SessionBean session = new SessionBean();
			session.setIp(list_ip.get(i));
			session.setPort(Util.atoi(list_port.get(i)));
			session.setId(list_id.get(i));
			session.setPwd(list_pwd.get(i));


			// A fresh packet object is made for each account, and close() runs before
			// makeSocket(0). A socket failure ends the whole check, so later accounts are not
			// tried.
			mSMSNet = new LGUSMSPacket (session.getIp(), session.getPort());

			mSMSNet.close ();
			if (mSMSNet.makeSocket(0) == false)
			{
				System.out.println("can't make socket to LGU+ SMS Server.");
				return;
			}

			mNetData.clear ();
			mNetData.put (LGUSMS.ID, session.getId());
			mNetData.put (LGUSMS.PWD, session.getPwd());
			// TID is the current time in milliseconds, written as a decimal string.
			mNetData.put (LGUSMS.TID, System.currentTimeMillis() + "");
			mNetData.put (LGUSMS.LINE_TYPE, "S");
			mNetData.put (LGUSMS.VERSION, "SMS Connection Test");

			// The login is sent as message type 10 and the server must answer with type 11. A send
			// failure, any other reply type, or a nonzero RESULT prints a message, closes the
			// socket and returns without checking the remaining accounts.
			boolean b_res = mSMSNet.send (10, mNetData);

			if (b_res == false) 
			{
				System.out.println("can't connect to LGU+ SMS Server with=[" + session + 
					"]. err=[" + mSMSNet.getErrMsg() + "]");
				mSMSNet.close();
				return;
			}

			n_res = mSMSNet.waitMessage();
			
			// Recv 11
			if(11 != n_res)
			{
				System.out.println("can't connect to LGU+ SMS Server with=[" + session + 
					"]. err=[" + mSMSNet.getErrMsg() + "]");
				mSMSNet.close();
				return;
			}

			// RESULT 0 means authenticated; any other code is turned into text by
			// mSMSResultDescriptor from the reply type and the code.
			int code = mSMSNet.getInt(LGUSMS.RESULT);

			// AUTH Fail
			if(code != 0)
			{
				System.out.println("can't auth to LGU+ SMS Server with=[" + session + 
					"]. code=[" + code + "] err=[" + mSMSResultDescriptor.getDescription(n_res, code) + "]");
				mSMSNet.close();
				return;
			}

			System.out.println("[" + session.getId() + "] is successfully connected to LGU+ SMS Server");

			mSMSNet.close();
		}
	}



	/**
	 * Config에 설정된 아이디로 LGU+ MMS 서버에 접속이 가능한지 검사
	 * */
	public void CheckupMMSConnection () 
	{
		ArrayList<String>	list_ip			= YConf.getArrayList ("mms.gw.ip");
		ArrayList<String>	list_port		= YConf.getArrayList ("mms.gw.port");
		ArrayList<String>	list_id			= YConf.getArrayList ("mms.gw.id");
		ArrayList<String>	list_pwd		= YConf.getArrayList ("mms.gw.pwd");

		// mms 비밀번호 암호화가 설정되어 있으면, 복호화
		if("on".equals(YConf.get("agent.use.encryption")))
		{
			// Reuses the encryptor if the SMS check or an earlier run already created one.
			if (mAgentEncrypt == null) mAgentEncrypt = new AgentEncrypt();
			for(int i = 0; i < list_pwd.size(); i++)
			{
				String enc_string = list_pwd.get(i);
				list_pwd.set(i, mAgentEncrypt.getDecryptedString(enc_string));
			}
		}


		// 각 ID별 접속 검사
		for(int i = 0; i < list_id.size(); i++)
		{
			SessionBean session = new SessionBean();
			session.setIp(list_ip.get(i));
			session.setPort(Util.atoi(list_port.get(i)));
			session.setId(list_id.get(i));
			session.setPwd(list_pwd.get(i));


			mMMSNet = new LGUMMSPacket(session.getIp(), session.getPort());

			mMMSNet.close ();
			if (mMMSNet.makeSocket(0) == false)
			{
				System.out.println("can't make socket to LGU+ MMS Server.");
				return;
			}

			// The MMS login goes through BindReq and must be answered with "b" carrying a Code
			// field of "0". As with SMS, the first failure returns and skips the remaining
			// accounts.
			if (mMMSNet.BindReq("S", session.getId(), session.getPwd(), "0", "SMS Connection Test") == false)
			{
				System.out.println("can't connect to LGU+ MMS Server with=[" + session + 
					"]. err=[" + mMMSNet.getErrMsg() + "]");
				mMMSNet.close();
				return;
			}

			String s_res = mMMSNet.waitMessage();

			// Recv b
			if(!"b".equals(s_res))
			{
				System.out.println("can't connect to LGU+ MMS Server with=[" + session + 
					"]. res=[" + s_res + "] err=[" + mMMSNet.getErrMsg() + "]");
				mMMSNet.close();
				return;
			}

			// code :  인증 실패시 사유가 0이 아닌 다른 값이 온다.
			if(!"0".equals(mMMSNet.getString(LGUMMSField.Code)))
			{
				System.out.println("can't auth to LGU+ MMS Server with=[" + session + 
					"]. " + "code=[" + mMMSNet.getString(LGUMMSField.Code) + "] " 
					+ "err=[" + mMMSResultDescriptor.getDescription(s_res, mMMSNet.getString(LGUMMSField.Code)) + "]");
				mMMSNet.close();
				return;
			}

			System.out.println("[" + session.getId() + "] is successfully connected to LGU+ MMS Server");

			mMMSNet.close();
		}
	}


	
	/**
	 * Loads the sms and mms result tables into new descriptors that replace any earlier ones, and
	 * prints a message for each negative load result. Only the MMS load result is returned, so an
	 * SMS load failure shows only in the printed message.
	 */
	public int launchResultDescriptor () 
	{
		mSMSResultDescriptor = new ResultDescriptor ();
		mMMSResultDescriptor = new ResultDescriptor ();
		int n_res = 0;
		n_res = mSMSResultDescriptor.load ("sms");
		if (n_res < 0) System.out.println("can't load SMS result description. err=[" + mSMSResultDescriptor.getErrMsg() + "]");

		n_res = mMMSResultDescriptor.load ("mms");
		if (n_res < 0) System.out.println("can't load MMS result description. err=[" + mMMSResultDescriptor.getErrMsg() + "]");
		return n_res;
	}


	

	/**
	 * Config에 설정된 아이디로 Database에 접속이 가능한지 검사
	 * */
	public void CheckupDBMSConnection () 
	{
		System.out.println("");
		System.out.println("DBMS Connection Checkup Start.");

		// When encryption is on, only db.pass is decrypted; the driver, url and user are used as
		// read.
		String db_driver = YConf.get ("db.driver");

		mDBx = new DBx();

		String db_url	= YConf.get ("db.url");
		String db_user	= YConf.get ("db.user");
		String db_pass	= YConf.get ("db.pass");

		// db 비밀번호 암호화가 설정되어 있으면, 복호화
		if("on".equals(YConf.get("agent.use.encryption")))
		{
			mAgentEncrypt =  new AgentEncrypt();
			db_pass = mAgentEncrypt.getDecryptedString(db_pass);
		}

		mDBx.setDBInfo (db_driver, db_url, db_user, db_pass);

		// The error code map is chosen by the vendor derived from the driver name, and it is
		// loaded before the connection attempt.
		launchDBErrorCodeMap(db_driver);

		// On success the connection is closed at once, since the check only tests that one can be
		// opened.
		if (mDBx.createConnection() == false)
        {
			System.out.println("Database Connection Failed. ErrCode=[" + mDBx.getErrCode() + "], ErrMsg=[" + mDBx.getErrMsg() + "]");
		}
		else
		{
			System.out.println("[" + db_user + "] is successfully connected to Database.");
			mDBx.close ();
		}
	}


	public void launchDBErrorCodeMap (String db_driver) 
	{
		// The vendor name is derived from the driver string. The map file
		// <home>/conf/db-errorcode.map is optional and is loaded only if it exists; a nonzero
		// reload result is printed.
		mDBErrorCodeMap = new DBErrorCodeMap (DBErrorCodeMap.getVendorName(db_driver));
		int n_result = -1;
		String filename = mHomeDir + "/conf/";
		filename += "db-errorcode.map";
		if (Filex.isFile(filename))
		{
			n_result = mDBErrorCodeMap.reload (filename);
			if (n_result != 0) System.out.println("can't load db error code map. err=[" + mDBErrorCodeMap.getErrMsg() + "]");
		}
	}



	public void CheckupCharset () 
	{
		return;
	}

		
	/**
	 * Prints the menu and reads tokens from the shared scanner until one converts to a number from
	 * 0 to 3; SelectMenu acts only on 1 and 2.
	 */
	public int PrintIntro () 
	{
		String str_sel = "";
		int n_sel = -1;

		System.out.println("");
		System.out.println("");
		System.out.println("*******************************************");
		System.out.println("* LG U+ SMS/MMS Agent Setup Checker V.1.0 *");
		System.out.println("*******************************************");
		System.out.println("");
		System.out.println("1 : Server Connection Checkup");
		System.out.println("");
		System.out.println("2 : DBMS Connection Checkup ");
		System.out.println("");
		System.out.println("0 : Exit");
		System.out.println("");

		while ((n_sel < 0) || (n_sel > 3))
		{
			System.out.print("Select checkup menu number : ");
			str_sel = mScanner.next();
			n_sel = Util.atoi (str_sel);
		}
		return n_sel;
	}


	public static void main (String args[]) 
	{
		// The config file path comes from the "config" argument. The loop runs until 0 is chosen,
		// and that choice still passes through SelectMenu, which reloads the config and runs no
		// check.
		Map<?, ?>	argmap = Util.parseArguments(args);
		String config_file = (String) argmap.get("config");

		AgentSetupChecker checker = new AgentSetupChecker();

		int n_select = -1;
		while(n_select != 0)
		{
			n_select = checker.PrintIntro();
			checker.SelectMenu(config_file, n_select);
		}
		System.out.println("");
	}

}
