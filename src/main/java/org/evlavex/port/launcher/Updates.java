/*
 * Fetches a release descriptor named update.json for the GitHub repository configured in
 * port.json, parses it into an Info and stores the result in the "update" state, so later calls
 * read it without network access. check() tries the release asset download URL first and falls
 * back to the asset list from the releases API. A success and a failed fetch or parse both stamp
 * the "checked" time that due() throttles on. available() then filters the stored release by
 * installed version, skipped version and device SDK, and sameSigner() compares its signer digest
 * with the installed signing certificate.
 */
package org.evlavex.port.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Checks for a new version: a remote update.json plus the installed package. */
final class Updates {
	private Updates() {
	}

	/**
	 * 6 hours, that is 21,600,000 ms, between background checks.
	 */
	static final long INTERVAL_MS = 6 * 60 * 60 * 1000L;
	/**
	 * Applies to both connect and read of each request, so a fallback check can wait through
	 * several timeouts.
	 */
	private static final int TIMEOUT_MS = 15_000;
	/** Upper bound for update.json. */
	private static final int LIMIT = 1 << 20;

	/** The resolved latest release, if any. */
	static final class Info {
		/**
		 * Stays 0 when update.json has no "latest" object; available() then returns null whenever
		 * the installed code is 0 or more.
		 */
		long versionCode;
		/**
		 * Empty strings rather than null, because record() passes these values to
		 * Properties.setProperty, which rejects null.
		 */
		String versionName = "", tag = "", page = "", notes = "";
		String apkName = "", apkUrl = "", sha256 = "", signer = "";
		long size;
		int minSdk;
	}

	/** Whether the user wants automatic checks (default: on). */
	static boolean automatic(Context context) {
		// Any stored value other than "0" counts as on, including the "1" default when nothing is
		// stored.
		return !"0".equals(State.get(context, "choices", "updates.auto", "1"));
	}

	/** Whether a throttled background check is due. */
	static boolean due(Context context) {
		if (!Spec.get(context).updates || !automatic(context)) return false;
		long last = State.getLong(State.read(context, "update"), "checked", 0);
		// Math.abs also makes a clock set back by more than the interval count as due; with no
		// stored time, last is 0 and a check is due at once.
		return Math.abs(System.currentTimeMillis() - last) > INTERVAL_MS;
	}

	/** Fetches and records the remote update.json. Blocking; call off the UI thread. */
	static Info check(Context context) throws IOException {
		Spec spec = Spec.get(context);
		// Fails before any request, so this path records neither an error nor the checked time.
		if (spec.github.isEmpty()) throw new IOException("no GitHub repository in port.json");
		// The release asset first; if it cannot be fetched, the asset URL from the releases API.
		String json;
		try {
			json = get(context, "https://github.com/" + spec.github
					+ "/releases/latest/download/update.json");
		} catch (IOException firstError) {
			try {
				String release = get(context, "https://api.github.com/repos/" + spec.github
						+ "/releases/latest");
				JSONArray assets = new JSONObject(release).optJSONArray("assets");
				String found = null;
				if (assets != null) {
					// The loop does not break, so if several assets share the name, the last one's
					// URL is used.
					for (int i = 0; i < assets.length(); i++) {
						if ("update.json".equals(assets.getJSONObject(i).optString("name")))
							found = assets.getJSONObject(i).optString("browser_download_url");
					}
				}
				// Rethrows the primary failure; the catch below records its message, as it does
				// for any fallback error.
				if (found == null) throw firstError;
				json = get(context, found);
			} catch (JSONException | IOException fallbackError) {
				// The recorded and thrown error is always the primary URL's failure, not the
				// fallback's.
				record(context, null, firstError.getMessage());
				throw firstError;
			}
		}
		Info info;
		try {
			// Parse errors are recorded and wrapped as IOException so callers handle a single
			// exception type.
			info = parse(context, json);
		} catch (JSONException e) {
			record(context, null, e.getMessage());
			throw new IOException("update.json: " + e.getMessage(), e);
		}
		record(context, info, null);
		return info;
	}

	static Info parse(Context context, String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		// Only schema 1 is accepted; a missing schema reads as 0 and is rejected.
		if (root.optInt("schema", 0) != 1) throw new JSONException("schema " + root.optInt("schema"));
		String package_ = root.optString("package", "");
		// A missing or empty package is accepted; only a different, non-empty package name is
		// rejected.
		if (!package_.isEmpty() && !package_.equals(context.getPackageName()))
			throw new JSONException("package " + package_);
		JSONObject latest = root.optJSONObject("latest");
		Info info = new Info();
		// Without "latest", an Info with versionCode 0 is returned and recorded as a successful
		// check.
		if (latest != null) {
			// Unlike the opt* reads, getLong throws JSONException when "latest" has no
			// versionCode.
			info.versionCode = latest.getLong("versionCode");
			info.versionName = latest.optString("versionName", "");
			info.tag = latest.optString("tag", "");
			info.page = latest.optString("page", "");
			info.notes = latest.optString("notes", "");
			JSONObject apk = latest.optJSONObject("apk");
			if (apk != null) {
				info.apkName = apk.optString("name", "");
				info.apkUrl = apk.optString("url", "");
				info.size = apk.optLong("size", 0);
				info.sha256 = apk.optString("sha256", "");
				info.signer = apk.optString("signer", "");
				info.minSdk = apk.optInt("minSdk", 0);
			}
		}
		return info;
	}

