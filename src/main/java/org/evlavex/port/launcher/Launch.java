package org.evlavex.port.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/** Entry side of the launcher: everything an entry activity needs. */
public final class Launch {
	/** Intent extras an entry activity reads. */
	public static final String EXTRA_DISTRIBUTION = "launcher.distribution";
	public static final String EXTRA_PLAY = "launcher.play";
	public static final String EXTRA_RENDERER = "renderer";
	public static final String EXTRA_SKIP_INTRO = "skipIntro";
	
	private final Activity activity;
	private final Spec spec;
	private final Spec.Distribution distribution;
	private boolean reached;
	
	/**
	 * Binds to the port the intent names, else the one this activity is the
	 * entry of, else the first one.
	 */
	public static Launch attach(Activity activity) {
		Spec spec = Spec.get(activity);
		// Hooks migrate before the spec's state is read below. Only the first attach in a process
		// runs them.
		migrate(activity, PortHooks.of(activity));
		String requested = activity.getIntent().getStringExtra(EXTRA_DISTRIBUTION);
		// An unknown requested id gives null, so the lookup falls back to matching this activity's
		// class.
		Spec.Distribution distribution = requested == null ? null : spec.distribution(requested);
		if(distribution == null) {
			for(Spec.Distribution candidate : spec.distributions) {
				if(candidate.activity.equals(activity.getClass().getName())) {
					distribution = candidate;
					break;
				}
			}
		}
		// Assumes the spec lists at least one port. get(0) throws on an empty list.
		if(distribution == null) distribution = spec.distributions.get(0);
		Launch launch = new Launch(activity, spec, distribution);
		// The variables are exported before attach returns, so anything the port starts afterwards
		// inherits them.
		launch.environment();
		return launch;
	}
	
	private Launch(Activity activity, Spec spec, Spec.Distribution distribution) {
		this.activity = activity;
		this.spec = spec;
		this.distribution = distribution;
	}
	
	public String distribution() { return distribution.id; }
	
	public String language() { return Texts.language(activity); }
	
	/** The launcher's renderer choice this launch, or null for the port's own. */
	public String renderer() { return activity.getIntent().getStringExtra(EXTRA_RENDERER); }
	
	/** The folder of one installed part of this port, or null when it has no such part. */
	public File folder(String partId) {
		Spec.Part part = distribution.part(partId);
		return part == null ? null : Install.folder(activity, spec, distribution, part);
	}
	
	/**
	 * The folder of one installed part of one port.
	 * @return The folder, or null when the port has no such part or the id is
	 *         unknown.
	 */
	public static File folder(Context context, String distributionId, String partId) {
		Spec spec = Spec.get(context);
		Spec.Distribution distribution = spec.distribution(distributionId);
		Spec.Part part = distribution == null ? null : distribution.part(partId);
		return part == null ? null : Install.folder(context, spec, distribution, part);
	}
	
	/** The user's choice for one option, its default when it has made none. */
	public String option(String key) {
		for(Spec.Option option : spec.options) {
			if(option.key.equals(key)) return option(activity, option);
		}
		return null;
	}
	
