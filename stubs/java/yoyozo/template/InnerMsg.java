// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.template;

/**
 * Carries the last error message of an object.
 */
public class InnerMsg
{
	String	mErrMsg	= null;

	public String getErrMsg () { return mErrMsg; }

	public void setErrMsg (String msg) { mErrMsg = msg; }
}
