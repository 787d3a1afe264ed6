/*
 * Decides, as a process-wide singleton, whether the app runs in the foreground, runs in the
 * background, or is fully paused. Activity resume and pause, screen and user-present broadcasts,
 * phone call states and the native library finishing its load each update a flag and lead to a
 * doTheJob call; native-loaded does so only when an activity exists. doTheJob recomputes the state
 * and calls resumeApp or pauseApp when it changes. GPS fixes are only collected to measure
 * movement for the background shutdown test. While not fully paused, a retest timer rearms itself
 * so doTheJob runs again with no new input. start must come before any other use and stop after,
 * as they create and tear down the timer thread and receivers.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.matek.GeoArea;

import java.util.Vector;

/**
 * Maintains state to make informed decision on what to do in onResume
 * and onPause, as well as phone's state, keyguard state, ...
 */
public enum ResumeHandler {
	/**
	 * The single constant makes this a process-wide singleton; its mutable state is shared by UI,
	 * broadcast, timer and engine callbacks and guarded by the instance monitor.
	 */
	INSTANCE;

	// Configurable parameters:
	// ServerRunner.background_navigation
	// Config.background_shutdown_timeout
	// Config.background_shutdown_distance

	public enum State {
		/**
		 * resumed, screen on, no keyguard
		 */
		FOREGROUND,
		/**
		 * resumed, screen on, but the keyguard is shown
		 */
		FOREGROUND_BLOCKED_BY_KEYGUARD,
		/**
		 * still we want to do some stuff, like GPS, server, logging, notification
		 */
		BACKGROUND,
		/**
		 * nothing left to do
		 */
		FULLY_PAUSED;
	}

	/**
	 * Whether a phone call interrupted the app, and in which state
	 */
	private enum PhoneInterrupt {
		/**
		 * not the phone
		 */
		IBP_NO,
		/**
		 * interrupted while in the background
		 */
		IBP_BG,
		/**
		 * interrupted while in the foreground
		 */
		IBP_FG,
	}

	private static final String logname = "ResumeHandler";

	/**
	 * Created fresh in start(); removeCallbacks matches by identity, so posting and cancelling
	 * must use the same retest instance.
	 */
	private Runnable mIsOnTheRoadRunnable, mRetestRunnable;
	private boolean mNativeLoaded = false;
	private boolean mResumed = false;
	private boolean mScreenOn = true;
	/**
	 * Read once when the enum is initialised; when true, isKeyGuardOn always reports false and the
	 * keyguard never blocks the foreground state.
	 */
	private boolean mIgnoreKeyGuard = Config.getBool("android", "ignore_keyguard", false);
	private KeyguardManager mKeyguardManager;
	/**
	 * Only updated for ringing, off-hook or idle; setPhoneState compares against it to tell
	 * idle-to-busy from busy-to-idle transitions.
	 */
	private String mPhoneState = "";
	private PhoneInterrupt mInterruptedByPhone  = PhoneInterrupt.IBP_NO;
	/**
	 * Elapsed-realtime stamps of the last on-the-road answers from the engine; isOnTheRoad treats
	 * either as valid for 5 seconds.
	 */
	private long ontheroad_was_true_at = 0, ontheroad_was_false_at = 0;
	/**
	 * Start of the current no-movement period; the shutdown timeout and the retest timer both
	 * count from it, and resetMoving moves it to now.
	 */
	private long should_not_had_shutdown_at;

	/**
	 * Area of GPS fixes since the last resetMoving; null means nothing collected yet, which
	 * isMoving reads as not moving.
	 */
	private GeoArea backgroundWalkArea;

	private HandlerWithWalltime mHandler;

	private State mState = State.FOREGROUND;

	private boolean isKeyGuardOn() {
		return (!mIgnoreKeyGuard) &&
			mKeyguardManager.inKeyguardRestrictedInputMode();
	}