	/** The user's choice for one option, its default when it has made none. */
	static String option(Context context, Spec.Option option) {
		// On a 32-bit process an arm64-only option is always "0", whatever the user saved.
		if(option.arm64Only && !Process.is64Bit()) return "0";
		String saved = State.get(context, "choices", "option." + option.key, null);
		if(saved != null) return saved;
		// A zero or negative RAM threshold means the option has a fixed default.
		if(option.defaultMinRamGiB <= 0) return option.value;
		
		ActivityManager activityManager =
			(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// Without an ActivityManager, totalMem stays 0, so a memory-sized option falls to "0".
		if(activityManager != null) activityManager.getMemoryInfo(memory);
		return memoryDefault(option, memory.totalMem);
	}
	
	/** The default a memory-sized option takes on the given amount of RAM. */
	static String memoryDefault(Spec.Option option, long totalBytes) {
		// The 1024L factors keep the product in long. For example, a threshold of 4 GiB is
		// 4294967296 bytes, so a device reporting 3.7 GiB gets "0".
		return totalBytes >= option.defaultMinRamGiB * 1024L * 1024L * 1024L ? "1" : "0";
	}
	
	/** The user's choice for this port's intro, its default when it has made none. */
	public boolean skipIntro() {
		return "1".equals(
			State.get(
				activity, "choices", "intro." + distribution.id, distribution.introDefault ? "1" : "0"));
	}
	
	/** Exports everything the port's side of things reads as environment variables. */
	private void environment() {
		set("PORT_DISTRIBUTION", distribution.id);
		set("PORT_VERSION_NAME", Updates.installedName(activity));
		set("PORT_VERSION_CODE", Long.toString(Updates.installedCode(activity)));
		set("PORT_LANGUAGE", Texts.language(activity));
		String renderer = renderer();
		if(renderer != null) set("PORT_RENDERER", renderer);
		// PORT_SKIP_INTRO is exported only for ports that have an intro.
		if(distribution.intro) set("PORT_SKIP_INTRO", skipIntro() ? "1" : "0");
		for(Spec.Part part : distribution.parts) {
			// Every part gets a folder variable whether or not it is installed yet.
			File folder = Install.folder(activity, spec, distribution, part);
			set("PORT_PART_" + part.id.toUpperCase(Locale.ROOT), folder.getAbsolutePath());
			
			/*
			 * A part with a recorded archive gets an index path and an open,
			 * detached descriptor of the archive handed down to the port.
			 */
			String mount = Install.mount(activity, distribution, part);
			// An empty mount string means no archive is recorded for this part.
			if(!mount.isEmpty()) {
				// The index file is named by both port and part, so ports sharing the state folder
				// keep separate indexes.
				String id = part.id.toUpperCase(Locale.ROOT);
				set(
					"PORT_MOUNT_" + id,
					new File(State.folder(activity), "mount-" + distribution.id + "-" + part.id + ".zmi")
						.getAbsolutePath());
				try {
					ParcelFileDescriptor descriptor =
						mount.startsWith("content:")
							? activity.getContentResolver().openFileDescriptor(Uri.parse(mount), "r")
							: ParcelFileDescriptor.open(new File(mount), ParcelFileDescriptor.MODE_READ_ONLY);
					// detachFd hands the descriptor's ownership to whoever reads PORT_MOUNT_FD_*.
					// The wrapper no longer closes it.
					if(descriptor != null) {
						set("PORT_MOUNT_FD_" + id,
							Integer.toString(descriptor.detachFd()));
					}
				} catch(IOException | RuntimeException e) {
					// When the archive cannot be opened, PORT_MOUNT_* is still set but
					// PORT_MOUNT_FD_* is not.
					Log.w("Launcher", "archive " + mount + ": " + e);
				}
			}
		}
		for(Spec.Option option : spec.options(distribution.id)) {
			set("PORT_OPTION_" + option.key.toUpperCase(Locale.ROOT), option(option.key));
		}
		
		// With no driver chosen the variable is set to an empty string rather than left unset.
		File driver = TurnipDriver.chosen(activity);
		set("PORT_TURNIP_DRIVER", driver != null ? driver.getAbsolutePath() : "");
		
		Updates.Info update = Updates.available(activity);
		if(update != null) {
			set("PORT_UPDATE_VERSION", update.versionName);
			set("PORT_UPDATE_PAGE", update.page);
		}
	}
	
	private static void set(String name, String value) {
		try {
			// Overwrite is on, so a value from an earlier attach in this process is replaced. Null
			// becomes "".
			Os.setenv(name, value != null ? value : "", true);
		} catch(ErrnoException e) {
			Log.w("Launcher", "setenv " + name + ": " + e);
		}
	}
	
	/**
	 * Records that the port reached its first frame and shows a waiting
	 * update once. Without a view no banner is drawn.
	 */
	public void firstFrame(final FrameLayout view) {
		// Only the first call per Launch does anything.
		if(reached) return;
		reached = true;
		
		// Once "reached" is set, refusal no longer blocks this port for the current build.
		State.put(activity, State.launch(distribution.id), "reached", "1");
		Updates.Info update = Updates.available(activity);
		if(update == null || view == null) return;
		
		/* Once per version offered. */
		if(State.get(activity, "update", "noticed", "")
				.equals(Long.toString(update.versionCode))) return;
		// The version is marked noticed before the banner is drawn, so each offered version shows
		// at most once.
		State.put(activity, "update", "noticed", Long.toString(update.versionCode));
		
		banner(view, Texts.fmt(activity, 97, update.versionName));
	}
	
	private void banner(final FrameLayout root, String message) {
		float density = activity.getResources().getDisplayMetrics().density;
		TextView banner = new TextView(activity);
		banner.setText(message);
		banner.setTextColor(0xFFFFFFFF);
		banner.setTextSize(15);
		int pad = Math.round(12 * density);
		// Horizontal padding is twice the vertical. At density 2.0 that is 24 px top and bottom
		// and 48 px at the sides.
		banner.setPadding(pad * 2, pad, pad * 2, pad);
		
		GradientDrawable back = new GradientDrawable();
		back.setColor(0xD0141820);
		back.setCornerRadius(14 * density);
		back.setStroke(Math.round(density), 0x60FFFFFF);
		banner.setBackground(back);
		
		FrameLayout.LayoutParams params =
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		params.topMargin = Math.round(24 * density);
		root.addView(banner, params);
		
		// Whichever comes first, tap or the 7-second timeout, removes the banner. The later
		// removal finds no such child and does nothing.
		banner.setOnClickListener(v -> root.removeView(banner));
		new Handler(Looper.getMainLooper()).postDelayed(
			() -> root.removeView(banner), 7000L);
	}
	
	/** Records that the port did not start this launch, and why. */
	public void failed(String why) {
		recordFailure(State.folder(activity), distribution.id, why);
	}
	
	/** Clears the failure a previous launch of this port recorded. */
	public void starting() {
		// Only the failure is cleared. The build, start and "reached" entries stay.
		State.update(activity, State.launch(distribution.id), p -> {
			p.remove("failed");
			p.remove("failedTime");
		});
	}
	
	/** Records the reason a port did not start. */
	static void recordFailure(File folder, String id, String why) {
		// A blank reason is stored as "?" because refusal treats an empty reason as no failure.
		// Newlines are flattened so the reason reads as one line.
		final String recorded = why == null || why.trim().isEmpty() ? "?" : why.trim().replace('\n', ' ');
		State.update(folder, State.launch(id), p -> {
			p.setProperty("failed", recorded);
			p.setProperty("failedTime", Long.toString(System.currentTimeMillis()));
		});
	}
	
	/** Records how the port exited, for the next launcher window to read. */
	public void exited(int code) {
		State.put(activity, State.launch(distribution.id), "exit", Integer.toString(code));
		if(code != 0) return;
		
		/* On a clean exit: reopen the launcher, then end this task and process. */
		openLauncher(activity, distribution.id);
		// The launcher is started before the task and process end. After killProcess nothing
		// further here runs.
		activity.finishAndRemoveTask();
		Process.killProcess(Process.myPid());
	}
	
	/**
	 * Records how the port exited and, on a clean exit, opens the launcher.
	 * @param playing The distribution to open on the game screen, or null to
	 *                open the launcher on this one.
	 */
	public void exiting(int code, String playing) {
		State.put(activity, State.launch(distribution.id), "exit", Integer.toString(code));
		// Unlike exited, this neither finishes the task nor kills the process.
		if(code == 0) openLauncher(activity, playing != null ? playing : distribution.id,
			playing != null);
	}
	
	/** Brings the launcher back over whatever window is open. */
	public static void openLauncher(Activity activity, String pick) {
		openLauncher(activity, pick, false);
	}
	
	/** Brings the launcher back, onto the game screen when asked to play. */
	public static void openLauncher(Activity activity, String pick, boolean play) {
		// CLEAR_TASK together with NEW_TASK starts the launcher in a fresh task, discarding
		// whatever that task held.
		activity.startActivity(new Intent(activity, LauncherActivity.class)
			.putExtra(LauncherActivity.EXTRA_SHOW, true)
			.putExtra(EXTRA_DISTRIBUTION, pick)
			.putExtra(EXTRA_PLAY, play)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}
	
	/** Every port fully installed and present in this APK, in order. */
	public static List<String> ready(Context context) {
		Spec spec = Spec.get(context);
		List<String> ready = new ArrayList<>();
		for(Spec.Distribution distribution : spec.distributions) {
			// A port whose entry activity is absent from this APK is never passed to
			// Install.ready.
			if(present(context, distribution) && Install.ready(context, spec, distribution))
				ready.add(distribution.id);
		}
		return ready;
	}
	
	/** The state keys a partner APK may hand over. */
	private static final Pattern ADOPTABLE =
		Pattern.compile("(part|option|intro|renderer)\\.[a-z0-9_.]+|last");
	
	/**
	 * Takes over a partner APK's saved choices. Choices already saved here
	 * always win: this only fills keys that have no value yet.
	 * @return The keys taken over.
	 */
	public static List<String> adopt(Context context, Map<String, String> incoming) {
		return adopt(State.folder(context), incoming);
	}
	
	static List<String> adopt(File folder, Map<String, String> incoming) {
		List<String> taken = new ArrayList<>();
		// Null or empty input returns an empty list without touching the stored file.
		if(incoming == null || incoming.isEmpty()) return taken;
		State.update(folder, "choices", p -> {
			for(Map.Entry<String, String> e : incoming.entrySet()) {
				// Null keys and values are skipped, since Properties rejects them. Keys must match
				// ADOPTABLE whole, e.g. "option.x" or exactly "last". Existing keys are never
				// overwritten.
				if(e.getKey() != null && e.getValue() != null
						&& ADOPTABLE.matcher(e.getKey()).matches()
						&& !p.containsKey(e.getKey())) {
					p.setProperty(e.getKey(), e.getValue());
					taken.add(e.getKey());
				}
			}
		});
		return taken;
	}
	
	private static boolean migrated;
	
	/** Runs the hooks' migration once per process, before anything is read. */
	static synchronized void migrate(Context context, PortHooks hooks) {
		if(migrated) return;
		// The flag is set before the call, so a migration that throws is not retried in this
		// process.
		migrated = true;
		try {
			hooks.migrate(context);
		} catch(RuntimeException e) {
			Log.w("Launcher", "hooks migrate: " + e, e);
		}
	}
	
	/** Identifies this installed build: its version, and when it landed. */
	static String build(Context context) {
		try {
			PackageInfo info = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0);
			// getLongVersionCode exists from API 28. Older systems only have the int versionCode.
			long code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
			// Including lastUpdateTime makes a reinstall of the same version code count as a
			// different build.
			return code + ":" + info.lastUpdateTime;
		} catch(PackageManager.NameNotFoundException e) {
			return "";
		}
	}
	
	/** Whether this APK carries the port's entry activity. */
	static boolean present(Context context, Spec.Distribution distribution) {
		try {
			context.getPackageManager().getActivityInfo(
				new ComponentName(context.getPackageName(), distribution.activity), 0);
			return true;
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Why a port must not start this time, or null when it may: the recorded
	 * failure, while it was recorded by this very build and the port never
	 * reached its first frame.
	 */
	static String refusal(Context context, Spec.Distribution distribution) {
		return refusal(State.read(context, State.launch(distribution.id)), build(context));
	}
	
	static String refusal(Properties p, String build) {
		// Refuses only when the record is from this very build and no frame was reached. An update
		// or a launch that drew a frame lifts the refusal.
		if(!build.equals(p.getProperty("build"))
				|| "1".equals(p.getProperty("reached"))) return null;
		String reason = p.getProperty("failed", "");
		return reason.isEmpty() ? null : reason;
	}
	
	/**
	 * Records the start of a launch, clearing what the previous one left.
	 * @param renderer What the launcher set the entry's renderer to, or null
	 *                 when the port kept its own.
	 */
	static void recordStart(File folder, String id, String build, String renderer) {
		State.update(folder, State.launch(id), p -> {
			// Clearing drops the failure, "reached" and "exit" left by the previous launch, so
			// each launch is judged on its own.
			p.clear();
			p.setProperty("build", build);
			p.setProperty("started", "1");
			p.setProperty("time", Long.toString(System.currentTimeMillis()));
			if(renderer != null) p.setProperty("renderer", renderer);
		});
	}
	
	/**
	 * Starts a port's entry with its choices as extras, after the hooks have
	 * prepared it.
	 */
	static void start(Activity activity, Spec.Distribution distribution, String renderer,
			PortHooks hooks) {
		// A missing entry throws before anything is recorded, leaving the previous launch's record
		// intact.
		if(!present(activity, distribution))
			throw new ActivityNotFoundException(distribution.activity);
		
		// recordStart stores the renderer it is given, even an empty one, though the intent below
		// omits an empty value.
		recordStart(State.folder(activity), distribution.id, build(activity), renderer);
		State.put(activity, "choices", "last", distribution.id);
		
		Intent intent = new Intent()
			.setClassName(activity.getPackageName(), distribution.activity)
			.putExtra(EXTRA_DISTRIBUTION, distribution.id);
		// An empty renderer is not passed, so the entry reads null and keeps the port's own.
		if(renderer != null && !renderer.isEmpty()) intent.putExtra(EXTRA_RENDERER, renderer);
		if(distribution.intro) intent.putExtra(EXTRA_SKIP_INTRO,
			"1".equals(State.get(activity, "choices", "intro." + distribution.id,
				distribution.introDefault ? "1" : "0")));
		// Hooks may still change the intent here, after the launcher's extras are in.
		hooks.prepare(activity, distribution.id, intent);
		
		activity.startActivity(intent);
	}
	
	/**
	 * Whether a port has a task this window can bring forward. A port whose
	 * process is not running counts as not running, whatever tasks remain.
	 */
	static boolean running(Context context, Spec.Distribution distribution) {
		ActivityManager manager =
			(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			String process = process(context, distribution);
			// A process name that cannot be looked up skips this check and falls through to the
			// task scan.
			if(process != null && !alive(manager, process)) return false;
			for(ActivityManager.AppTask task : manager.getAppTasks()) {
				ActivityManager.RecentTaskInfo info = task.getTaskInfo();
				if((info.baseActivity != null
							&& distribution.activity.equals(info.baseActivity.getClassName()))
						|| (info.topActivity != null
							&& distribution.activity.equals(info.topActivity.getClassName())))
					return true;
			}
		} catch(RuntimeException e) {
			Log.w("Launcher", "tasks: " + e);
		}
		return false;
	}
	
	/** The process the port runs in, from its manifest. */
	static String process(Context context, Spec.Distribution distribution) {
		try {
			return context.getPackageManager().getActivityInfo(
				new ComponentName(context.getPackageName(), distribution.activity),
				0).processName;
		} catch(PackageManager.NameNotFoundException e) {
			return null;
		}
	}
	
	/** Whether a named process of our own is running at all. */
	static boolean alive(ActivityManager manager, String process) {
		// getRunningAppProcesses can return null, which is treated as no process running.
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if(processes != null) {
			for(ActivityManager.RunningAppProcessInfo info : processes) {
				if(process.equals(info.processName)) return true;
			}
		}
		return false;
	}
	
	/** Brings a port's own task to the front. */
	static void resume(Activity activity, Spec.Distribution distribution) {
		ActivityManager manager =
			(ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Does nothing when no task of this app has the entry as its base or top activity.
		for(ActivityManager.AppTask task : manager.getAppTasks()) {
			ActivityManager.RecentTaskInfo info = task.getTaskInfo();
			if((info.baseActivity != null
					&& distribution.activity.equals(info.baseActivity.getClassName()))
					|| (info.topActivity != null
					&& distribution.activity.equals(info.topActivity.getClassName()))) {
				task.moveToFront();
				return;
			}
		}
	}
	
	/**
	 * How the previous run of this port ended, when the system reports it.
	 * @return A short reason, or null when nothing of the port's is on record.
	 */
	static String lastExit(Context context, Spec.Distribution distribution) {
		// ApplicationExitInfo exists only from API 30.
		if(Build.VERSION.SDK_INT < 30) return null;
		
		/* Only exits since the port's last recorded start count. */
		long since = State.getLong(State.read(context, State.launch(distribution.id)), "time", 0L);
		
		ActivityManager manager =
			(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			// At most 8 records are read. With no recorded start time, since is 0 and all of them
			// count.
			for(ApplicationExitInfo info :
					manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 8)) {
				// Records come newest first, so the first one older than the start ends the
				// search.
				if(info.getTimestamp() < since) return null;
				
				/* The launcher's own process is skipped. */
				if(info.getProcessName() != null && info.getProcessName().endsWith(":launcher"))
					continue;
				
				String reason;
				switch(info.getReason()) {
					case ApplicationExitInfo.REASON_CRASH:
					case ApplicationExitInfo.REASON_CRASH_NATIVE: reason = "crash"; break;
					case ApplicationExitInfo.REASON_ANR: reason = "ANR"; break;
					case ApplicationExitInfo.REASON_LOW_MEMORY: reason = "low memory"; break;
					// Other exit reasons are skipped rather than reported.
					default: continue;
				}
				return reason + (info.getDescription() != null ? ": " + info.getDescription() : "");
			}
		} catch(RuntimeException e) {
			Log.w("Launcher", "exit reasons: " + e);
		}
		return null;
	}
}
