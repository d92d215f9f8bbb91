package priralio.phoneinfo.api;

import java.util.Hashtable;

import priralio.common.net.FramePacket;

/**
 * One connection to the phone-info server. Message types are numbers (see PIField).
 */
public class PIPacket extends FramePacket 
{
	public PIPacket (String ip, int port) 
	{
		super(ip, port);
	}

	public boolean send (int type, Hashtable<String, String> data) 
	{
		return sendFrame(type + "", data);
	}

	/** The type read, -100 when the read timed out with nothing read, -1 on an error. */
	public int waitMessage () 
	{
		return readNumericFrame();
	}
}
