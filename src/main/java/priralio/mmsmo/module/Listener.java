/*
 * Accepts the gateway's MO connections on mmsmo.listen.port and hands each one to M.mMoQueue for
 * the QueReducer to read. doAbnormal reopens the server socket, retrying every 5 s while the port
 * can't be bound. doNormal waits at most one second per accept, so mLastLoopTime, which
 * getLastLoopTime exposes, advances about every second even when no gateway connects.
 */
package priralio.mmsmo.module;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import priralio.mms.main.MMSMain;

import yoyozo.config.YConf;
import yoyozo.template.Statex;
import yoyozo.util.Util;

/**
 * Accepts the MO connections of the MMS gateway on mmsmo.listen.port and queues each one in
 * M.mMoQueue for the reducers.
 */
public class Listener extends Statex implements Runnable {
	MMSMain M = null;
	ServerSocket mServer = null;
	long mLastLoopTime = 0;

	public Listener(MMSMain m) {
		M = m;
		setName("MMS" + getClass().getSimpleName());
		M.mLogger.info("{} starts.", getName());
		setStatus(888001);
	}

	public void run() {
		startStatex();
	}

	public long getLastLoopTime() {
		return mLastLoopTime;
	}

	@Override
	public void doAbnormal() {
		close();
		try {
			mServer = new ServerSocket(YConf.getInt("mmsmo.listen.port"));
			// The 1 s timeout makes accept return, so doNormal is re-entered and mLastLoopTime
			// keeps moving.
			mServer.setSoTimeout(1000);
			M.mLogger.info("{} listens on port=[{}]", getName(), mServer.getLocalPort());
			setStatus(888000);
		} catch (Exception e) {
			M.mLogger.error("can't listen on mmsmo.listen.port=[{}] err=[{}]", YConf.get("mmsmo.listen.port"), e.getMessage());
			Util.sleep(5000);
		}
	}

	@Override
	public void doNormal() {
		mLastLoopTime = System.currentTimeMillis();
		try {
			Socket socket = mServer.accept();
			// Ownership of a queued socket passes to the reducer; a refused one stays here and is
			// closed at once.
			if (!M.mMoQueue.push(socket)) {
				M.mLogger.warn("mo queue is full. close=[{}]", socket.getRemoteSocketAddress());
				socket.close();
			}
		} catch (SocketTimeoutException e) {
		} catch (Exception e) {
			M.mLogger.error("can't accept. err=[{}]", e.getMessage());
			setStatus(888001);
		}
	}

	void close() {
		try {
			if (mServer != null) mServer.close();
		} catch (Exception e) {
		}
		mServer = null;
	}

	@Override
	public void doRequestStop() {
		close();
		M.mLogger.info("{} stopped", getName());
	}
}
