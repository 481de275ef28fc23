package org.evlavex.port.launcher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Turns the facts the launcher already keeps anyway into one copyable block for bug reports.
 * Nothing here collects anything new, and nothing leaves the device on its own.
 */
final class Diagnostics {
	/** Assembles the report. Every field is optional in the sense that a fact may simply be unknown. */
	static String report(Context context, String game, String gpu, String renderer, String textures, String lastError) {
		String version = "?";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// getLongVersionCode exists from API 28. Older systems only have the int versionCode.
			long code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
			version = info.versionName + " (" + code + ")";
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return "Package: " + context.getPackageName() //
				+ "\nVersion: " + version //
				+ "\nGame: " + game //
				+ "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")" //
				+ "\nABI: " + String.join(", ", Build.SUPPORTED_ABIS) //
				+ "\nGPU: " + gpu //
				+ "\nRenderer: " + renderer //
				+ "\nTextures: " + textures //
				+ "\nLast error: " + (lastError == null || lastError.isEmpty() ? "none" : lastError);
	}

	/** @return true when the system clipboard accepted the text. */
	static boolean copy(Context context, String text) {
		try {
			ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
			if (clipboard == null)
				return false;
			clipboard.setPrimaryClip(ClipData.newPlainText("Launcher diagnostics", text));
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
