/*
 * Runs one callback handle on a fresh daemon thread with a chosen stack size, and lets callers set
 * its priority and name and join it. A priority set before the callback starts is stored, then
 * applied inside run. Separately, a static map keyed by Java thread id holds frame pointer values
 * that SaveFramePointer records for the calling thread. GetFramePointers filters that map against
 * the threads still alive and returns them as flat pairs.
 */
package com.cyvotor.igo.javaclient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class NNGThread implements Runnable
{
	private static final String logname = "NNGThread";

	/**
	 * Keys are Thread.getId values of the threads that called SaveFramePointer, and every access
	 * locks the map itself. Entries for threads that have ended stay here and are skipped by
	 * GetFramePointers.
	 */
	static Map<Long,Integer> framePointers = new HashMap<Long,Integer>();

	/**
	 * run treats both 0 and -1 as "no callback" and returns without calling anything.
	 */
	private long mCallback = 0;
	private int mTid = -1;
	/**
	 * Holds the last priority requested, even while the callback isn't running, so run can apply
	 * it when the callback starts.
	 */
	private int mPriority = 0; // Normal priority
	/**
	 * True only while callFunctor executes; setThreadPriority uses it to decide whether mTid is
	 * valid to apply a priority to now.
	 */
	private boolean mRunningCallback = false;
	private long mStackSize = 0;

	private Thread mThread = null;
	private String mName = "iGO daemon";

	public NNGThread( long gthr_stacksize )
	{
		// Passed as the stackSize argument of the Thread constructor, where zero leaves the choice
		// to the VM.
		mStackSize = gthr_stacksize;
	}

	public synchronized void start( long callback )
	{
		// A Thread object can't be restarted, so a finished thread is replaced by a new one, while
		// a live one is left untouched.
		if (mThread != null && mThread.isAlive()) {
			DebugLogger.D2(logname, "Error: someone was trying to start a thread that is already running.");
			return;
		}

		mThread = new Thread(null, this, mName, mStackSize); // Cannot be reused
		mThread.setDaemon(true);

		mCallback = callback;

		mThread.start( );
	}

	public void run( )
	{
		// Process.setThreadPriority takes the kernel thread id, not Thread.getId, so it is
		// captured on the thread itself.
		mTid = android.os.Process.myTid( );

		if( mCallback != 0 && mCallback != -1 )
		{
			// Allow setThreadPriority
			mRunningCallback = true;
			// Applies any priority that was requested before start.
			setThreadPriority( mPriority );

			NNG.callFunctor( mCallback );
			mRunningCallback = false;
		}
	}

	public void setThreadPriority( int pri )
	{
		try {
			mPriority = pri;
			// The log uses the Java thread id once a thread exists, and mTid otherwise.
			String msg = "setThreadPriority: th=" + ( mThread == null ? mTid : mThread.getId() ) + " pri=" + pri;
			if (mRunningCallback) {
				DebugLogger.D5(logname, msg);
				android.os.Process.setThreadPriority( mTid, pri );
			} else {
				DebugLogger.D5(logname, msg + " delayed");
			}
		} catch(Exception ex) {
			DebugLogger.D1(logname, "Exception in NNGThread.setThreadPriority: ", ex);
		}
	}

	// Not synchronized:
	public void join( )
	{
		try {
			// Before start mThread is null, and the resulting NullPointerException is caught and
			// logged.
			mThread.join( );
		} catch( Exception ex ) {
			DebugLogger.D1(logname, "Exception in NNGThread.join: ", ex);
		}
	}

	public void join( long msecs )
	{
		try {
			mThread.join( msecs );
		} catch( Exception ex ) {
			DebugLogger.D1(logname, "Exception in NNGThread.join: ", ex);
		}
	}

	public void setName( String new_name )
	{
		// The stored name is used by the next start, and a thread that already exists is renamed
		// at once.
		mName = new_name;
		if (mThread != null)
			mThread.setName(new_name);
	}

	public static long getCurrentThreadId( )
	{
		return Thread.currentThread( ).getId( );
	}

	static public void SaveFramePointer( int _fp )
	{
		long threadid = getCurrentThreadId( );
		synchronized (framePointers) {
			// A later call from the same thread overwrites its earlier value.
			framePointers.put( threadid, _fp );
		}
	}

	/** Obtain a list of "top" native frame pointers from all active Java threads,
	 *  as consecutive (threadid, fp) pairs. */
	static public long[] GetFramePointers( )
	{
		long [] 	res;
		synchronized (framePointers) {
			// Get live threads.
			int active = Thread.activeCount( ) + 1;
			Thread[] live = null;
			int nlive;
			for( ;; ) {
				nlive = active * 2;
				live = new Thread[ nlive ];
				nlive = Thread.enumerate( live );
				if( nlive < live.length)
					break;
				// Else repeat the enumeration (rare case)
				active = nlive;
			}

			// Now, generate a set of live thread ids:
			Set<Long> s = new HashSet<Long>(nlive);
			for (int i = nlive; i-- > 0; ) {
				Thread thread = live[i];
				s.add(thread.getId( ));
			}

			Vector<Long> v2 = new Vector<Long>( 2 * nlive );
			// The lock held above keeps SaveFramePointer from changing the map during this
			// iteration.
			for (Long threadId : framePointers.keySet()) {
				int fp = framePointers.get(threadId);
				if (!s.contains(threadId)) {
					if (fp != 0) {
						DebugLogger.D2(logname, String.format("Saved fp = 0x%08x  for nonexistent thread %d", fp, threadId));
					}
					continue;
				}
				// Zero values are skipped for live threads too, and only a nonzero value for a
				// dead thread is logged.
				if (fp == 0)
					continue;
				// For example, thread 7 with fp 0x1000 and thread 9 with fp 0 give the array {7,
				// 0x1000}.
				v2.add(threadId); // threadid and fp are kept as a pair in the same linear array
				v2.add((long)fp);
				DebugLogger.D4(logname, String.format("GetFramePointers: threadid = %d fp = 0x%08x", threadId, fp));
			}

			res = new long[ v2.size( ) ];
			for( int i = res.length; i-- > 0; ) {
				res[i] = v2.get(i);
			}
		}
		return res;
	}
}
