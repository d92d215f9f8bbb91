// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.util;

/** Measures the milliseconds between start and stop. */
public class SpeedGun
{
	long	mStart	= 0;
	long	mStop	= 0;

	public void start () { mStart = System.currentTimeMillis(); }

	public void stop () { mStop = System.currentTimeMillis(); }

	public long getRunningTime () { return mStop - mStart; }
}
