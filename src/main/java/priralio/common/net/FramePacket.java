package priralio.common.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import yoyozo.template.InnerMsg;
import yoyozo.util.Util;

/**
 * The socket and the frame that every gateway protocol of this project (SMS, MMS, old MMS, phone
 * info) shares. One frame on the wire, all numbers big-endian:
 * <pre>
 *   int     length of the rest of the frame
 *   UTF     message type (2-byte length + modified UTF-8, as DataOutputStream.writeUTF)
 *   short   number of fields
 *   per field:
 *     UTF   field name
 *     int   value length, -1 for an absent (null) value
 *     byte  value bytes (text is UTF-8; attachments travel as their raw bytes)
 * </pre>
 * readFrame() gives the type, TIMEOUT when the read timed out before anything arrived, or ERROR
 * (with getErrMsg) on a closed peer or a broken frame.
 */
public class FramePacket extends InnerMsg 
{
	public static final String	TIMEOUT		= "ERROR_TIMEOUT";
	public static final String	ERROR		= "ERROR";
	static final int			DEFAULT_READ_TIMEOUT	= 3000;

	String						mIp			= null;
	int							mPort		= 0;
	Socket						mSocket		= null;
	DataInputStream				mIn			= null;
	DataOutputStream			mOut		= null;
	long						mLastUsedTime = 0;
	Map<String, byte[]>			mFields		= new HashMap<String, byte[]>();

	public FramePacket (String ip, int port) 
	{
		mIp = ip;
		mPort = port;
	}

	/** Wraps a socket that a listener accepted. */
	public FramePacket (Socket socket) 
	{
		try 
		{
			attach(socket);
			mSocket.setSoTimeout(DEFAULT_READ_TIMEOUT);
		} 
		catch (Exception e) 
		{
			setErrMsg(e.getMessage());
		}
	}

	void attach (Socket socket) throws Exception 
	{
		mSocket = socket;
		mIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		mLastUsedTime = System.currentTimeMillis();
	}

	/** Connects; the read timeout is the given milliseconds, or 3 seconds for 0. */
	public boolean makeSocket (int timeout) 
	{
		close();
		try 
		{
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(mIp, mPort), 10000);
			socket.setSoTimeout(timeout > 0 ? timeout : DEFAULT_READ_TIMEOUT);
			attach(socket);
			return true;
		} 
		catch (Exception e) 
		{
			setErrMsg("can't connect to " + mIp + ":" + mPort + " " + e.getMessage());
			close();
			return false;
		}
	}

	public void close () 
	{
		try { if (mSocket != null) mSocket.close(); } catch (Exception e) {}
		mSocket = null;
		mIn = null;
		mOut = null;
	}

	public void setSoTimeOut (int millis) 
	{
		try { if (mSocket != null) mSocket.setSoTimeout(millis); } catch (Exception e) { setErrMsg(e.getMessage()); }
	}

	public long getLastUsedTime () { return mLastUsedTime; }

	/** Sends one frame; the values are text (String), raw bytes (byte[]) or null. */
	public boolean sendFrame (String type, Map<String, ?> fields) 
	{
		if (mOut == null) 
		{
			setErrMsg("not connected");
			return false;
		}
		try 
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			out.writeUTF(type);
			out.writeShort(fields == null ? 0 : fields.size());
			if (fields != null) 
			{
				for (Map.Entry<String, ?> field : fields.entrySet()) 
				{
					Object value = field.getValue();
					byte[] bytes = (value instanceof byte[]) ? (byte[]) value 
							: (value == null) ? null : value.toString().getBytes(StandardCharsets.UTF_8);
					out.writeUTF(field.getKey());
					out.writeInt(bytes == null ? -1 : bytes.length);
					if (bytes != null) out.write(bytes);
				}
			}
			mOut.writeInt(body.size());
			body.writeTo(mOut);
			mOut.flush();
			mLastUsedTime = System.currentTimeMillis();
			return true;
		} 
		catch (Exception e) 
		{
			setErrMsg("can't send. " + e.getMessage());
			return false;
		}
	}

	/** Reads one frame into the fields that getString and getBytes read. */
	public String readFrame () 
	{
		if (mIn == null) 
		{
			setErrMsg("not connected");
			return ERROR;
		}
		int length = 0;
		try 
		{
			length = mIn.readInt();
		} 
		catch (SocketTimeoutException e) 
		{
			setErrMsg("read timeout");
			return TIMEOUT;
		} 
		catch (Exception e) 
		{
			setErrMsg("can't read. " + e.getMessage());
			return ERROR;
		}
		try 
		{
			byte[] body = new byte[length];
			mIn.readFully(body);
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
			String type = in.readUTF();
			mFields.clear();
			for (int i = in.readShort(); i > 0; i--) 
			{
				String name = in.readUTF();
				int size = in.readInt();
				byte[] value = null;
				if (size >= 0) 
				{
					value = new byte[size];
					in.readFully(value);
				}
				mFields.put(name, value);
			}
			mLastUsedTime = System.currentTimeMillis();
			return type;
		} 
		catch (Exception e) 
		{
			setErrMsg("broken frame. " + e.getMessage());
			return ERROR;
		}
	}

	public byte[] getBytes (String field) { return mFields.get(field); }

	public String getString (String field) 
	{
		byte[] value = mFields.get(field);
		return (value == null) ? null : new String(value, StandardCharsets.UTF_8);
	}

	/** -1 when the field is absent or not a number. */
	public int getInt (String field) { return Util.atoi(getString(field)); }

	/** The numeric protocols: the type read, -100 for a timeout, -1 for an error. */
	protected int readNumericFrame () 
	{
		String type = readFrame();
		if (TIMEOUT.equals(type)) return -100;
		int n = Util.atoi(type);
		return (ERROR.equals(type) || n < 0) ? -1 : n;
	}
}
