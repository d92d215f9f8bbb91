/*
 * Watches the worker threads and restarts those that look hung. Every minute doNormal calls
 * getBlockedThread, which sets one bit per kind (sender, receiver, collector, carer). A bit is set
 * when that kind's thread is in Thread.State.BLOCKED and its last network or DB activity is over 5
 * minutes old. The mask is kept in mTypeThread, and a nonzero mask sets status 888001. doAbnormal
 * interrupts and drops the flagged threads and runnables, and doPreparation waits 10 s and
 * relaunches the same kinds.
 */
package priralio.sms.module;

import java.util.Enumeration;

import priralio.sms.main.SMSMain;

import yoyozo.template.Statex;
import yoyozo.util.Util;

public class WatchDogThread extends Statex implements Runnable {
	SMSMain M = null;   

	/**
	 * Each kind owns its own hex digit, so flags combine with OR: sender plus collector is 0x0101,
	 * and T_ALL is 0x1111.
	 */
	final int T_NONE        = 0x0000; 
	final int T_SENDER      = 0x0001; 
	final int T_RECEIVER    = 0x0010; 
	final int T_COLLECTOR   = 0x0100; 
	final int T_CARER       = 0x1000; 
	final int T_ALL         = (T_SENDER | T_RECEIVER | T_COLLECTOR | T_CARER); 

	final int mPeriodTime = 1000 * 60 * 1;  // 1분
	final int mWaitingTime = 1000 * 10;     // 10초
	final int mHangDetectTime = 1000 * 60 * 5;  // 5분
	
	/**
	 * Per-index snapshots of each worker's last socket and DB activity, rebuilt on every
	 * getBlockedThread call.
	 */
	long[] mSenderLastNetUsedTime;
	long[] mSenderLastDBActiveTime;
	long[] mReceiverLastNetUsedTime;
	long[] mReceiverLastDBActiveTime;
	
	/**
	 * Mask of kinds to restart, written by doNormal and read by doAbnormal and doPreparation.
	 */
	int mTypeThread = T_NONE;
	/**
	 * True from the start of doAbnormal until doPreparation has relaunched the flagged kinds.
	 */
	public boolean  mIsReStarting = false;

	public WatchDogThread(SMSMain m) {
		M = m;
		setName(this.getClass().getSimpleName());
		setStatus(888000);
	}

	@Override
	public void run() {
		startStatex();
	} 
	
	/**
	 * Waits 10 s first, then launches each flagged kind in the fixed order sender, receiver,
	 * collector, carer.
	 */
	private void startThread(int kind) {
		Util.sleep(mWaitingTime);
		
		if( (kind & T_SENDER) != 0 ) {
			M.mFlint.launchSender();
			M.mLogger.warn("Sender restart");
		}
			
		if( (kind & T_RECEIVER) != 0 ) {
			M.mFlint.launchReceiver();
			M.mLogger.warn("Receiver restart");
		}
			
		if( (kind & T_COLLECTOR) != 0 ) {
			M.launchCollector();
			M.mLogger.warn("Collector restart");
		}
			
		if( (kind & T_CARER) != 0 ) {
			M.launchCarer();
			M.mLogger.warn("Carer restart");
		}	
		
	}
	
	/**
	 * For each flagged kind that is present, interrupts its threads and sleeps 100 ms when the
	 * interrupt flag is not yet visible. It then sets each runnable to 888002 and drops the thread
	 * references and map entries.
	 */
	private void clearThread(int kind) {
		int i;
		int wait_interrupt_time = 100; // 100ms
		
		Enumeration<String> keys = null;
		
 
		if( M.mFlint.mThreadSender != null && (kind & T_SENDER) != 0 ) {   
			for (i=0; i<M.mFlint.mThreadSender.length; i++) {
		        M.mFlint.mThreadSender[i].interrupt();
				if (!M.mFlint.mThreadSender[i].isInterrupted()) 	Util.sleep(wait_interrupt_time);
		        M.mFlint.mThreadSender[i] = null;							
			}
		
			keys = M.mHtSenders.keys();
			while(keys.hasMoreElements()){
				M.mHtSenders.get(keys.nextElement()).setStatus(888002);
			}

			M.mFlint.mThreadSender = null;
			M.mHtSenders.clear();
		}

		if( M.mFlint.mThreadReceiver != null && (kind & T_RECEIVER) != 0 ) {
			for (i=0; i<M.mFlint.mThreadReceiver.length; i++) {
		        M.mFlint.mThreadReceiver[i].interrupt();
				if (!M.mFlint.mThreadReceiver[i].isInterrupted()) 	Util.sleep(wait_interrupt_time);
		        M.mFlint.mThreadReceiver[i] = null;						
			}

			keys = M.mHtReceivers.keys();
			while(keys.hasMoreElements()){
				M.mHtReceivers.get(keys.nextElement()).setStatus(888002);
			}			
				
			M.mFlint.mThreadReceiver = null;
			M.mHtReceivers.clear();	
		}

		if( M.mThreadCollector != null && (kind & T_COLLECTOR) != 0 ) {
			M.mThreadCollector.interrupt();
			if (!M.mThreadCollector.isInterrupted()) 	Util.sleep(wait_interrupt_time);
			M.mThreadCollector = null;
			M.mCollector.setStatus(888002);
			M.mCollector = null;
		}

		if( M.mThreadCarer != null && (kind & T_CARER) != 0 ) {
			M.mThreadCarer.interrupt();
			if (!M.mThreadCarer.isInterrupted()) 	Util.sleep(wait_interrupt_time);		
			M.mThreadCarer = null;			
			M.mCarer.setStatus(888002);	
			M.mCarer = null;			
		}
	}
	
