/*
 * Watches the client, collector and carer worker threads of the main object and restarts any that
 * hang. Every minute doNormal records a bitmask of threads that are BLOCKED and whose activity
 * timestamp is more than five minutes old, then sets status 888001 if any were found. doAbnormal
 * tears down the flagged threads and doPreparation waits ten seconds and relaunches them.
 * mTypeThread carries the mask between these calls, so the teardown must run before the relaunch.
 */
package priralio.phoneinfo.module;

import java.util.Enumeration;

import priralio.phoneinfo.main.PIMain;

import yoyozo.template.Statex;
import yoyozo.util.Util;

public class WatchDogThread extends Statex implements Runnable {

	PIMain mMain = null;

	final int T_NONE = 0x0000;
	/**
	 * T_SRCLIENT uses two bits (0x0011), so T_ALL is 0x1111 and each flag test is a nonzero AND
	 * against these masks.
	 */
	final int T_SRCLIENT = 0x0001 + 0x0010;
	final int T_COLLECTOR = 0x0100;
	final int T_CARER = 0x1000;
	final int T_ALL = T_SRCLIENT + T_COLLECTOR + T_CARER;

	final int mPeriodTime = 60000;
	final int mWaitingTime = 1000 * 10;
	/**
	 * A BLOCKED thread counts as hung only when its activity timestamp is older than this 300000
	 * ms.
	 */
	final int mHangDetectTime = 1000 * 60 * 5;

	long mSRClientLastNetUsedTime[];
	long mSRClientLastDBActiveTime[];

	/**
	 * Written by doNormal and read by doAbnormal and doPreparation, so those calls act only on the
	 * threads found in the latest check.
	 */
	int mTypeThread = T_NONE;

	/**
	 * True from the teardown in doAbnormal until doPreparation has relaunched the threads.
	 */
	public boolean mIsReStarting = false;

	public WatchDogThread(PIMain pMain) {
		mMain = pMain;
		setName(this.getClass().getSimpleName());
		setStatus(888000);
	}

	public void run() {
		startStatex();
	}

	private void startThread(int pType) {
		// 10초 동안 여유시간을 갖고 서비스 복구를 한다.
		Util.sleep(mWaitingTime);
		if ((pType & T_SRCLIENT) != 0) {
			mMain.mFlint.launchSRClient();
			mMain.mLogger.warn("SRClient restart");
		}
		if ((pType & T_COLLECTOR) != 0) {
			mMain.launchCollector();
			mMain.mLogger.warn("Collector restart");
		}
		if ((pType & T_CARER) != 0) {
			mMain.launchCarer();
			mMain.mLogger.warn("Carer restart");
		}
	}

	/**
	 * Interrupts each selected thread and gives it one 100 ms pause if the interrupt flag is not
	 * yet visible. It then sets status 888002 on the matching runnables and drops the references.
	 * A thread kind whose thread field is already null is skipped.
	 */
	private void clearThread(int pType) {
		int wait_interrupt_time = 100;
		Enumeration<String> keys = null;

		if (mMain.mFlint.mThreadSRClient != null && (pType & T_SRCLIENT) != 0) {
			for (int i = 0; i < mMain.mFlint.mThreadSRClient.length; i++) {
				mMain.mFlint.mThreadSRClient[i].interrupt(); // => isInterrupt 상태가 되어야 한다.
				if (!mMain.mFlint.mThreadSRClient[i].isInterrupted()) {
					Util.sleep(wait_interrupt_time);
				}
				mMain.mFlint.mThreadSRClient[i] = null;
			}

			// srclient put status
			keys = mMain.mHtSRClients.keys();
			while (keys.hasMoreElements()) {
				mMain.mHtSRClients.get(keys.nextElement()).setStatus(888002);
			}

			mMain.mFlint.mThreadSRClient = null;
			mMain.mHtSRClients.clear();
		} // SRCLIENT

		if (mMain.mThreadCollector != null && (pType & T_COLLECTOR) != 0) {
			mMain.mThreadCollector.interrupt();
			if (!mMain.mThreadCollector.isInterrupted()) {
				Util.sleep(wait_interrupt_time);
			}
			mMain.mThreadCollector = null;

			mMain.mCollector.setStatus(888002);
			mMain.mCollector = null;
		} // COLLECTOR

		if (mMain.mThreadCarer != null && (pType & T_CARER) != 0) {
			mMain.mThreadCarer.interrupt();
			if (!mMain.mThreadCarer.isInterrupted()) {
				Util.sleep(wait_interrupt_time);
			}
			mMain.mThreadCarer = null;

			mMain.mCarer.setStatus(888002);
			mMain.mCarer = null;
		} // CARER
	}

