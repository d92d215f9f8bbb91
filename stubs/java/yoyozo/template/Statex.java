// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.template;

/**
 * The worker state machine: startStatex() calls doPreparation (888006), doAbnormal (888001) or
 * doNormal (888000) while the status says so, and on 888002 calls doRequestStop, sets 888003 and
 * returns.
 */
public class Statex extends InnerMsg
{
	volatile int	mStatus	= 0;
	String			mName	= "";

	public void setName (String name) { mName = name; }
	public String getName () { return mName; }
	/** A stop request (888002) is kept until the loop ends (888003): a worker still in
	 * doPreparation or doAbnormal can't overwrite it with its next state. */
	public synchronized void setStatus (int status) { if (mStatus != 888002 || status == 888003) mStatus = status; }
	public int getStatus () { return mStatus; }

	public void doPreparation () {}
	public void doAbnormal () {}
	public void doNormal () {}
	public void doRequestStop () {}

	public void startStatex ()
	{
		while (true)
		{
			switch (mStatus)
			{
				case 888006: doPreparation(); break;
				case 888001: doAbnormal(); break;
				case 888000: doNormal(); break;
				case 888002:
					doRequestStop();
					mStatus = 888003;
					return;
				case 888003: return;
				default:
					try { Thread.sleep(100); } catch (InterruptedException e) {}
			}
		}
	}

	public String toString () { return getName(); }
}
