package priralio.mms.api.element;

import java.io.File;

/**
 * One attachment of a submit: a file (by path) or a stream of bytes.
 */
public class Attach 
{
	String	mAttachFileName	= null;
	String	mAttachName		= null;
	String	mAttachType		= null;
	byte[]	mAttachStream	= null;

	/** The attachment's name becomes the file's own name. */
	public void setAttachFileName (String path) 
	{
		mAttachFileName = path;
		mAttachName = new File(path).getName();
	}

	public String getAttachFileName () { return mAttachFileName; }
	public String getAttachName () { return mAttachName; }
	public void setAttachName (String name) { mAttachName = name; }
	public String getAttachType () { return mAttachType; }
	public void setAttachType (String type) { mAttachType = type; }
	public byte[] getAttachStream () { return mAttachStream; }
	public void setAttachStream (byte[] stream) { mAttachStream = stream; }
}
