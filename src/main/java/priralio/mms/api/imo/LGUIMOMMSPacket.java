package priralio.mms.api.imo;

import java.util.HashMap;

import priralio.common.net.FramePacket;

/**
 * One connection to the old MMS gateway, which still sends reports for messages sent before the
 * migration. Message types are listed in LGUIMOMMSField.
 */
public class LGUIMOMMSPacket extends FramePacket 
{
	HashMap<String, String>	mData	= new HashMap<String, String>();

	public LGUIMOMMSPacket (String ip, int port) 
	{
		super(ip, port);
	}

	public boolean BindReq (String id, String pwd) 
	{
		mData.clear();
		mData.put(LGUIMOMMSField.Id, id);
		mData.put(LGUIMOMMSField.Pwd, pwd);
		return sendFrame("0", mData);
	}

	public boolean ReportRes (String code) 
	{
		mData.clear();
		mData.put(LGUIMOMMSField.Result, code);
		return sendFrame("5", mData);
	}

	public boolean Ping () 
	{
		mData.clear();
		return sendFrame("6", mData);
	}

	/** The type read, ERROR_TIMEOUT for a read that timed out, ERROR on an error. */
	public String waitMessage () 
	{
		return readFrame();
	}
}
