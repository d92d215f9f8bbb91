/*
 * Supervises the MMS worker threads (senders, receivers, collector, carer, old gateway, reducers,
 * listener) and relaunches those it judges hung. Each doNormal round sleeps a minute and then
 * calls getBlockedThread. That method ORs one bit per kind into a mask when a thread of that kind
 * is BLOCKED and its owner has been idle past five minutes; a non-zero mask is stored in
 * mTypeThread and status 888001 is set. doAbnormal clears the kinds in mTypeThread and sets
 * 888006, and doPreparation relaunches the same kinds through MMSMain and its mFlint helper and
 * restores 888000. Both read mTypeThread, so the mask from the last check decides what is cleared
 * and what is relaunched.
 */
package priralio.mms.module;

import java.util.Enumeration;

import priralio.mms.main.MMSMain;
import priralio.mmsmo.module.QueReducer;

import yoyozo.template.Statex;
import yoyozo.util.Util;

/**
 * Watches the worker threads and restarts the ones that are found blocked.
 */
public class WatchDogThread extends Statex implements Runnable
{

    /**
     * Holds every thread array, runnable map and launcher this watchdog reads or resets; no thread
     * state is kept in this class itself.
     */
    MMSMain         mMain                       = null;
    
    // Sender 1   0000 0000 0000 0001     0x0001(r1 )
    // Receiver 16  0000 0000 0001 0000     0x0010(r2 )
    // Thread Collector 256  0000 0001 0000 0000     0x0100(r3 )
    // Thread Carer 4096  0001 0000 0000 0000     0x1000(r4 )
    // Thread OldGW 65536  0001 0000 0000 0000 0000     0x10000(r5 )
    // Thread Reducer 1048576  0001 0000 0000 0000 0000 0000     0x100000(r6 )
    // Thread Listener 16777216  0001 0000 0000 0000 0000 0000 0000  0x1000000(r7 )
    final int       T_NONE                      = 0x0000;
    final int       T_SENDER                    = 0x0001;
    final int       T_RECEIVER                  = 0x0010;
    final int       T_COLLECTOR                 = 0x0100;
    final int       T_CARER                     = 0x1000;
    final int       T_OLDGW                     = 0x10000;
    final int       T_REDUCER                   = 0x100000;
    final int       T_LISTENER                  = 0x1000000;
    /**
     * Combined masks: T_NORMAL is 0x11111, T_MO is 0x1100000 and T_ALL is 0x1111111; each kind has
     * its own hex digit, so the flags never overlap.
     */
    final int       T_NORMAL                    = T_SENDER | T_RECEIVER | T_COLLECTOR | T_CARER | T_OLDGW;
    final int       T_MO                        = T_REDUCER | T_LISTENER;
    final int       T_ALL                       = T_SENDER | T_RECEIVER | T_COLLECTOR | T_CARER | T_OLDGW | T_REDUCER | T_LISTENER;

    /**
     * Pause between checks in doNormal, in milliseconds (60000 = one minute).
     */
    final int       mPeriodTime                 = 60000;
    /**
     * Pause before relaunching, 10000 ms = ten seconds, taken at the start of every startThread
     * call.
     */
    final int       mWaitingTime                = 10000;
    /**
     * Idle limit: a BLOCKED thread counts as hung only when its last recorded activity is more
     * than 300000 ms (five minutes) old.
     */
    final int       mHangDetectTime             = 300000;

    /**
     * Per-index snapshots of activity times, rebuilt on every getBlockedThread call and sized to
     * the matching thread array, so index i always belongs to thread i of that pass.
     */
    long[]          mSenderLastNetUsedTime;
    long[]          mSenderLastDBActiveTime;
    long[]          mReceiverLastNetUsedTime;
    long[]          mReceiverLastDBActiveTime;
    long[]          mReducerLastNetUsedTime;
    long[]          mReducerLastDBActiveTime;

    /**
     * Mask of kinds found hung by the last check; doAbnormal clears and doPreparation relaunches
     * exactly these kinds.
     */
    int             mTypeThread                 = T_NONE;
    /**
     * True from the start of clearing until the relaunch has finished, so other code can see that
     * a restart is in progress.
     */
    public boolean  mIsReStarting               = false;
    
    public WatchDogThread( MMSMain main ) {
        mMain = main;
        setName(getClass().getSimpleName());
        // Starts with the same status that doPreparation restores after a relaunch.
        setStatus(888000);
    }

