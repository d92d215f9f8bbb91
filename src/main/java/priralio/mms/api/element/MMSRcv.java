package priralio.mms.api.element;

/**
 * One receiver of a submit and the callback number shown to it.
 */
public class MMSRcv 
{
	String	mPhone		= null;
	String	mCallback	= null;

	public MMSRcv (String phone, String callback) 
	{
		mPhone = phone;
		mCallback = callback;
	}

	public String getPhone () { return mPhone; }
	public String getCallback () { return mCallback; }
}