	/**
	 * Call start() before, stop() after the using
	 */
	public synchronized void start(Activity activity) {
		long when = SystemClock.elapsedRealtime();
		if (null != mHandler) {
			mHandler.close();
		}
		// Replacing the handler closes the previous one first, so its timer thread and queued runs
		// from an earlier start stop firing.
		mHandler = new HandlerWithWalltime(activity);
		mRetestRunnable = new RetestRunnable();
		mIsOnTheRoadRunnable = new IsOnTheRoadRunnable();
		mKeyguardManager = (KeyguardManager) Application.anApplication.getSystemService(Context.KEYGUARD_SERVICE);
		mState = State.FOREGROUND;
		mNativeLoaded = false;
		mScreenOn = true;
		backgroundWalkArea = null;

		// The timer is scheduled from the previous should_not_had_shutdown_at, before resetMoving
		// sets it to now; when that old value plus the timeout lies less than 30 s ahead, the
		// first retest comes after the 30-second floor rather than a full timeout.
		startRetestTimer(when);
		resetMoving(SystemClock.elapsedRealtime()); // AFTER!! starting timer

		// Both receivers are registered on the application context, and stop() unregisters them
		// from the same context.
		Application.anApplication.registerReceiver(mUserPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		Application.anApplication.registerReceiver(mScreenReceiver, filter);
	}

	public synchronized void stop() {
		killRetestTimer();
		mHandler.close(); // no multiple running timer runnables survives this
		Application.anApplication.unregisterReceiver(mScreenReceiver);
		Application.anApplication.unregisterReceiver(mUserPresentReceiver);
	}

	public synchronized State getState() {
		return mState;
	}


	/** don't get igo state out of it */
	public State getState_NOTSYNCHRONIZED() {
		return mState;
	}

	/**
	 * Only records the lifecycle flag; doTheJob decides what it means, e.g. a resume while the
	 * screen is off leaves the state unchanged.
	 */
	public synchronized void resumeCalled() {
		log("onResume START. Current state: " + mState);
		mResumed = true;
		doTheJob();
		log("onResume END. Current state: " + mState);
	}

	public synchronized void pauseCalled() {
		log("onPause START. Current state: " + mState);
		mResumed = false;
		doTheJob();
		log("onPause END. Current state: " + mState);
	}

	/**
	 * Collects fixes for the movement test; fixes from other providers are passed on as null
	 * rather than skipped, and no state re-evaluation happens here.
	 */
	public synchronized void onLocationChanged(Location location) {
		if (null != location) {
			if (!"gps".equalsIgnoreCase(location.getProvider())) {
				location = null;
			}
		}

		if (null != backgroundWalkArea) {
			backgroundWalkArea.extend(location);
		} else {
			backgroundWalkArea = new GeoArea(location);
		}
	}

	/**
	 * Until this runs, doTheJob pins the state at FULLY_PAUSED without calling pauseApp; the
	 * re-evaluation is posted to the UI thread and skipped when no activity exists, leaving it to
	 * the next event.
	 */
	public synchronized void nativeLoaded() {
		mNativeLoaded = true;
		log("Native Loaded: " + mNativeLoaded + ". Current state: " + mState);
		final IgoActivity act = Application.getIgoActivity();
		if (null != act) {
			// call doTheJob from uithread
			act.runOnUiThread(new Runnable() {
				public void run() {
					doTheJob();
				}
			});
		}
		log("Native Loaded END. Current state: " + mState);
	}

	/**
	 * states
	 * - idle -> idle
	 * - idle -> offhook / ring
	 * - * -> ofhook /ring
	 * - ofhook / ring -> idle
	 */
	public synchronized void   setPhoneState(String new_state) {
		log("setPhoneState START. Current state: " + mState);

		// Starts from the current interrupt, so a call already being tracked, e.g. ringing then
		// off-hook, keeps its IBP_BG or IBP_FG value.
		PhoneInterrupt new_interrupted_by_phone_state = mInterruptedByPhone;
		boolean was_busy = TelephonyManager.EXTRA_STATE_RINGING.equals(mPhoneState) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(mPhoneState);
		boolean is_busy = TelephonyManager.EXTRA_STATE_RINGING.equals(new_state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(new_state);
		if (is_busy || TelephonyManager.EXTRA_STATE_IDLE.equals(new_state)) {
			log("setPhoneState " + mPhoneState + " -> " + new_state);

			// Every ringing or off-hook report, busy-to-busy ones included, triggers
			// NNG.OnAudioFocusLoss.
			if (is_busy) {
				NNG.OnAudioFocusLoss();
			}

			if (was_busy) {
				if (!is_busy) {
					// Call ended: the interrupt is cleared and, if one was tracked, the
					// no-movement period restarts so the shutdown timeout counts from the end of
					// the call.
					new_interrupted_by_phone_state = PhoneInterrupt.IBP_NO;
					if (!(mInterruptedByPhone == PhoneInterrupt.IBP_NO)) {
						resetMoving(SystemClock.elapsedRealtime());
					}
				}
			} else {
				// nothing to do if (was_busy == is_busy)
				if (is_busy) {
					if (new_interrupted_by_phone_state == PhoneInterrupt.IBP_NO) {
						// Records where the call found the app: a ring in BACKGROUND gives IBP_BG,
						// in either foreground state IBP_FG, and in FULLY_PAUSED nothing is
						// tracked, so doTheJob won't hold the app in the background for it.
						switch (mState) {
						default:
						case FULLY_PAUSED:
							new_interrupted_by_phone_state = PhoneInterrupt.IBP_NO;
							break;

						case BACKGROUND:
							new_interrupted_by_phone_state = PhoneInterrupt.IBP_BG;
							break;

						case FOREGROUND:
						case FOREGROUND_BLOCKED_BY_KEYGUARD:
							new_interrupted_by_phone_state = PhoneInterrupt.IBP_FG;
							break;
						}
					}
				} else {
					new_interrupted_by_phone_state = PhoneInterrupt.IBP_NO;
				}
			}
			// Runs before mPhoneState is replaced and before doTheJob, because doTheJob keeps
			// BACKGROUND whenever an interrupt is recorded.
			setInterruptedByPhone(new_interrupted_by_phone_state, is_busy);

			mPhoneState = new_state;
			doTheJob();
			log("setPhoneState END. Current state: " + mState);
		} else {
			// Other state strings are only logged; mPhoneState and the interrupt stay unchanged.
			Application.D4(logname, "setPhoneState END. Ignoring unknown phone state: " + new_state);
		}
	}

	private void resumeApp() {
		log("resumeApp");
		final IgoActivity act = Application.getIgoActivity();
		if (null != act) {
			// Passes whether the app was in the foreground when the current phone call began.
			act.startLocks(mInterruptedByPhone == PhoneInterrupt.IBP_FG);
			act.resumeMapView();
		}

		ServerRunner.resumeServer();
		Application.startSensors();

		Sound.getInstance().OnResume();
	}

	/**
	 * Called on every change into a non-FOREGROUND state, including moves between two such states,
	 * so it can run several times without resumeApp in between.
	 */
	private void pauseApp() {
		log("pauseApp");

		Application.stopSensors();

		final IgoActivity act = Application.getIgoActivity();
		if (null != act) {
			act.stopLocks(true);
		}
		ServerRunner.suspendServer();
	}

	BroadcastReceiver mUserPresentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			userPresent();
		}
	};

	BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other actions are ignored; the filter registered in start admits only screen on and
			// off.
			String act = intent.getAction();
			if (act.equals(Intent.ACTION_SCREEN_OFF)) {
				handleScreenOn(false);
			} else if (act.equals(Intent.ACTION_SCREEN_ON)) {
				handleScreenOn(true);
			}
		}
	};

	private void handleScreenOn(boolean on) {
		log("Screen :" + (on? "on":"off") + " START. Current state: " + mState);
		mScreenOn = on;
		doTheJob();
		log("Screen :" + (on? "on":"off") + " END. Current state: " + mState);
	}

	/**
	 * Re-evaluates after unlock, so isKeyGuardOn is read again and FOREGROUND_BLOCKED_BY_KEYGUARD
	 * can become FOREGROUND.
	 */
	private void userPresent() {
		log("User Present START. Current state: " + mState);
		doTheJob();
		log("User Present END. Current state: " + mState);
	}

	/**
	 * Acts only on two transitions, comparing with the old value before overwriting it. NO to FG
	 * restarts the activity locks in call mode. FG to NO relaunches the activity in the foreground
	 * once the line is idle, unless the config disables it. Transitions involving IBP_BG change
	 * only the field.
	 */
	private void setInterruptedByPhone(PhoneInterrupt new_interrupted_by_phone, boolean ring_or_off_hook) {
		Application.D4(logname, "setInterruptedByPhone: " + mInterruptedByPhone + " -> " + new_interrupted_by_phone);

		final IgoActivity act = Application.getIgoActivity();

		switch(mInterruptedByPhone)
		{
		default:
		case IBP_NO:
			switch(new_interrupted_by_phone)
			{
			default:
			case IBP_NO:
				// nothing to do
				break;

			case IBP_BG:
				// nothing to do
				break;

			case IBP_FG:
				if (null != act) {
					act.stopLocks(false);
					act.startLocks(true);
				}
				break;
			}
			break;

		case IBP_BG:
			//nothing to do
			break;

		case IBP_FG:
			switch(new_interrupted_by_phone)
			{
			default:
			case IBP_FG:
				// nothing to do
				break;

			case IBP_NO:
				/**
				 * try to restart app, unless the phone is still ringing or off-hook
				 */
				if ( !ring_or_off_hook ) {
					if (!Config.disable_restart_after_phone_call) {
						Application.D4(logname, "setInterruptedByPhone: coming back");
						// Without an activity the launch is made directly; otherwise it is posted
						// to that activity's UI thread.
						if (null == act) {
							IgoActivity.startInForeground(2000);
						} else {
							act.runOnUiThread(new Runnable() {
								public void run() {
									IgoActivity.startInForeground(2000);
								}
							});
						}
					}
				} else {
					Application.D4(logname, "setInterruptedByPhone: NOT coming back");
				}
				break;

			case IBP_BG:
				// nothing to do?
				break;
			}
			break;
		}

		mInterruptedByPhone = new_interrupted_by_phone;
	}

	private static void log(String text) {
		Application.D4(logname, text);
	}

	/**
	 * Picks the state in priority order. Resumed with the screen on gives a foreground state,
	 * chosen by the keyguard. Otherwise a tracked phone call keeps BACKGROUND. With the screen on,
	 * shouldShutdown decides. Resumed with the screen off returns unchanged, and screen off falls
	 * back to background_navigation.
	 */
	private synchronized void doTheJob() {
		if (!mNativeLoaded) {
			Application.D4(logname, "doTheJob: native not loaded");
			mState = State.FULLY_PAUSED;
		} else {
			long when = SystemClock.elapsedRealtime();

			State new_state;
			if (mResumed  &&  mScreenOn) {
				if (isKeyGuardOn()) {
					Application.D4(logname, "doTheJob: resumed  &&  screen on  &&  keyguard");
					new_state = State.FOREGROUND_BLOCKED_BY_KEYGUARD;
				} else {
					Application.D4(logname, "doTheJob: resumed  &&  screen on  && no keyguard");
					new_state = State.FOREGROUND;
				}
			} else {
				if (PhoneInterrupt.IBP_NO != mInterruptedByPhone)
				{
					Application.D4(logname, "doTheJob: interrupted by phone");
					new_state = State.BACKGROUND;
				} else if (mScreenOn) {
					if (shouldShutdown(when)) {
						Application.D4(logname, "doTheJob: nothing to do in the background");
						new_state = State.FULLY_PAUSED;
					} else {
						Application.D4(logname, "doTheJob: screen on");
						new_state = State.BACKGROUND;
					}
				} else if (mResumed) {
					// does this too wide synchronize block hurt here ?
					// or should we forget synchronize right now and synchronize only when accessing members
					Application.D4(logname, "doTheJob: resumed, this should be a transient state only");
					// The early return also skips rescheduling, so the retest already queued stays
					// as it is.
					return;
				} else if (ServerRunner.background_navigation) {
					Application.D4(logname, "doTheJob: screen off, running in background");
					new_state = State.BACKGROUND;
				} else {
					// nothing to do
					Application.D4(logname, "doTheJob: nothing to do");
					new_state = State.FULLY_PAUSED;
				}
			}

			// Entering FOREGROUND calls resumeApp once, but every evaluation in FOREGROUND moves
			// the no-movement baseline to now, so the shutdown timeout counts only time spent out
			// of the foreground.
			boolean stateChanged = mState != new_state;
			mState = new_state;

			if (mState == State.FOREGROUND) {
				resetMoving(when);

				if (stateChanged) {
					resumeApp();
				}
			} else if (stateChanged) {
				pauseApp();
			}

			// No retest is scheduled for FULLY_PAUSED, though an earlier one stays queued; after
			// that, events and that run drive re-evaluation.
			if (mState != State.FULLY_PAUSED) {
				startRetestTimer(when);
			}
		}
	}

	/**
	 * Never shuts down while the timeout is 0 or less, and does so at once when the engine says
	 * the device is off the road. Otherwise it waits for no movement beyond the distance for the
	 * whole timeout: with a timeout of 600000 and a baseline of 1,000,000 ms, it returns true from
	 * 1,600,000. Movement resets the baseline as a side effect.
	 */
	private boolean shouldShutdown(long when) {
		if (Config.background_shutdown_timeout > 0) {
			boolean ontheroad = isOnTheRoad(when);
			if (!ontheroad) {
				if (mState != ResumeHandler.State.FULLY_PAUSED) {
					Application.D4(logname + ":shouldShutdown", "Not on the road: going to sleep");
				}
				return true;
			}

			boolean ismoving = isMoving();
			if (ontheroad && ismoving) {
				resetMoving(when);
				Application.D4(logname + ":shouldShutdown", "On the road and moving");
			} else {
				// on the road, but not moving
				if (should_not_had_shutdown_at + Config.background_shutdown_timeout <= when) {
					Application.D4(logname + ":shouldShutdown", "nothing happened for a while --> iGO is forgotten --> going to sleep.");
					return true;
				}
			}
		}
		return false;
	}

	private boolean isOnTheRoad(long when) {
		boolean ontheroad = false;

		// An answer is trusted for 5 seconds; a fresh true answer wins over a fresh false one.
		if (ontheroad_was_true_at + 5*1000 > when) {
			ontheroad = true;
			Application.D4(logname, "ontheroad cached true");
		} else if (ontheroad_was_false_at + 5*1000 > when) {
			ontheroad = false;
			Application.D4(logname, "ontheroad cached false");
		} else {
			// The engine is asked asynchronously and true is assumed meanwhile, which keeps the
			// app running until IsOnTheRoadRunnable records the answer and re-evaluates.
			ServerRunner.callNNG(mIsOnTheRoadRunnable, ServerRunner.getEngineIndex());
			ontheroad = true;
			Application.D4(logname, "ontheroad faked true, will be recached soon");
		}

		return ontheroad;
	}

	private boolean isMoving() {
		// E.g. with background_shutdown_distance 200, an area radius of 350 counts as moving.
		return (null != backgroundWalkArea) && (backgroundWalkArea.metricRadius() > Config.background_shutdown_distance);
	}

	private void resetMoving(long when) {
		should_not_had_shutdown_at = when;
		backgroundWalkArea = null;
	}

	/**
	 * Replaces any queued retest. The delay is at least 30 s and otherwise reaches the end of the
	 * timeout: with a timeout of 600000, a baseline of 1,000,000 and now at 1,200,000,
	 * max(1,600,000, 1,230,000) gives 400 s from now.
	 */
	private void startRetestTimer(long when) {
		killRetestTimer();

		long at = Math.max(should_not_had_shutdown_at + Config.background_shutdown_timeout, when + 30000);
		Application.D5(logname, "startRetestTimer: " +
				((at - when)/1000) + " secs from now on.");
		if (!mHandler.postDelayed(mRetestRunnable, at - when))
		{
			Application.D2(logname, "startRetestTimer:postAtTime FAILED");
		}
	}

	private void killRetestTimer() {
		mHandler.removeCallbacks(mRetestRunnable);
	}

	/**
	 * Adds a run without cancelling the scheduled one; the next startRetestTimer or stop clears
	 * every queued copy, since removal matches the runnable instance.
	 */
	public void retest(long delay) {
		mHandler.postDelayed(mRetestRunnable, delay);
	}

	/**
	 * Dispatched on the activity's UI thread; these runs are what let a background stay end
	 * without any outside event.
	 */
	private final class RetestRunnable implements Runnable {
		public void run() {
			synchronized(ResumeHandler.this) {
				log("RetestRunnable.run START. Current state: " + mState);
				doTheJob();
				log("RetestRunnable.run END. Current state: " + mState);
			}
		}
	}

	/** mHandler style, but with walltime based postDelayed */
	private final static class HandlerWithWalltime {
		/**
		 * Pending runs live in mTasks, sorted by remaining delay and counted against
		 * System.currentTimeMillis(). One lazily started timer thread waits on mSignal for the
		 * first entry and hands due runnables to this activity's runOnUiThread.
		 */
		private final Activity mActivity;

		public HandlerWithWalltime(Activity activity) {
			mActivity = activity;
		}

		/**
		 * Drops every queued run and interrupts the timer thread, which then clears mTimerThread
		 * so a later postDelayed starts a new one.
		 */
		public void close() {
			synchronized (mSignal){
				mTasks.removeAllElements();
				if (null != mTimerThread) {
					mTimerThread.interrupt();
				}
			}
		}

		public void removeCallbacks(Runnable runnable) {
			synchronized (mSignal){

				// Walks backwards so a removal doesn't shift an unchecked entry; every entry
				// holding this runnable instance is removed.
				for (int i = mTasks.size(); i-- > 0;) {
					if (mTasks.get(i).runnable == runnable) {
						mTasks.remove(i);
					}
				}

				// Wakes the timer thread so it stops waiting on a delay that may belong to a
				// removed entry.
				mSignal.notify();
			}
		}

		/**
		 * Very similar to Handler.postDelayed, but uses System.currentTimeMillis() wall clock.
		 * @return always true
		 */
		public boolean postDelayed(Runnable runnable, long delay) {
			synchronized (mSignal){
				// Brings existing delays up to now first, so the new delay is comparable with
				// them.
				adjustDelays(System.currentTimeMillis());

				// keep the tasks ordered by delay
				int i = mTasks.size() - 1;
				// Equal delays go after existing ones and keep posting order; e.g. delays [100,
				// 500] with 300 inserted give [100, 300, 500].
				while (i >= 0 && delay < mTasks.get(i).delay) {
					i--;
				}
				mTasks.insertElementAt(new Entry(delay, runnable), i + 1);

				if (null == mTimerThread){
					mTimerThread = new Thread(mTimerRunnable, "HandlerWithWalltime.mTimerThread");
					mTimerThread.start();
				}

				// Wakes the timer thread so a new first entry with a shorter delay isn't held
				// behind the previous wait.
				mSignal.notify();

				return true;
			}
		}

		/**
		 * Subtracts the wall time passed since the last call from every delay: base 1000, now
		 * 1500, delays 2000 and 300 become 1500 and -200. If the clock went backwards only the
		 * base moves, so delays are not lengthened.
		 */
		private void adjustDelays(long now) {
			if (now < mDelayBase) {
				mDelayBase = now;
			} else if (now > mDelayBase) {
				long diff = now - mDelayBase;

				for (Entry entry : mTasks) {
					entry.delay -= diff;
				}

				mDelayBase += diff;
			}
		}

		/**
		 * Guarded by mSignal and kept in ascending delay order, so index 0 is the next run due.
		 */
		private final Vector<Entry> mTasks = new Vector<Entry>();

		private static final class Entry {
			public long delay;
			public Runnable runnable;

			public Entry(long delay, Runnable runnable) {
				this.delay = delay;
				this.runnable = runnable;
			}
		}

		private final String mSignal = new String("HandlerWithWalltime.mSignal"); // just a lock object for messing up with timer tasks
		private Thread mTimerThread = null;
		/**
		 * Wall-clock time the stored delays are relative to; 0 until the first adjustDelays.
		 */
		private long mDelayBase = 0;

		private final Runnable mTimerRunnable = new Runnable() {
			@Override
			public void run() {
				// Holds mSignal for the thread's whole life; wait() releases it so posters can
				// enqueue and notify.
				synchronized (mSignal) {
					try {
						while (true) {
							if (mTasks.size() == 0) {
								mSignal.wait();
							} else {
								adjustDelays(System.currentTimeMillis());

								Entry entry = mTasks.get(0);
								if (entry.delay > 0){ // could be >= 0, prefer to miss an execution to run too much
									mSignal.wait(entry.delay);
								} else {
									// try to execute
									entry = mTasks.remove(0);
									// The runnable runs later on the UI thread, not on the timer
									// thread.
									mActivity.runOnUiThread(entry.runnable);
								}
							}
						}
					} catch (InterruptedException ex) {
						// The thread ends on interrupt; clearing the field under the lock lets
						// postDelayed start a replacement.
						mTimerThread = null;
					}
				}
			}
		};
	}

	/**
	 * Run through ServerRunner.callNNG; stamps the engine's answer for isOnTheRoad's 5-second
	 * cache, then re-evaluates so a false answer can pause the app.
	 */
	private final class IsOnTheRoadRunnable implements Runnable {
			public void run() {
				synchronized(ResumeHandler.this) {
					long when = SystemClock.elapsedRealtime();
					if (NNG.isOnTheRoad())
						ontheroad_was_true_at = when;
					else
						ontheroad_was_false_at = when;
					doTheJob();
				}
			}
		}
}
