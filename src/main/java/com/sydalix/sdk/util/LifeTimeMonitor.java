/*
 * Singleton that tracks whether the stitch activity is alive and relays lifecycle events to at
 * most one listener of each kind. Activity listeners hear only real flag changes, while
 * auto-calibration thread start and quit calls are forwarded every time.
 */
package com.sydalix.sdk.util;

public class LifeTimeMonitor {

	private boolean mStitchActivityLiving = false;

	private static LifeTimeMonitor instance = null;

	private LifeTimeMonitor() {
	}

	public static LifeTimeMonitor getInstance() {
		// Created on the first call and reused by every later call.
		if (instance == null) {
			instance = new LifeTimeMonitor();
		}
		return instance;
	}

	public interface ActivityLiveListener {
		void onLiveStateChanged(boolean isLiving);
	}
	
	public interface AutoCalibThreadLiveListener {
		void onAutoCalibThreadQuit();
		void onAutoCalibThreadStart();
	}

	private ActivityLiveListener mActivityLiveListener = null;
	
	private AutoCalibThreadLiveListener mAutoCalibThreadLiveListener = null;

	public void setStitchActivityLiving(boolean living) {
		// A repeated value is ignored, so calling with true twice notifies the listener once.
		if (living != mStitchActivityLiving) {
			mStitchActivityLiving = living;
			if (mActivityLiveListener != null) {
				mActivityLiveListener.onLiveStateChanged(mStitchActivityLiving);
			}
		}
	}
	
	public void onAutoCalibThreadQuit() {
		// With no listener set the event is dropped, not queued for a later listener.
		if (mAutoCalibThreadLiveListener != null) {
			mAutoCalibThreadLiveListener.onAutoCalibThreadQuit();
		}
	}
	
	public void onAutoCalibThreadStart() {
		if (mAutoCalibThreadLiveListener != null) {
			mAutoCalibThreadLiveListener.onAutoCalibThreadStart();
		}
	}

	public void setActivityLiveListener(ActivityLiveListener listener) {
		mActivityLiveListener = listener;
	}

	public void setAutoCalibThreadLiveListener(AutoCalibThreadLiveListener listener) {
		mAutoCalibThreadLiveListener = listener;
	}
	
	/**
	 * Clears both listeners but leaves the living flag as it was.
	 */
	public void unRegistListeners() {
		mAutoCalibThreadLiveListener = null;
		mActivityLiveListener = null;
	}
}
