package org.evlavex.port.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

/**
 * The platform's own document picker, when the platform has one that works,
 * and the built-in browser when it does not.
 */
final class Pickers {
	/** The system picker answers both kinds of pick. */
	static final int OK = 0;

	/** The system picker is present but switched off. */
	static final int DISABLED = 1;

	/** The device has no usable document picker. */
	static final int MISSING = 2;

	static final int GOG = 3;

	/** A cancel within this many milliseconds of the launch counts as instant. */
	private static final long INSTANT_CANCEL_MS = 400L;

	/** Cached for {@code disabledPackage()}, set by {@code state()}. */
	private static String disabledPackage;

	/**
	 * These pick modes are a separate set of values from the states above, so ZIP and MISSING
	 * sharing 2 is not a clash.
	 */
	static final int ZIP = 2;
	static final int FOLDER = 1;

	/** The packages the system document picker ships in. */
	static final String[] DOCUMENTS_UI = {
		"com.google.android.documentsui", "com.android.documentsui"};

	private Pickers() {
	}

	/** @return {@code OK}, {@code DISABLED} or {@code MISSING}, caching the package that is off. */
	static int state(Context context) {
		PackageManager packages = context.getPackageManager();
		// Reset on every call, so a package switched back on since the last call is no longer
		// reported.
		disabledPackage = null;
		boolean disabled = false;
		for(String candidate : DOCUMENTS_UI) {
			try {
				int setting = packages.getApplicationEnabledSetting(candidate);
				// All three disabled states count as switched off. The last disabled package in
				// DOCUMENTS_UI order is the one remembered.
				if(setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
						|| setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
						|| setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
					disabled = true;
					disabledPackage = candidate;
				}
				
			} catch(IllegalArgumentException e) {
				/* This build of the system does not ship it at all. */
			}
		}
		
		/* The system picker counts as working only when both intents resolve. */
		if(!packages.queryIntentActivities(systemIntent(FOLDER, null), 0).isEmpty()
				&& !packages.queryIntentActivities(systemIntent(ZIP, null), 0).isEmpty())
			return OK;
		// Reached when either intent fails to resolve. A disabled package only changes MISSING
		// into DISABLED.
		if(disabled) return DISABLED;
		return MISSING;
	}

	/** @return the package that is switched off, for the settings button to point at. */
	static String disabledPackage() {
		return disabledPackage;
	}

	/** @return whether the built-in browser is to be used instead of the system picker. */
	static boolean preferBuiltIn(Context context) {
		// After two instant cancels the built-in browser is used for the rest of the process.
		// resetInstantCancels clears only the launch time, not this count.
		return "1".equals(State.get(context, "choices", "builtInBrowser", "0"))
			|| instantCancels >= 2;
	}

	/** When the last system picker opened, to notice one answered instantly. */
	private static long launched;

	/** How many system picks were cancelled instantly this process. */
	private static int instantCancels;

	/** The intent for one pick, same for a query and the real thing. */
	static Intent systemIntent(int mode, File start) {
		Intent intent;
		if(mode == FOLDER) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES,
				new String[] {"application/zip", "application/x-zip-compressed",
					"application/x-zip", "application/octet-stream"});
		}
		
		// The persistable flag lets the caller keep access to the picked document after a restart.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
			| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		
		/* Opens the picker at the start folder when it maps to a document. */
		Uri initial = null;
		if(start != null) {
			initial = Storage.documentOf(start);
		}
		if(initial != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
		return intent;
	}

	/**
	 * Opens the system picker when it works and is not set aside, the
	 * built-in browser otherwise.
	 */
	static boolean pick(Activity activity, int mode, int requestBase, File start,
			boolean forceBuiltIn) {
		// state() runs on every pick, which also refreshes disabledPackage.
		if(!forceBuiltIn && !preferBuiltIn(activity) && state(activity) == OK) try {
			// The time is taken before launching, so an instant cancel is measured from the
			// launch. Uptime is unaffected by wall-clock changes.
			launched = SystemClock.uptimeMillis();
			activity.startActivityForResult(systemIntent(mode, start), requestBase);
			return true;
		} catch(ActivityNotFoundException | SecurityException e) {
			Log.w("Launcher", "system picker: " + e);
		}
		
		Intent browser = new Intent(activity, FileBrowserActivity.class)
			.putExtra(FileBrowserActivity.MODE, mode);
		if(start != null) browser.putExtra(FileBrowserActivity.START, start.getAbsolutePath());
		
		activity.startActivityForResult(browser, requestBase);
		return true;
	}

	/** Whether the last system-picker cancel came back too fast to be the user's. */
	static boolean instantCancel() {
		// A zero launch time means nothing is pending, so the cancel is not instant. Each call
		// consumes the launch time.
		boolean instant = launched != 0L
			&& SystemClock.uptimeMillis() - launched < INSTANT_CANCEL_MS;
		launched = 0L;
		if(instant) instantCancels++;
		
		return instant;
	}

	/** Forgets the pending system-picker launch time. */
	static void resetInstantCancels() {
		launched = 0L;
	}

	/** The app's details page, for switching the picker back on. */
	static void openSettings(Activity activity, String pkg) {
		try {
			activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", pkg, null)));
			
		} catch(ActivityNotFoundException e) {
			activity.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
		}
	}
}
