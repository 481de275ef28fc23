package org.evlavex.port.launcher;

import android.content.Context;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The launcher's texts by number, one table per language, and the helpers that turn port.json
 * texts, sizes and failures into the current language.
 */
final class Texts {
	/** Languages with a table of their own, in the order of {@link #TABLES}; English first. */
	private static final String[] LANGUAGES = { "en" };

	/** English. Section numbers double as their headings; 103 + a Failure code is its sentence. */
	private static final String[] EN = table(
		0, "Play", 1, "Resume", 2, "Game files found.", 3, "Missing: %s", 4, "Folder not found.",
		5, "Game files", 6, "Choose folder", 7, "Choose zip", 8, "Copy from folder",
		9, "Unpack zip", 10, "Files are copied into this folder.", 11, "Looking for game files…",
		12, "Reading the zip…", 14, "Install game files",
		16, "Files already in the target folder will be replaced.",
		17, "Copy", 18, "Move", 19, "Install", 21, "Use in place",
		22, "The zip can also be used in place; only its compressed files (%s) are unpacked.",
		23, "Cancel", 24, "OK", 25, "Stop", 26, "Continue", 27, "Stop the running task?",
		29, "Done.", 30, "The game files are in %s.\nDelete the archive %s (%s)?",
		31, "Delete", 32, "Keep", 33, "An interrupted installation was cleaned up.",
		34, "Unpacking", 35, "Copying", 36, "Moving", 37, "Cleaning up", 38, "Preparing the zip",
		39, "Processing textures",
		40, "The game files are in shared storage: allow access to all files.",
		41, "Allow", 42, "LAN play needs access to the local network.", 45, "Open settings",
		47, "Use the built-in file browser", 48, "Choose a folder", 49, "Choose a zip",
		50, "Use this folder", 51, "Up", 52, "No folders or matching files here.",
		53, "This folder cannot be read.", 55, "Downloads", 56, "%s free", 57, "Contains %s",
		58, "usable without unpacking", 59, "Renderer", 61, "Not available",
		62, "GPU: %s · Vulkan %s", 63, "needs Android %s or newer (this device: API %s)",
		64, "missing libraries: %s", 65, "this device has Vulkan %s, %s is needed",
		66, "no Vulkan on this device", 67, "needs an Adreno GPU %s–%s, this one is %s",
		68, "not with converted textures", 69, "%s cannot be used (%s); %s is used instead.",
		70, "The last start with %s failed%s; %s is used now.",
		71, "The renderer applies from the next start.", 72, "Options", 73, "Skip the intro",
		74, "Free up space", 75, "Clean up", 76, "Looking for removable files…",
		77, "Nothing to remove.", 78, "%s files, %s, can be removed.", 79, "Freed %s.",
		80, "About", 81, "Version %s", 82, "Source code", 83, "Release page", 84, "Licences",
		85, "Language", 86, "System default", 87, "Check for updates", 88, "Checking…",
		89, "This is the latest version.", 90, "Version %s is available (you have %s).",
		91, "Download", 92, "What's new", 93, "Skip", 94, "Update check failed: %s",
		95, "This update is signed with another key and cannot be installed over this app.",
		96, "Check for updates automatically", 97, "Version %s is available in the launcher.",
		98, "Textures", 99, "This GPU cannot use the game's DXT textures directly. Converting them helps.",
		100, "Convert to %s", 101, "Undo conversion", 102, "Converted to %s (%s).",
		103, "%s textures, %s.",
		104, "This file is not a zip archive.",
		105, "Split or multi-part zip archives are not supported.",
		106, "The archive holds none of the game's files.",
		107, "A path leaves its folder and was refused: %s",
		108, "Unsupported compression method: %s",
		109, "The file is encrypted: %s",
		110, "Damaged data (checksum or size): %s",
		111, "Not enough free space.",
		112, "The launcher may not write here: %s",
		113, "Error: %s",
		114, "Cancelled.",
		115, "This file cannot be read directly. Copy it to the device and choose it there.",
		116, "Changed since the scan, so it was kept: %s",
		117, "Not enough free space: %s needed, %s free.",
		118, "This folder cannot be used.", 119, "No file picker could be opened: %s",
		122, " (last exit: %s)", 124, "commit %s",
		125, "Android will ask whether the launcher may show notifications, to report progress.",
		126, "No textures to convert.", 127, "Not installed.", 128, "Other folder…",
		130, "The system file picker is turned off; the built-in browser is used.",
		131, "No system file picker; the built-in browser is used.",
		133, "Allow access to all files to play.", 134, "Cannot start: %s",
		135, "The last start failed%s.", 136, "Local network",
		137, "LAN play finds other players on the local network. Android will ask for access.",
		138, "Not now", 139, "Notifications", 140, "Not checked on this device yet.",
		141, "Checking the GPU…", 142, "the Vulkan check crashed", 143, "the Vulkan check failed: %s",
		144, "no BC texture support", 145, "no robustness2 support", 146, "no Android surface support",
		147, "missing: %s", 148, "not the Turnip driver", 149, "needs Vulkan 1.3, the driver has %s",
		150, "the Vulkan check found a problem",
		151, "%s is not checked on this device; if the game fails, choose %s.",
		152, "Remove originals (%s)",
		153, "Delete the original textures (%s)? The conversion can then no longer be undone.",
		154, "The original textures are removed.", 155, "Turnip driver: %s", 156, "built-in",
		157, "Choose driver", 158, "Use built-in", 159, "Installing the driver…",
		160, "Adreno GPUs can use a newer Turnip driver from a zip.",
		161, "The driver was not installed: %s", 162, "DXT supported", 163, "DXT not supported",
		164, "DXT support not known yet", 165, "Original textures", 166, "Converted to %s",
		167, "Texture check failed", 168, "Copy diagnostics", 169, "Diagnostics copied.",
		170, "The diagnostics could not be copied.", 171, "Check again", 172, "Choose zip",
		174, "No files of %s were found in %s.", 175, "Install from GOG installer",
		176, "Choose the installer's .exe file from this device's storage.",
		177, "Choose the installer", 178, "Reading the installer…",
		179, "This is not a usable installer.", 180, "The installer holds no supported version.",
		181, "Which version?", 182, "The game files are extracted from the installer.",
		183, "Extracting the installer", 184, "a choice between the folders",
		185, "Add them under Game files.");

