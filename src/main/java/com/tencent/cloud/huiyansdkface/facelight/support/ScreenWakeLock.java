/*
 * Keeps the screen on and bright by taking a screen wake lock. A delayed main-thread task releases
 * the lock after timeoutMs unless release2 releases it first.
 */
package com.tencent.cloud.huiyansdkface.facelight.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.lang.ref.WeakReference;

public class ScreenWakeLock {

	private PowerManager powerManager;
	/**
	 * The field is static, so all instances share one lock, and each acquire2 replaces the
	 * reference.
	 */
	private static WakeLock wakeLock;
	private int timeoutMs = 60 * 1000; // 60s
	public Handler handler  = new Handler(Looper.getMainLooper());

	public ScreenWakeLock(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}
	
	@SuppressLint("InvalidWakeLockTag")
	public void acquire2 (Context context) {
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			// ON_AFTER_RELEASE keeps the screen on a little longer after the lock is released.
			wakeLock = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "cameraFace");
			wakeLock.acquire();
			handler.postDelayed(new WakeLockReleaser(), timeoutMs);
		}
	}
	
	/**
	 * The class is static and holds the lock only weakly, so the pending delayed task keeps
	 * neither this object nor the lock alive.
	 */
	private static class WakeLockReleaser implements Runnable {
		
		WeakReference<WakeLock> wakeLockRef;
		
		public WakeLockReleaser() {
			wakeLockRef = new WeakReference<>(wakeLock);
		}
		
		@Override
		public void run() {
			// The isHeld check skips a lock that release2 has already released.
			if (wakeLockRef.get() != null && wakeLockRef.get().isHeld()) {
				wakeLockRef.get().release();
			}
		}
	}
	
	public void release2 () {
		// Releasing only a held lock avoids releasing twice after the timed releaser has run.
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		if (powerManager != null) {
			powerManager = null;
		}
	}
	
}
