// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.sql.error;

/** The project's code and type for one vendor error code. */
public class DBErrorCode
{
	int				mVendorCode;
	String			mErrorCode;
	DBErrorType		mErrorType;

	public DBErrorCode (int vendor_code, String error_code, DBErrorType error_type)
	{
		mVendorCode = vendor_code;
		mErrorCode = error_code;
		mErrorType = error_type;
	}

	public String getErrorCode () { return mErrorCode; }

	public DBErrorType getErrorType () { return mErrorType; }

	public String toString () { return "vendor=" + mVendorCode + " code=" + mErrorCode + " type=" + mErrorType; }
}