	/** One table per entry of {@link #LANGUAGES}. */
	private static final String[][] TABLES = { EN };

	private static final String[] UNITS = { "B", "kB", "MB", "GB", "TB" };

	/** The current language, read once until {@link #reset()}. */
	private static volatile String language;

	private Texts() {
	}

	/** Builds a table from id and text pairs in ascending order; unused ids stay null. */
	private static String[] table(Object... pairs) {
		String[] result = new String[(Integer) pairs[pairs.length - 2] + 1];
		for(int i = 0; i < pairs.length; i += 2) result[(Integer) pairs[i]] = (String) pairs[i + 1];
		return result;
	}

	/** The text with that number in the current language. */
	static String t(Context context, int id) {
		return TABLES[index(language(context))][id];
	}

	/** The text with that number as a format, filled in the current language's number format. */
	static String fmt(Context context, int id, Object... args) {
		return String.format(Locale.forLanguageTag(language(context)), t(context, id), args);
	}

	/** A port.json text: a string, or an object of language code to string. */
	static String of(Context context, Object text) {
		if(text == null) return "";
		if(!(text instanceof JSONObject)) return text.toString();
		JSONObject texts = (JSONObject) text;
		String code = language(context);
		if(texts.has(code)) return texts.optString(code);
		if(texts.has("en")) return texts.optString("en");
		Iterator<String> keys = texts.keys();
		return keys.hasNext() ? texts.optString(keys.next()) : "";
	}

	/** A readable size in decimal units, one decimal below 10: 1,500,000 gives "1.5 MB". */
	static String size(Context context, long bytes) {
		double value = bytes;
		int unit = 0;
		while(value >= 1000 && unit < UNITS.length - 1) {
			value /= 1000;
			unit++;
		}
		return String.format(Locale.forLanguageTag(language(context)),
			unit == 0 || value >= 10 ? "%.0f %s" : "%.1f %s", value, UNITS[unit]);
	}

	/** One sentence for the failure's code, naming its detail, or for space what is needed and free. */
	static String failure(Context context, Failure failure) {
		if(failure.code == Failure.FULL && failure.required >= 0)
			return fmt(context, 117, size(context, failure.required), size(context, failure.available));
		return fmt(context, 103 + failure.code, failure.detail);
	}

	/** The language chosen in the launcher, else the system's. */
	static String language(Context context) {
		String result = language;
		if(result == null) {
			result = State.get(context, "choices", "language", null);
			if(result == null || result.isEmpty()) result = Locale.getDefault().getLanguage();
			language = result;
		}
		return result;
	}

	/** The index of that language's own table; 0, English, for a language without one. */
	static int index(String code) {
		for(int i = 0; i < LANGUAGES.length; i++)
			if(LANGUAGES[i].equals(code)) return i;
		return 0;
	}

	/** Drops the cached language, so that a newly chosen one applies. */
	static void reset() {
		language = null;
	}
}
