package priralio.sms.api;

import java.util.Map;

import priralio.common.net.FramePacket;

/**
 * One connection to the SMS gateway. Message types are numbers (see LGUSMS).
 */
public class LGUSMSPacket extends FramePacket 
{
	public LGUSMSPacket (String ip, int port) 
	{
		super(ip, port);
	}

	public boolean send (int type, Map<String, String> data) 
	{
		return sendFrame(type + "", data);
	}

	/** The type read, -100 when the read timed out with nothing read, -1 on an error. */
	public int waitMessage () 
	{
		return readNumericFrame();
	}
}
