package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.Application;

/**
 * terminology:
 * - Batch: set of tasks, for which we want to know, when they finished successfully
 * - Task: iGo call, which needs to call a callback when finished
 * - Task started: when we call the stub function to this Task, and stub function
 * has exited, server is informed, and task started to run there.
 * - Task completed: when we get a callback, that a Task has completed
 */

public class Batch {
	
	/**
	 * Name of a Batch, callback function is called with this name
	 */
	public static final String BATCH = "BATCH";
	
	/**
	 * True from batch is started until it's ended
	 */
	private boolean mStarted;
	
	/**
	 * Number of running tasks
	 */
	private int mRunningTasks;
	
	/**
	 * True if all started Tasks succeeded
	 */
	private boolean mSucceeded;
	
	/**
	 * Function is called when the Batch is ended and all its Tasks completed
	 */
	AndroidGo.IActionSucceeded mSuccessCallback;
	
	/**
	 * Initialize a Batch Object
	 */
	public Batch(AndroidGo.IActionSucceeded callback) {
		// A Batch counts as started from construction. Only end() lets the callback fire.
		mStarted = true;
		mRunningTasks = 0;
		mSucceeded = true;
		mSuccessCallback = callback;
		
		if (mSuccessCallback ==null) {
			Application.D2(getClass().toString(),
					"WARNING: endBatch callback is null. It doesn't have much use with null value :). You can't detect the end of the Batch...");
		}
	}
	
	/**
	 * Call when a Task of this Batch is started
	 */
	public void startTask() {
		mRunningTasks++;
	}
	
	/**
	 * Called when a Task has completed, with the result the Task has received.
	 * The overall Batch success becomes false once any result is false.
	 * 
	 * @param result
	 */
	public void taskCompleted(boolean result) {
		// This fires the callback only if end() was already called and this was the last running
		// task.
		mRunningTasks--;

		// a Batch only succeeded, if every Task succeeded
		mSucceeded = mSucceeded && result;
		
		checkAndCallSuccessCallback();
	}
	
	/**
	 * Signal end of the Batch
	 * endBatch is called after all task is started. Some task finishes
	 * before the Batch is ended, and some tasks could be started, after
	 * the endBatch has been called
	 */
	public void end() {
		// With no task running, the callback fires at once. A Batch with zero tasks reports true.
		// A task started and completed after end() fires the callback again.
		mStarted = false;
		
		checkAndCallSuccessCallback();
	}
	
	/**
	 * Never fires while mStarted is true.
	 */
	private void checkAndCallSuccessCallback() {
		// If all Tasks completed, and the Batch is ended, call the callback
		if (!mStarted && mRunningTasks == 0) {
			if (mSuccessCallback != null) {
				mSuccessCallback.actionSucceeded(BATCH, mSucceeded);
			}
		}
	}
}
