// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.template;

/**
 * A shutdown hook: asks the Statex to stop (888002) and waits up to the given seconds for 888003.
 */
public class ShutdownHooker extends Thread
{
	Statex	mStatex		= null;
	int		mSeconds	= 0;

	public ShutdownHooker (Statex statex, int seconds)
	{
		mStatex = statex;
		mSeconds = seconds;
	}

	public void run ()
	{
		if (mStatex.getStatus() != 888003) mStatex.setStatus(888002);
		long until = System.currentTimeMillis() + mSeconds * 1000L;
		while (mStatex.getStatus() != 888003 && System.currentTimeMillis() < until)
		{
			try { Thread.sleep(100); } catch (InterruptedException e) { return; }
		}
	}
}
