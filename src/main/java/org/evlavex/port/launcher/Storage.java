package org.evlavex.port.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Where files live and what the launcher may touch. */
final class Storage {
	/** The external storage documents provider: document ids are "volume:relative/path". */
	private static final String DOCUMENTS = "com.android.externalstorage.documents";

	private Storage() {
	}

	/** A mounted storage volume. */
	static final class Volume {
		final File root;
		final String title;

		Volume(File root, String title) {
			this.root = root;
			this.title = title;
		}
	}

	/** The mounted volumes, the primary one first. */
	static List<Volume> volumes(Context context) {
		List<Volume> out = new ArrayList<>();
		StorageManager manager = context.getSystemService(StorageManager.class);
		// Each mounted volume has the app's files folder at <root>/Android/data/<package>/files;
		// an unmounted one gives null.
		for(File files : context.getExternalFilesDirs(null)) {
			int at = files != null ? files.getPath().indexOf("/Android/data/") : -1;
			if(at < 0) continue;
			File root = new File(files.getPath().substring(0, at));
			StorageVolume volume = manager != null ? manager.getStorageVolume(root) : null;
			out.add(new Volume(root, volume != null ? volume.getDescription(context) : root.getName()));
		}
		return out;
	}

	/** Whether the app may read and write all of shared storage. */
	static boolean allFiles(Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
		return granted(context, "android.permission.WRITE_EXTERNAL_STORAGE");
	}

	/** The system's all-files access page for this app, or the storage permission request. */
	static void requestAllFiles(Activity activity, int request) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
				Uri.parse("package:" + activity.getPackageName())), request);
		else
			activity.requestPermissions(new String[] { "android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE" }, request);
	}

	static boolean granted(Context context, String permission) {
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Whether this system defines the permission at all. */
	static boolean known(Context context, String permission) {
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
			return true;
		} catch(PackageManager.NameNotFoundException unknown) {
			return false;
		}
	}

	/** Whether a folder lies in the app's own storage, which needs no all-files access. */
	static boolean own(Context context, File folder) {
		List<File> roots = new ArrayList<>();
		roots.add(context.getDataDir());
		// The app's folder on each volume is Android/data/<package>, the files folder's parent.
		for(File files : context.getExternalFilesDirs(null))
			if(files != null) roots.add(files.getParentFile());
		String path = folder.getAbsolutePath() + "/";
		for(File root : roots)
			if(path.startsWith(root.getAbsolutePath() + "/")) return true;
		return false;
	}

	/** Usable bytes on the volume of a path, from its nearest existing parent. */
	static long free(File path) {
		File at = path != null ? path.getAbsoluteFile() : null;
		while(at != null && !at.exists()) at = at.getParentFile();
		return at != null ? at.getUsableSpace() : 0;
	}

	/** The documents provider's document URI of a file on shared storage (a picker's initial URI), or null. */
	static Uri documentOf(File file) {
		String path = file.getAbsolutePath();
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		String id;
		if(path.equals(primary) || path.startsWith(primary + "/"))
			id = "primary:" + path.substring(primary.length()).replaceFirst("^/", "");
		else if(path.startsWith("/storage/") && !path.startsWith("/storage/emulated/")
				&& !path.startsWith("/storage/self/") && path.length() > "/storage/".length()) {
			// Other volumes are /storage/<UUID>, with ids "<UUID>:relative/path".
			String rest = path.substring("/storage/".length());
			int slash = rest.indexOf('/');
			id = slash < 0 ? rest + ":" : rest.substring(0, slash) + ":" + rest.substring(slash + 1);
		} else
			return null;
		return DocumentsContract.buildDocumentUri(DOCUMENTS, id);
	}

	/** The folder of a tree URI from the documents provider, or null. */
	static File treePath(Uri tree) {
		if(tree == null || !DOCUMENTS.equals(tree.getAuthority())) return null;
		return fileOf(DocumentsContract.getTreeDocumentId(tree));
	}

	private static File fileOf(String documentId) {
		int colon = documentId.indexOf(':');
		if(colon < 0) return null;
		String volume = documentId.substring(0, colon), relative = documentId.substring(colon + 1);
		File root = "primary".equals(volume) ? Environment.getExternalStorageDirectory()
			: new File("/storage", volume);
		return relative.isEmpty() ? root : new File(root, relative);
	}

	/** A zip is read by offset, so only a regular file will do, never a pipe. */
	static boolean seekable(ParcelFileDescriptor descriptor) {
		return descriptor.getStatSize() >= 0;
	}

	/** The plain file behind an open document when the app can read it by path, else null. */
	static File fileOf(Uri uri, ParcelFileDescriptor descriptor) {
		File file = null;
		try {
			String link = Os.readlink("/proc/self/fd/" + descriptor.getFd());
			if(link != null && link.startsWith("/")) file = new File(link);
		} catch(ErrnoException unknown) {
			// Then the document's id may still name it.
		}
		// A picked document of the storage provider names its file in its id.
		if(file == null && uri != null && DOCUMENTS.equals(uri.getAuthority()))
			file = fileOf(DocumentsContract.getDocumentId(uri));
		return file != null && file.isFile() && file.canRead() ? file : null;
	}
}