    @Override
    public void run() {
        
        startStatex(); // statex pattern used 
    }

    
    /**
     * Relaunches each kind whose bit is set, in the fixed order sender, receiver, collector,
     * carer, old gateway, reducer, listener, and logs a warning for each. Kinds whose bit is clear
     * are left alone, so a mask of 0 only sleeps.
     */
    private void startThread( int kind )
    {        
        // give time to wait the thread being cleared
        Util.sleep(mWaitingTime);

        if ( ( kind & T_SENDER ) != 0 ) {
            mMain.mFlint.launchSender(); // Sender Multi Thread
            mMain.mLogger.warn("Sender restart");
        }
        if ( ( kind & T_RECEIVER ) != 0 ) {
            mMain.mFlint.launchReceiver(); // Receiver Multi Thread
            mMain.mLogger.warn("Receiver restart");
        }
        if ( ( kind & T_COLLECTOR ) != 0 ) {
            mMain.launchCollector(); // Collector Single Thread
            mMain.mLogger.warn("Collector restart");
        }
        if ( ( kind & T_CARER ) != 0 ) {
            mMain.launchCarer(); // Carer Single Thread
            mMain.mLogger.warn("ThreadCarer restart");
        }
        if ( ( kind & T_OLDGW ) != 0 ) {
            mMain.mFlint.launchOldGW(); // OldGW Single Thread
            mMain.mLogger.warn("OldGW restart");
        }
        if ( ( kind & T_REDUCER ) != 0 ) {
            mMain.mFlint.launchQueReducer(); // Reducer Multi Thread
            mMain.mLogger.warn("Reducer restart");
        }
        if ( ( kind & T_LISTENER ) != 0 ) {
            mMain.mFlint.launchListener(); // Listener Single Thread
            mMain.mLogger.warn("Listener restart");
        }
    }

    /**
     * Stops each kind selected by the mask. It interrupts the threads, waits 100 ms when the
     * interrupt flag is not yet visible, drops the thread references, marks each runnable with
     * status 888002 and then drops the runnables. A kind whose thread field is already null is
     * skipped entirely, so its runnables keep their status. Nothing waits for a thread to actually
     * end.
     */
    private void clearThread( int kind )
    {
        int wait_interrupt_time = 100;
        Enumeration<String> keys = null;

        if ( mMain.mFlint.mThreadSender != null && ( kind & T_SENDER ) != 0 ) {
            for ( int i = 0; i < mMain.mFlint.mThreadSender.length; i++ ) {
                mMain.mFlint.mThreadSender[i].interrupt();
                if ( !mMain.mFlint.mThreadSender[i].isInterrupted() ) {
                    Util.sleep(wait_interrupt_time);
                }
                mMain.mFlint.mThreadSender[i] = null;
            }
            // flag all of ex-thread which reference holders as destroyed.
            keys = mMain.mHtSenders.keys();
            while ( keys.hasMoreElements() ) {
                mMain.mHtSenders.get(keys.nextElement()).setStatus(888002);
            }
            // The array and map are dropped only after every runnable is flagged; the map is the
            // only route to those runnables, so clearing it first would leave them unmarked.
            mMain.mFlint.mThreadSender = null;
            mMain.mHtSenders.clear();
        }
        if ( mMain.mFlint.mThreadReceiver != null && ( kind & T_RECEIVER ) != 0 ) {
            for ( int i = 0; i < mMain.mFlint.mThreadReceiver.length; i++ ) {
                mMain.mFlint.mThreadReceiver[i].interrupt();
                if ( !mMain.mFlint.mThreadReceiver[i].isInterrupted() ) {
                    Util.sleep(wait_interrupt_time);
                }
                mMain.mFlint.mThreadReceiver[i] = null;
            }
            // flag all of ex-thread which reference holders as destroyed.
            keys = mMain.mHtReceivers.keys();
            while ( keys.hasMoreElements() ) {
                mMain.mHtReceivers.get(keys.nextElement()).setStatus(888002);
            }
            mMain.mFlint.mThreadReceiver = null;
            mMain.mHtReceivers.clear();
        }
        if ( mMain.mThreadCollector != null && ( kind & T_COLLECTOR ) != 0 ) {
            mMain.mThreadCollector.interrupt();
            if ( !mMain.mThreadCollector.isInterrupted() ) {
                Util.sleep(wait_interrupt_time);
            }
            // The thread reference is dropped before the runnable is flagged; the runnable field
            // must be non-null here, because it is dereferenced without a check.
            mMain.mThreadCollector = null;
            mMain.mCollector.setStatus(888002);
            mMain.mCollector = null;
        }
        if ( mMain.mThreadCarer != null && ( kind & T_CARER ) != 0 ) {
            mMain.mThreadCarer.interrupt();
            if ( !mMain.mThreadCarer.isInterrupted() ) {
                Util.sleep(wait_interrupt_time);
            }
            mMain.mThreadCarer = null;
            mMain.mCarer.setStatus(888002);
            mMain.mCarer = null;
        }
        if ( mMain.mFlint.mThreadOldGW != null && ( kind & T_OLDGW ) != 0 ) {
            mMain.mFlint.mThreadOldGW.interrupt();
            if ( !mMain.mFlint.mThreadOldGW.isInterrupted() ) {
                Util.sleep(wait_interrupt_time);
            }
            mMain.mFlint.mThreadOldGW = null;
            mMain.mReceiverOldGW.setStatus(888002);
            mMain.mReceiverOldGW = null;
        }
        if ( mMain.mFlint.mThreadReducer != null && ( kind & T_REDUCER ) != 0 ) {
            for ( int i = 0; i < mMain.mFlint.mThreadReducer.length; i++ ) {
                mMain.mFlint.mThreadReducer[i].interrupt();
                if ( !mMain.mFlint.mThreadReducer[i].isInterrupted() ) {
                    Util.sleep(wait_interrupt_time);
                }
                mMain.mFlint.mThreadReducer[i] = null;
            }
            // flag all of ex-thread which reference holders as destroyed.
            keys = mMain.mHtReducer.keys();
            while ( keys.hasMoreElements() ) {
                mMain.mHtReducer.get(keys.nextElement()).setStatus(888002);
            }
            mMain.mFlint.mThreadReducer = null;
            mMain.mHtReducer.clear();
        }
        if ( mMain.mFlint.mThreadListener != null && ( kind & T_LISTENER ) != 0 ) {
            mMain.mFlint.mThreadListener.interrupt();
            if ( !mMain.mFlint.mThreadListener.isInterrupted() ) {
                Util.sleep(wait_interrupt_time);
            }
            mMain.mFlint.mThreadListener = null;
            mMain.mListener.setStatus(888002);
            mMain.mListener = null;
        }
    }

