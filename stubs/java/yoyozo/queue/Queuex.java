// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A bounded queue shared by threads: push returns false when full, pop returns null when empty.
 */
public class Queuex<T>
{
	LinkedBlockingQueue<T>	mQueue	= null;

	public Queuex (int capacity) { mQueue = new LinkedBlockingQueue<T>(capacity); }

	public boolean push (T item) { return mQueue.offer(item); }

	public T pop () { return mQueue.poll(); }

	public int count () { return mQueue.size(); }
}