	/**
	 * Returns the OR of flags for hung kinds, or T_NONE. Each worker thread is named after its
	 * runnable's key in the map, so thread i is judged by its own runnable's times.
	 */
	public int getBlockedThread() {
		// Stays T_NONE when no thread meets both conditions.
		int result = T_NONE;
		
		if( M.mFlint.mThreadSender != null ) {
			Sender snd=null;
			
			int num=0;
			mSenderLastNetUsedTime                              = new long[M.mFlint.mThreadSender.length];
			mSenderLastDBActiveTime                              = new long[M.mFlint.mThreadSender.length];
			while(num < M.mFlint.mThreadSender.length){
				snd=M.mHtSenders.get(M.mFlint.mThreadSender[num].getName());
				mSenderLastNetUsedTime[num] = snd.mNet.getLastUsedTime();
				mSenderLastDBActiveTime[num++] = snd.mDBLogic.lastActiveTime();
			}
			
			for (int i=0; i<M.mFlint.mThreadSender.length; i++) {
				// Both conditions must hold: the thread is waiting for a monitor lock (BLOCKED,
				// not sleeping or doing I/O), and its socket or DB activity is over 5 minutes old.
				// For example, a BLOCKED sender with last DB activity 6 minutes ago sets T_SENDER.
				if( M.mFlint.mThreadSender[i].getState()==Thread.State.BLOCKED && 
						(System.currentTimeMillis() - mSenderLastNetUsedTime[i] > mHangDetectTime ||
								System.currentTimeMillis() - mSenderLastDBActiveTime[i] > mHangDetectTime) 
						) {
					result |= T_SENDER;
					M.mLogger.info("SMS-ThreadSender[{}], State = [{}]",i, M.mFlint.mThreadSender[i].getState());
				}
			}
		}
		
		if( M.mFlint.mThreadReceiver!=null ) {
			Receiver rcv=null;
			
			int num=0;
			mReceiverLastNetUsedTime                              = new long[M.mFlint.mThreadReceiver.length];
			mReceiverLastDBActiveTime                              = new long[M.mFlint.mThreadReceiver.length];
			while(num < M.mFlint.mThreadReceiver.length){
				rcv=M.mHtReceivers.get(M.mFlint.mThreadReceiver[num].getName());
				mReceiverLastNetUsedTime[num] = rcv.mNet.getLastUsedTime();
				mReceiverLastDBActiveTime[num++] = rcv.mDBLogic.lastActiveTime();
			}
			
			for (int i=0; i<M.mFlint.mThreadReceiver.length; i++) {
				if( M.mFlint.mThreadReceiver[i].getState()==Thread.State.BLOCKED && 
						(System.currentTimeMillis() - mReceiverLastNetUsedTime[i] > mHangDetectTime ||
								System.currentTimeMillis() - mReceiverLastDBActiveTime[i] > mHangDetectTime) 
						) {
					result |= T_RECEIVER;
					M.mLogger.info("SMS-ThreadReceiver[{}], State = [{}]",i, M.mFlint.mThreadReceiver[i].getState());
				}
			}
		}

		// The collector is judged only by its DB activity time.
		if( M.mThreadCollector!=null ) {
			if( M.mThreadCollector.getState()==Thread.State.BLOCKED && 
					System.currentTimeMillis() - M.mCollector.mDBLogic.lastActiveTime() > mHangDetectTime ) {
				result |= T_COLLECTOR;
				M.mLogger.info("SMS-ThreadCollector State = [{}]",M.mThreadCollector.getState());
			}
		}

		
		if( M.mThreadCarer!=null ) {
			// The carer is judged by mLastExpireDate, compared in millis against the current time.
			if( M.mThreadCarer.getState()==Thread.State.BLOCKED && 
					System.currentTimeMillis() - M.mCarer.mLastExpireDate > mHangDetectTime) {
				result |= T_CARER;
				M.mLogger.info("SMS-ThreadCarer State = [{}]", M.mThreadCarer.getState());
			}
		}
		 
		
		return result;
	}
	
	@Override
	public void doAbnormal() {
		// The flag is raised before clearing so it covers the whole restart.
		mIsReStarting = true;
		clearThread(mTypeThread);		
		setStatus(888006);
	}

	@Override
	public void doPreparation() {
		startThread(mTypeThread);
		setStatus(888000);
		mIsReStarting = false;
	}

	@Override
	public void doNormal() {
		Util.sleep(mPeriodTime);

		mTypeThread = getBlockedThread();
		// Every flag is positive, so any match makes the mask greater than zero.
		if( mTypeThread > 0 ) {
			setStatus(888001);	
		}	
	}

	@Override
	public void doRequestStop() {
		// On stop every kind is cleared, whatever the last mask held.
		clearThread(T_ALL);		
	}

}