    /**
     * Builds the hung-kind mask. A thread counts as hung only when getState() reports BLOCKED and
     * an activity time is older than mHangDetectTime; neither condition alone is enough. Example:
     * a BLOCKED sender that last used its network 360000 ms ago and touched the DB 20000 ms ago is
     * flagged, because 360000 > 300000 and the two times are ORed. Several hung threads of one
     * kind still add a single bit.
     */
    public int getBlockedThread()
    {

        int result = T_NONE;

        // Each worker thread is named after its runnable's key in the map, so thread i is judged by
        // its own runnable's times.
        if ( mMain.mFlint.mThreadSender != null ) {
            int num = 0;
            // Times are copied in a first loop and compared in a second; the current time is read
            // again for each comparison.
            mSenderLastNetUsedTime = new long[mMain.mFlint.mThreadSender.length];
            mSenderLastDBActiveTime = new long[mMain.mFlint.mThreadSender.length];

            while ( num < mMain.mFlint.mThreadSender.length ) {
                // Every thread must have a map entry under its name, because the lookup result is
                // dereferenced directly.
                Sender snd = mMain.mHtSenders.get(mMain.mFlint.mThreadSender[num].getName());
                mSenderLastNetUsedTime[num] = snd.mNet.getLastUsedTime();
                mSenderLastDBActiveTime[num++] = snd.mDBLogic.lastActiveTime();
            }

            for ( int i = 0; i < mMain.mFlint.mThreadSender.length; i++ ) {
                if ( mMain.mFlint.mThreadSender[i].getState() == Thread.State.BLOCKED
                    && ( ( System.currentTimeMillis() - mSenderLastNetUsedTime[i] ) > mHangDetectTime || ( System.currentTimeMillis() - mSenderLastDBActiveTime[i] ) > mHangDetectTime ) ) {
                    result |= T_SENDER;
                    mMain.mLogger.info("MMS-ThreadSender[{}] State = [{}]", i, mMain.mFlint.mThreadSender[i].getState());
                }
            }
        }

        if ( mMain.mFlint.mThreadReceiver != null ) {
            int num = 0;
            mReceiverLastNetUsedTime = new long[mMain.mFlint.mThreadReceiver.length];
            mReceiverLastDBActiveTime = new long[mMain.mFlint.mThreadReceiver.length];

            while ( num < mMain.mFlint.mThreadReceiver.length ) {
                Receiver recv = mMain.mHtReceivers.get(mMain.mFlint.mThreadReceiver[num].getName());
                mReceiverLastNetUsedTime[num] = recv.mNet.getLastUsedTime();
                mReceiverLastDBActiveTime[num++] = recv.mDBLogic.lastActiveTime();
            }

            for ( int i = 0; i < mMain.mFlint.mThreadReceiver.length; i++ ) {
                if ( mMain.mFlint.mThreadReceiver[i].getState() == Thread.State.BLOCKED
                    && ( ( System.currentTimeMillis() - mReceiverLastNetUsedTime[i] ) > mHangDetectTime || ( System.currentTimeMillis() - mReceiverLastDBActiveTime[i] ) > mHangDetectTime ) ) {
                    result |= T_RECEIVER;
                    mMain.mLogger.info("MMS-ThreadReceiver[{}] State = [{}]", i, mMain.mFlint.mThreadReceiver[i].getState());
                }
            }
        }

        if ( mMain.mThreadCollector != null ) {
            // The collector is judged only by its DB activity time.
            if ( mMain.mThreadCollector.getState() == Thread.State.BLOCKED && System.currentTimeMillis() - mMain.mCollector.mDBLogic.lastActiveTime() > mHangDetectTime ) {
                result |= T_COLLECTOR;
                mMain.mLogger.info("MMS-ThreadCollector State = [{}]", mMain.mThreadCollector.getState());
            }
        }

        if ( mMain.mThreadCarer != null ) {
            // The carer's idle time is measured from mLastExpireDate.
            if ( mMain.mThreadCarer.getState() == Thread.State.BLOCKED && System.currentTimeMillis() - mMain.mCarer.mLastExpireDate > mHangDetectTime ) {
                result |= T_CARER;
                mMain.mLogger.info("MMS-ThreadCarer State = [{}]", mMain.mThreadCarer.getState());
            }
        }

        if ( mMain.mFlint.mThreadOldGW != null ) {
            // The old gateway's idle time is measured from mTimeToDie.
            if ( mMain.mFlint.mThreadOldGW.getState() == Thread.State.BLOCKED && System.currentTimeMillis() - mMain.mReceiverOldGW.mTimeToDie > mHangDetectTime ) {
                result |= T_OLDGW;
                mMain.mLogger.info("MMS-ThreadOldGW State = [{}]", mMain.mFlint.mThreadOldGW.getState());
            }
        }

        if ( mMain.mFlint.mThreadReducer != null ) {
            int num = 0;
            mReducerLastNetUsedTime = new long[mMain.mFlint.mThreadReducer.length];
            mReducerLastDBActiveTime = new long[mMain.mFlint.mThreadReducer.length];

            while ( num < mMain.mFlint.mThreadReducer.length ) {
                QueReducer reducer = mMain.mHtReducer.get(mMain.mFlint.mThreadReducer[num].getName());
                mReducerLastNetUsedTime[num] = reducer.mNet.getLastUsedTime();
                mReducerLastDBActiveTime[num++] = reducer.mDBLogic.lastActiveTime();
            }

            for ( int i = 0; i < mMain.mFlint.mThreadReducer.length; i++ ) {
                if ( mMain.mFlint.mThreadReducer[i].getState() == Thread.State.BLOCKED
                    && ( ( System.currentTimeMillis() - mReducerLastNetUsedTime[i] ) > mHangDetectTime || ( System.currentTimeMillis() - mReducerLastDBActiveTime[i] ) > mHangDetectTime ) ) {
                    result |= T_REDUCER;
                    mMain.mLogger.info("MMS-ThreadReducer[{}], State = [{}]", i, mMain.mFlint.mThreadReducer[i].getState());
                }
            }
        }
        if ( mMain.mFlint.mThreadListener != null ) {
            // The listener's idle time is measured from getLastLoopTime().
            if ( mMain.mFlint.mThreadListener.getState() == Thread.State.BLOCKED && System.currentTimeMillis() - mMain.mListener.getLastLoopTime() > mHangDetectTime ) {
                result |= T_LISTENER;
                mMain.mLogger.info("MMS-ThreadListener State = [{}]", mMain.mFlint.mThreadListener.getState());
            }
        }

        return result;
    }

    /**
     * Raises the restart flag before clearing, then clears only the kinds recorded in mTypeThread
     * and sets status 888006.
     */
    public void doAbnormal()
    {
        mIsReStarting = true;
        clearThread(mTypeThread);
        setStatus(888006);
    }

    /**
     * Relaunches the kinds in mTypeThread after the ten-second pause in startThread, then restores
     * 888000. The restart flag is lowered last, so it covers the whole relaunch.
     */
    public void doPreparation()
    {
        // INIT
        startThread(mTypeThread);
        setStatus(888000);
        mIsReStarting = false;
    }

    public void doNormal()
    {
        // Monitoring - check the status of threads every 1 min
        Util.sleep(mPeriodTime);

        // Check threads if running
        mTypeThread = getBlockedThread();

        // Every flag is positive and below the sign bit, so any set bit makes the mask greater
        // than 0; with no bit set the status is left unchanged.
        if ( mTypeThread > 0 ) {
            setStatus(888001);
        }
    }

    /**
     * Clears every kind with T_ALL and relaunches nothing, unlike the restart path; it leaves
     * mIsReStarting and the status untouched.
     */
    public void doRequestStop()
    {
        clearThread(T_ALL);
    }
}
