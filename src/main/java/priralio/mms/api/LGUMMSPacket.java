/*
 * Builds the MMS gateway's requests and responses and reads incoming frames, all through
 * FramePacket's framing. Each send method clears the shared mData map, fills in only that
 * message's fields and passes it to sendFrame under its one-letter type, so no field carries over
 * from one message to the next. waitMessage returns readFrame's type, and that frame's fields are
 * then read through FramePacket's getters.
 */
package priralio.mms.api;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import priralio.common.net.FramePacket;
import priralio.mms.api.element.Attach;
import priralio.mms.api.element.MMSRcv;

/**
 * One connection to the MMS gateway, or one MO connection that the agent's listener accepted.
 * Message types are the letters listed in LGUMMSField.
 */
public class LGUMMSPacket extends FramePacket 
{
	/**
	 * Values are Strings except the AttachData entries, which are byte arrays that sendFrame
	 * writes as raw bytes.
	 */
	HashMap<String, Object>	mData	= new HashMap<String, Object>();

	public LGUMMSPacket (String ip, int port) 
	{
		super(ip, port);
	}

	public LGUMMSPacket (Socket socket) 
	{
		// The accepted socket gets FramePacket's 3-second read timeout; a failure while wrapping
		// it is left in getErrMsg instead of being thrown.
		super(socket);
	}

	public boolean BindReq (String line_type, String id, String pwd, String option, String version) 
	{
		mData.clear();
		mData.put(LGUMMSField.LineType, line_type);
		mData.put(LGUMMSField.Id, id);
		mData.put(LGUMMSField.Pwd, pwd);
		mData.put(LGUMMSField.Option, option);
		mData.put(LGUMMSField.Version, version);
		return sendFrame("a", mData);
	}

	/** Sends a submit with the attachments' bytes: 0, or -1 with getErrMsg on failure. */
	public int SubmitReq (String msgkey, String msg_class, String text_type, String content_type, String id, String subject, 
			String msg, String callback, ArrayList<MMSRcv> rcv_list, ArrayList<Attach> attach_list) 
	{
		mData.clear();
		mData.put(LGUMMSField.MsgKey, msgkey);
		mData.put(LGUMMSField.MsgClass, msg_class);
		mData.put(LGUMMSField.TextType, text_type);
		mData.put(LGUMMSField.ContentType, content_type);
		mData.put(LGUMMSField.Id, id);
		mData.put(LGUMMSField.Subject, subject);
		mData.put(LGUMMSField.Message, msg);
		mData.put(LGUMMSField.Callback, callback);
		// Counts travel as text, and receivers are numbered from 1: with two receivers the fields
		// are RcvPhone1, RcvCallback1, RcvPhone2 and RcvCallback2.
		mData.put(LGUMMSField.RcvCount, rcv_list.size() + "");
		for (int i = 0; i < rcv_list.size(); i++) 
		{
			mData.put(LGUMMSField.RcvPhone + (i + 1), rcv_list.get(i).getPhone());
			mData.put(LGUMMSField.RcvCallback + (i + 1), rcv_list.get(i).getCallback());
		}
		mData.put(LGUMMSField.AttachCount, attach_list.size() + "");
		for (int i = 0; i < attach_list.size(); i++) 
		{
			Attach attach = attach_list.get(i);
			// Bytes already held in memory take precedence. Only when there are none is the file
			// at getAttachFileName read, and an unreadable file aborts the whole submit before
			// anything is sent.
			byte[] bytes = attach.getAttachStream();
			try 
			{
				if (bytes == null) bytes = Files.readAllBytes(Paths.get(attach.getAttachFileName()));
			} 
			catch (Exception e) 
			{
				setErrMsg("can't read attachment=[" + attach.getAttachFileName() + "] " + e.getMessage());
				return -1;
			}
			mData.put(LGUMMSField.AttachName + (i + 1), attach.getAttachName());
			mData.put(LGUMMSField.AttachType + (i + 1), attach.getAttachType());
			mData.put(LGUMMSField.AttachData + (i + 1), bytes);
		}
		// sendFrame's boolean becomes 0 or -1 here, while the other send methods return the
		// boolean as it is.
		return sendFrame("c", mData) ? 0 : -1;
	}

	public boolean Ping (String code) 
	{
		mData.clear();
		mData.put(LGUMMSField.Code, code);
		return sendFrame("i", mData);
	}

	public boolean ReportRes (String code) 
	{
		mData.clear();
		mData.put(LGUMMSField.Code, code);
		return sendFrame("f", mData);
	}

	public boolean MoRes (String code) 
	{
		mData.clear();
		mData.put(LGUMMSField.Code, code);
		return sendFrame("h", mData);
	}

	/** The type read, ERROR_TIMEOUT for a read that timed out, ERROR on an error. */
	public String waitMessage () 
	{
		return readFrame();
	}
}
