package org.evlavex.port.launcher;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The port's description, read once per process from the asset port.json.
 * Texts (titles, hints, descriptions) are kept as the file gives them, a
 * string or an object of language code to string, for {@link Texts#of}.
 */
final class Spec {
	/** One game the launcher offers, started through its entry activity. */
	static final class Distribution {
		String id = "", version = "", activity = "";
		Object title;
		/** Whether the port has an intro, and whether skipping it is the default. */
		boolean intro, introDefault;
		final List<Part> parts = new ArrayList<>();
		/** The ids of the renderer modes it offers. */
		final List<String> renderers = new ArrayList<>();
		
		/** The part with this id, or null. */
		Part part(String id) {
			for(Part part : parts) {
				if(part.id.equals(id)) return part;
			}
			return null;
		}
	}
	
	/** One installed folder of a distribution. */
	static final class Part {
		/** The folder lies under the storage root unless absolute; a folder group shares one. */
		String id = "", folder = "", folderGroup = "";
		/** A file or folder (ending in '/') that marks the part's root inside an archive. */
		String marker = "";
		Object title;
		/** What a folder pick is titled for, when not the distribution's title; null for none. */
		Object folderTitle;
		/** A fixed part stays in its own folder; mount allows using it in place from a zip. */
		boolean fixed, mount;
		/** Paths that must be present; a trailing '/' means a folder. */
		final List<String> required = new ArrayList<>();
		/** The files it keeps; none means every file. */
		final List<Glob> needed = new ArrayList<>();
	}
	
	/** One renderer mode. */
	static final class Mode {
		/** The kind is "gles", "vulkan" or "turnip"; driver is the Turnip driver's file name. */
		String id = "", kind = "", title = "", driver = "";
		Object description;
		/** The lowest Android API level, and the lowest Vulkan version (packed, 0 for none). */
		int minSdk, vulkan;
		/** The Adreno range Turnip supports; adrenoMin 0 sets none. */
		int adrenoMin, adrenoMax;
		/** Whether it needs BC texture support. */
		boolean needsBC;
		/** Native libraries the APK must carry. */
		final List<String> libraries = new ArrayList<>();
		
		/** Whether the mode runs on Vulkan. */
		boolean vulkanKind() {
			return "vulkan".equals(kind) || "turnip".equals(kind);
		}
	}
	
	/** One user option, handed to the port as PORT_OPTION_*. */
	static final class Option {
		/** The type is "bool", "choice" or text; value is the default. */
		String key = "", type = "", value = "";
		Object title, hint;
		/** When above 0, the default is "1" with at least this much RAM, else "0". */
		int defaultMinRamGiB;
		boolean arm64Only;
		/** A choice's values and their titles, index for index. */
		final List<String> choices = new ArrayList<>();
		final List<Object> choiceTitles = new ArrayList<>();
		/** The distributions it applies to; none means all. */
		final List<String> distributions = new ArrayList<>();
	}
	
	/** Files that the cleanup may remove from a part's folder. */
	static final class Category {
		/** The part it applies to; empty means every part. */
		String part = "";
		Object title;
		final List<Glob> globs = new ArrayList<>();
	}
	
	/** A licence document among the assets; a path ending in '/' is a folder of them. */
	static final class License {
		final String path;
		final Object title;
		
		License(String path, Object title) {
			this.path = path;
			this.title = title;
		}
	}
	
	private static Spec cached;
	
	/** The whole parsed file. */
	final JSONObject json;
	/** The "theme" object, empty when absent. */
	final JSONObject theme;
	final Object title, subtitle, gameFilesHint, optionsHint;
	/** The app's name; storage names the port's folder on shared storage; hooks a PortHooks class. */
	final String label, storage, hooks;
	/** The GitHub repository ("owner/name"), the installer tool's library, the texture backend class. */
	final String github, gogInstaller, textureBackend;
	final String defaultMode;
	final boolean allFilesAccess, localNetwork, autoLaunch, updates;
	final List<String> languages;
	final List<Distribution> distributions = new ArrayList<>();
	final List<Mode> modes = new ArrayList<>();
	final List<Option> options = new ArrayList<>();
	final List<Category> categories = new ArrayList<>();
	final List<License> licenses = new ArrayList<>();
	
	/** The port's description; a port.json that cannot be read stops the launcher. */
	static synchronized Spec get(Context context) {
		if(cached == null) {
			try {
				cached = new Spec(new JSONObject(asset(context, "port.json")));
			} catch(IOException | JSONException e) {
				throw new IllegalStateException("port.json: " + e.getMessage(), e);
			}
		}
		return cached;
	}
	
	/** An asset's whole text. */
	static String asset(Context context, String path) throws IOException {
		try(InputStream in = context.getAssets().open(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for(int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
	}
	
	private Spec(JSONObject json) throws JSONException {
		this.json = json;
		JSONObject theme = json.optJSONObject("theme");
		this.theme = theme != null ? theme : new JSONObject();
		JSONObject app = json.getJSONObject("app");
		title = app.opt("title");
		subtitle = app.opt("subtitle");
		gameFilesHint = app.opt("gameFilesHint");
		optionsHint = app.opt("optionsHint");
		label = app.optString("label", "");
		storage = app.optString("storage", "");
		hooks = app.optString("hooks", "");
		github = app.optString("github", "");
		gogInstaller = app.optString("gogInstaller", "");
		textureBackend = app.optString("textureBackend", "");
		defaultMode = app.optString("defaultMode", "");
		allFilesAccess = app.optBoolean("allFilesAccess");
		localNetwork = app.optBoolean("localNetwork");
		autoLaunch = app.optBoolean("autoLaunch");
		updates = app.optBoolean("updates");
		languages = strings(app.optJSONArray("languages"));
		
		for(JSONObject item : objects(json, "distributions")) {
			Distribution distribution = new Distribution();
			distribution.id = item.optString("id", "");
			distribution.title = item.opt("title");
			distribution.version = item.optString("version", "");
			distribution.activity = item.optString("activity", "");
			distribution.intro = item.optBoolean("intro");
			distribution.introDefault = item.optBoolean("introDefault");
			distribution.renderers.addAll(strings(item.optJSONArray("renderers")));
			for(JSONObject entry : objects(item, "parts")) {
				Part part = new Part();
				part.id = entry.optString("id", "");
				part.title = entry.opt("title");
				part.folder = entry.optString("folder", "");
				part.folderTitle = entry.opt("folderTitle");
				part.folderGroup = entry.optString("folderGroup", "");
				part.marker = entry.optString("marker", "");
				part.fixed = entry.optBoolean("fixed");
				part.mount = entry.optBoolean("mount");
				part.required.addAll(strings(entry.optJSONArray("required")));
				for(String pattern : strings(entry.optJSONArray("needed")))
					part.needed.add(new Glob(pattern));
				distribution.parts.add(part);
			}
			distributions.add(distribution);
		}
		for(JSONObject item : objects(json, "modes")) {
			Mode mode = new Mode();
			mode.id = item.optString("id", "");
			mode.kind = item.optString("kind", "");
			mode.title = item.optString("title", "");
			mode.description = item.opt("description");
			mode.driver = item.optString("driver", "");
			mode.minSdk = item.optInt("minSdk");
			mode.vulkan = item.optInt("vulkan");
			mode.adrenoMin = item.optInt("adrenoMin");
			mode.adrenoMax = item.optInt("adrenoMax");
			mode.needsBC = item.optBoolean("needsBC");
			mode.libraries.addAll(strings(item.optJSONArray("libraries")));
			modes.add(mode);
		}
		for(JSONObject item : objects(json, "options")) {
			Option option = new Option();
			option.key = item.optString("key", "");
			option.type = item.optString("type", "");
			option.value = item.optString("value", "");
			option.title = item.opt("title");
			option.hint = item.opt("hint");
			option.defaultMinRamGiB = item.optInt("defaultMinRamGiB");
			option.arm64Only = item.optBoolean("arm64Only");
			option.choices.addAll(strings(item.optJSONArray("choices")));
			JSONArray titles = item.optJSONArray("choiceTitles");
			for(int i = 0; titles != null && i < titles.length(); i++)
				option.choiceTitles.add(titles.opt(i));
			option.distributions.addAll(strings(item.optJSONArray("distributions")));
			options.add(option);
		}
		for(JSONObject item : objects(json, "categories")) {
			Category category = new Category();
			category.part = item.optString("part", "");
			category.title = item.opt("title");
			for(String pattern : strings(item.optJSONArray("globs")))
				category.globs.add(new Glob(pattern));
			categories.add(category);
		}
		for(JSONObject item : objects(json, "licenses")) {
			licenses.add(new License(item.optString("path", ""), item.opt("title")));
		}
	}
	
	/** The distribution with this id, or null. */
	Distribution distribution(String id) {
		for(Distribution distribution : distributions) {
			if(distribution.id.equals(id)) return distribution;
		}
		return null;
	}
	
	/** The mode with this id, or null for an unknown or null id. */
	Mode mode(String id) {
		for(Mode mode : modes) {
			if(mode.id.equals(id)) return mode;
		}
		return null;
	}
	
	/** The options that apply to a distribution. */
	List<Option> options(String distributionId) {
		List<Option> list = new ArrayList<>();
		for(Option option : options) {
			if(option.distributions.isEmpty() || option.distributions.contains(distributionId))
				list.add(option);
		}
		return list;
	}
	
	/** The port's folder on shared storage. */
	File storageRoot() {
		return new File(Environment.getExternalStorageDirectory(), storage);
	}
	
	/** A folder from the spec: an absolute one as it is, a relative one under the storage root. */
	File resolve(Context context, String folder) {
		File file = new File(folder);
		return file.isAbsolute() ? file : new File(storageRoot(), folder);
	}
	
	/** A page of the port's GitHub repository. */
	String githubUrl(String suffix) {
		return "https://github.com/" + github + suffix;
	}
	
	/** A value of the optional "build" object, "" when absent. */
	String buildText(String key) {
		JSONObject build = json.optJSONObject("build");
		return build == null ? "" : build.optString(key, "");
	}
	
	private static List<String> strings(JSONArray array) {
		List<String> list = new ArrayList<>();
		for(int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
		return list;
	}
	
	private static List<JSONObject> objects(JSONObject json, String key) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray array = json.optJSONArray(key);
		for(int i = 0; array != null && i < array.length(); i++) list.add(array.getJSONObject(i));
		return list;
	}
}