	/**
	 * On error only "checked" and "error" change, so the last stored release stays and available()
	 * can still offer it.
	 */
	private static void record(Context context, Info info, String error) {
		State.update(context, "update", prop -> {
			prop.setProperty("checked", Long.toString(System.currentTimeMillis()));
			if (error != null) {
				prop.setProperty("error", error);
				return;
			}
			// Clears a stale error so lastError() returns null after a successful check.
			prop.remove("error");
			prop.setProperty("versionCode", Long.toString(info.versionCode));
			prop.setProperty("versionName", info.versionName);
			prop.setProperty("tag", info.tag);
			prop.setProperty("page", info.page);
			prop.setProperty("notes", info.notes);
			prop.setProperty("apkName", info.apkName);
			prop.setProperty("apkUrl", info.apkUrl);
			prop.setProperty("apkSize", Long.toString(info.size));
			prop.setProperty("sha256", info.sha256);
			prop.setProperty("signer", info.signer);
			prop.setProperty("minSdk", Integer.toString(info.minSdk));
		});
	}

	/** The last recorded update, or null if there is none newer than this binary. */
	static Info available(Context context) {
		Properties prop = State.read(context, "update");
		long remote = State.getLong(prop, "versionCode", 0);
		// The stored release must be strictly newer than the installed one.
		if (remote <= installedCode(context)) return null;
		// The -1 default stands for no skipped version.
		if (remote == State.getLong(prop, "skipped", -1)) return null;
		Info info = new Info();
		info.versionCode = remote;
		info.versionName = prop.getProperty("versionName", "");
		info.tag = prop.getProperty("tag", "");
		info.page = prop.getProperty("page", "");
		info.notes = prop.getProperty("notes", "");
		info.apkName = prop.getProperty("apkName", "");
		info.apkUrl = prop.getProperty("apkUrl", "");
		info.size = State.getLong(prop, "apkSize", 0);
		info.sha256 = prop.getProperty("sha256", "");
		info.signer = prop.getProperty("signer", "");
		info.minSdk = (int) State.getLong(prop, "minSdk", 0);
		// A stored minSdk of 0, the default when absent, never hides the release.
		if (info.minSdk > Build.VERSION.SDK_INT) return null;
		return info;
	}

	/** The error from the last check, if the last check failed. */
	static String lastError(Context context) {
		return State.read(context, "update").getProperty("error");
	}

	/**
	 * Only one skipped version is kept; a newer recorded release differs from it and is offered
	 * again.
	 */
	static void skip(Context context, long versionCode) {
		State.put(context, "update", "skipped", Long.toString(versionCode));
	}

	// --------------------------------------------------------- local installation

	static long installedCode(Context context) {
		PackageInfo info = installed(context);
		if (info == null) return 0;
		// From Android P on, getLongVersionCode includes the major version in its high 32 bits;
		// older devices read the int versionCode.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				? info.getLongVersionCode() : info.versionCode;
	}

	static String installedName(Context context) {
		PackageInfo info = installed(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	private static PackageInfo installed(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException gone) {
			return null;
		}
	}

	/** SHA-256 of the installed package's signing certificate, lowercase hex. */
	static String installedSigner(Context context) {
		// Before Android P the signer is unknown, and sameSigner() then answers true.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNING_CERTIFICATES);
			Signature[] signatures = info.signingInfo == null ? null
					: info.signingInfo.getApkContentsSigners();
			if (signatures == null || signatures.length == 0) return "";
			// Only the first signer's certificate is hashed.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
			return hex(digest);
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			return "";
		}
	}

	/** True if the downloaded APK can overwrite the installed one. */
	static boolean sameSigner(Context context, Info info) {
		String installed = installedSigner(context);
		// If either digest is unknown the answer is true; otherwise the hex strings must match
		// ignoring case.
		if (info.signer.isEmpty() || installed.isEmpty()) return true;
		return installed.equalsIgnoreCase(info.signer);
	}

	private static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder(bytes.length * 2);
		// Masking with 0xff keeps bytes non-negative: byte -1 becomes 255 and prints "ff" instead
		// of "ffffffff".
		for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
		return out.toString();
	}

	// ------------------------------------------------------------------ transport

	private static String get(Context context, String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("User-Agent", context.getPackageName()
					+ "/" + installedName(context));
			// Any status other than 200 fails, including a redirect the connection did not follow,
			// such as one that changes protocol.
			int code = conn.getResponseCode();
			if (code != 200) throw new IOException("HTTP " + code);
			try (InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
					// Checked after each chunk, so a body over 1,048,576 bytes fails while at most
					// one 8192-byte chunk past the limit is buffered.
					if (out.size() > LIMIT) throw new IOException("update.json is too large");
				}
				// Decoded as UTF-8 whatever charset the response declares.
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
		} finally {
			// In finally, so the connection is released on error paths too.
			conn.disconnect();
		}
	}
}
