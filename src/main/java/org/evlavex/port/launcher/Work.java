package org.evlavex.port.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;

/**
 * Runs background work that outlives the activity, one job at a time. The activity polls
 * its progress; a foreground service shows it in a notification.
 */
final class Work {
	private Work() {
	}

	/** The work that is running, or was run last. */
	static volatile Job current;

	/**
	 * Registers the work and starts it. Refuses if work is already running.
	 *
	 * @return whether the work was started
	 */
	static boolean start(Context context, Job job) {
		// The check and the assignment share one lock, so two concurrent starts cannot both
		// succeed.
		synchronized (Work.class) {
			if (current != null && !current.finished) return false;
			current = job;
		}
		// The thread starts before the service; if the service cannot start, the job still runs
		// and start still returns true.
		new Thread(job, "launcher-work").start();
		// The foreground service keeps the process alive while the work runs.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				context.startForegroundService(new Intent(context, WorkService.class));
			else
				context.startService(new Intent(context, WorkService.class));
		} catch (RuntimeException e) {
			// A refused service start is only logged; the activity can still poll the job.
			Log.w("Launcher", "work service: " + e);
		}
		return true;
	}

	/** Writes a diagnostic; falls back to stderr where the Android log is unavailable. */
	static void warn(String message, Throwable e) {
		try {
			Log.w("Launcher", message, e);
		} catch (RuntimeException localJvmTest) {
			System.err.println(message);
		}
	}

	static boolean busy() {
		Job job = current;
		return job != null && !job.finished;
	}

	/** One unit of background work. Cancellation is cooperative. */
	abstract static class Job implements Runnable {
		final int section;
		final String title;
		final File target;
		final WorkProgress meter = new WorkProgress();
		final long started = System.currentTimeMillis();
		volatile String file = "";
		volatile long done, total, itemsDone, itemsTotal;
		/**
		 * finished is set after success, failure and cancellation alike; busy(), start() and the
		 * service tick rely on it.
		 */
		volatile boolean cancelled, finished;
		volatile Failure failure;

		Job(int section, String title, File target) {
			this.section = section;
			this.title = title;
			this.target = target;
		}

		Job(String title, File target) {
			this(5, title, target);
		}

		abstract void work() throws Exception;

		/** Throws if the job was cancelled. */
		void check() throws Failure {
			// CANCELLED marks cancellation; run() does not log it.
			if (cancelled) throw new Failure(Failure.CANCELLED, null);
		}

		@Override
		public final void run() {
			try {
				work();
			} catch (Throwable e) {
				// Catches Throwable, so errors as well as exceptions end up in failure instead of
				// ending the thread unnoticed.
				failure = Failure.of(e);
				if (failure.code != Failure.CANCELLED)
					Work.warn(title + ": " + e, e);
			} finally {
				// In finally, so the service tick always sees the end and stops.
				finished = true;
			}
		}

		/** 0 to 1000, or 0 when the total is unknown. */
		int permille() {
			// Long arithmetic, capped so done beyond total shows 1000; 3 of 8 bytes gives 375.
			return (int) (total > 0 ? Math.min(1000, done * 1000 / total) : 0);
		}

		String progressText(Context context) {
			return meter.describe(Texts.language(context), section == 98, done, total,
					itemsDone, itemsTotal);
		}
	}

	/**
	 * Foreground service that keeps the process alive while {@link #current} runs. It updates
	 * an ongoing notification every second and, when the job succeeds while the screen is not
	 * visible, posts a result notification before stopping.
	 */
	public static final class WorkService extends Service {
		private static final String CHANNEL = "work";
		private static final int ONGOING = 1, RESULT = 2;
		private final Handler handler = new Handler(Looper.getMainLooper());
		private final Runnable tick = new Runnable() {
			@Override
			public void run() {
				Job job = current;
				NotificationManager notifications =
						getSystemService(NotificationManager.class);
				if (job == null || job.finished) {
					// Report a success that happened while the screen was not visible.
					if (job != null && !LauncherActivity.visible && job.failure == null)
						notifications.notify(RESULT, notification(job, false));
					// The wake lock and the foreground state are dropped whatever the outcome.
					if (wake != null) wake.release();
					stopForeground(STOP_FOREGROUND_REMOVE);
					stopSelf();
					return;
				}
				notifications.notify(ONGOING, notification(job, true));
				// The tick reschedules itself every second until the job ends.
				handler.postDelayed(this, 1_000);
			}
		};
		private PowerManager.WakeLock wake;

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			channel(this);
			// startForeground must follow startForegroundService promptly, so a notification is
			// built even when current is null.
			Notification started = notification(current, true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				startForeground(ONGOING, started, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
			else
				startForeground(ONGOING, started);
			// CPU only: the screen may stay off while the work runs. The timeout keeps the
			// lock from being held forever.
			if (wake == null) {
				wake = ((PowerManager) getSystemService(POWER_SERVICE))
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "launcher:work");
				// Not reference-counted, so one release frees it however many start commands
				// arrived.
				wake.setReferenceCounted(false);
				wake.acquire(6 * 60 * 60 * 1000L);
			}
			// Removing first keeps repeated start commands from running several tick loops.
			handler.removeCallbacks(tick);
			handler.post(tick);
			return START_NOT_STICKY;
		}

		@Override
		public void onDestroy() {
			handler.removeCallbacks(tick);
			if (wake != null && wake.isHeld()) wake.release();
			super.onDestroy();
		}

		/** One low-importance channel for all work notifications. */
		static void channel(Context context) {
			NotificationManager nm = context.getSystemService(NotificationManager.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					&& nm.getNotificationChannel(CHANNEL) == null) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL,
						Spec.get(context).label, NotificationManager.IMPORTANCE_LOW));
			}
		}

		private Notification notification(Job job, boolean running) {
			PendingIntent open = PendingIntent.getActivity(this, 0,
					new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? new Notification.Builder(this, CHANNEL)
					: new Notification.Builder(this);
			builder.setContentIntent(open).setOnlyAlertOnce(true)
					.setSmallIcon(icon(this, running)).setOngoing(running);
			if (job == null) return builder.setContentTitle(Spec.get(this).label).build();
			builder.setContentTitle(job.title);
			if (running) {
				builder.setContentText(job.progressText(this).replace('\n', ' '))
						.setProgress(1000, job.permille(), job.total <= 0);
			} else {
				builder.setContentText(Texts.t(this, 29))
						.setAutoCancel(true);
			}
			// Show the foreground notification at once instead of deferring it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
			return builder.build();
		}

		/** The app's own ic_notify drawable when there is one, and otherwise a system one. */
		static int icon(Context context, boolean running) {
			int own = context.getResources().getIdentifier("ic_notify",
					"drawable", context.getPackageName());
			// getIdentifier returns 0 when the app has no such drawable.
			if (own != 0) return own;
			return running ? android.R.drawable.stat_sys_download
					: android.R.drawable.stat_sys_download_done;
		}
	}
}