	/**
	 * Returns the OR of the masks of hung threads; for example, a hung client and carer give
	 * 0x0011 | 0x1000 = 0x1011.
	 */
	public int getBlockedThread() {

		int result = T_NONE;
		SRClient recv = null;
		int i;
		int num;

		if (mMain.mFlint.mThreadSRClient != null) {
			i = 0;
			num = 0;
			// Each client thread is named after its runnable's key in the map, so thread i is
			// judged by its own client's times.
			mSRClientLastNetUsedTime = new long[mMain.mFlint.mThreadSRClient.length];
			mSRClientLastDBActiveTime = new long[mMain.mFlint.mThreadSRClient.length];

			// The first pass takes a snapshot of each client's network and DB times. The second
			// pass flags a BLOCKED thread when either time is too old; for example, a last network
			// use 360000 ms ago exceeds 300000.
			while (num < mMain.mFlint.mThreadSRClient.length) {
				recv = mMain.mHtSRClients.get(mMain.mFlint.mThreadSRClient[num].getName());
				mSRClientLastNetUsedTime[num] = recv.mNet.getLastUsedTime();
				mSRClientLastDBActiveTime[num++] = recv.mDBLogic.lastActiveTime();
			}

			while (i < mMain.mFlint.mThreadSRClient.length) {
				// Thread의 State가 Blocked인 경우 Network 혹은 DB에 문제가 있다.
				if (mMain.mFlint.mThreadSRClient[i].getState() == Thread.State.BLOCKED) {
					if ((System.currentTimeMillis() - mSRClientLastNetUsedTime[i]) > mHangDetectTime
							|| (System.currentTimeMillis() - mSRClientLastDBActiveTime[i]) > mHangDetectTime) {
						result |= T_SRCLIENT;
						mMain.mLogger.info("PI-ThreadSRClient[{}] State = [{}]", i, mMain.mFlint.mThreadSRClient[i].getState());
					} // SRClient Recv
				}
				i++;
			} // while
		} // SRCLIENT

		if (mMain.mThreadCollector != null) {
			if (mMain.mThreadCollector.getState() == Thread.State.BLOCKED) {
				if ((System.currentTimeMillis() - mMain.mCollector.mDBLogic.lastActiveTime()) > mHangDetectTime) {
					result |= T_COLLECTOR;
					mMain.mLogger.info("PI-ThreadCollector State = [{}]", mMain.mThreadCollector.getState());
				}
			}
		}

		if (mMain.mThreadCarer != null) {
			// 폐기 Thread가 5분간 비정상인 경우
			if (mMain.mThreadCarer.getState() == Thread.State.BLOCKED) {
				// The carer is judged by mLastExpireDate rather than by a DB activity time.
				if ((System.currentTimeMillis() - mMain.mCarer.mLastExpireDate) > mHangDetectTime) {
					result |= T_CARER;
					mMain.mLogger.info("PI-ThreadCarer State = [{}]", mMain.mThreadCarer.getState());
				}
			}
		}
		return result;
	}

	@Override
	public void doAbnormal() {
		// The flag is raised before teardown, so it is already true while the threads are being
		// cleared.
		mIsReStarting = true;
		clearThread(mTypeThread);
		setStatus(888006);
	}

	@Override
	public void doPreparation() {
		// Relaunches only the kinds in mTypeThread, which is the same set that doAbnormal cleared.
		startThread(mTypeThread);
	    setStatus(888000);

	    mIsReStarting = false;
	}

	@Override
	public void doNormal() {
		Util.sleep(mPeriodTime); // 1min
		mTypeThread = getBlockedThread();
		// Every flag value is positive, so any detected block makes the mask greater than T_NONE.
		if (mTypeThread > T_NONE) {
			setStatus(888001);
		}
	}

	@Override
	public void doRequestStop() {
		// A stop request clears all three kinds, whatever the last check found.
		clearThread(T_ALL);
	}

}
