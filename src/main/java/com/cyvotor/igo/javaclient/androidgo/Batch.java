package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;

/** Counts the running tasks of a batch and reports the batch result once it has ended and all tasks completed */
public class Batch {

	/** Use this name in the IActionSucceeded for endBatch or any other AndroidGoActionSucceeded callback. */
	public static final String BATCH = "BATCH";
		
	private boolean mStarted;
	private int mRunningTasks;
	private boolean mSucceeded;
	AndroidGo.IActionSucceeded mSuccessCallback;
	
	public Batch(AndroidGo.IActionSucceeded callback) {
		mStarted = true;
		mRunningTasks = 0;
		mSucceeded = true;
		mSuccessCallback = callback;
		if( mSuccessCallback == null ) {
			DebugLogger.D2( getClass().toString(), "WARNING: endBatch callback is null. It doesn't have much use with null value :). You can't detect the end of the Batch...");
		}
	}

	
	public void startTask() {
		++mRunningTasks;
	}
	
	public void taskCompleted( boolean succeeded ) {
		--mRunningTasks;
		// One failed task makes the whole batch report failure.
		mSucceeded = (mSucceeded && succeeded);

		// The callback fires only once end() has been called and the count is back to zero; a task
		// finishing before end() only updates the tally.
		checkAndCallSuccessCallback();
	}
	
	public void end() {
		mStarted = false;
		// If every started task has already completed, the result is reported right here.
		checkAndCallSuccessCallback();
	}
	
	private void checkAndCallSuccessCallback() {
		if ( !mStarted && mRunningTasks == 0   &&  mSuccessCallback != null ) {
			mSuccessCallback.actionSucceeded(BATCH, mSucceeded);
		}
	}
}
