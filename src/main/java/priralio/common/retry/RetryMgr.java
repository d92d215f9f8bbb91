package priralio.common.retry;

import java.util.Hashtable;

/**
 * Counts failed sends per message key, shared by all senders of one process.
 */
public class RetryMgr 
{
	/** key -> { count, time of the first failure } */
	Hashtable<String, long[]>	mHt	= new Hashtable<String, long[]>();

	public synchronized void add (String key) 
	{
		long[] entry = mHt.get(key);
		if (entry == null) mHt.put(key, new long[] { 1, System.currentTimeMillis() });
		else entry[0]++;
	}

	public synchronized int getSendCount (String key) 
	{
		long[] entry = mHt.get(key);
		return (entry == null) ? 0 : (int) entry[0];
	}

	public synchronized void delete (String key) 
	{
		mHt.remove(key);
	}

	/** Drops the entries older than millis; returns how many went. */
	public synchronized int pruner (long millis) 
	{
		int before = mHt.size();
		mHt.values().removeIf(entry -> System.currentTimeMillis() - entry[1] > millis);
		return before - mHt.size();
	}
}
