package priralio.common;

/**
 * One gateway account: address, id and password. toString leaves the password out of the logs.
 */
public class SessionBean 
{
	String	mIp		= null;
	int		mPort	= 0;
	String	mId		= null;
	String	mPwd	= null;

	public String getIp () { return mIp; }
	public void setIp (String ip) { mIp = ip; }
	public int getPort () { return mPort; }
	public void setPort (int port) { mPort = port; }
	public String getId () { return mId; }
	public void setId (String id) { mId = id; }
	public String getPwd () { return mPwd; }
	public void setPwd (String pwd) { mPwd = pwd; }

	public String toString () 
	{
		return mId + "@" + mIp + ":" + mPort;
	}
}
