/*
 * Installs a Vulkan driver package from a zip and reports what is installed. install opens the
 * given file, or else the picked document, as a channel and reads the first meta.json if there is
 * one. It then picks the library entry and copies it, checking its CRC-32, into a staging folder
 * beside a driver.properties record, and hands that folder to Install.commit; a failure deletes
 * the staging folder. chosen, title and identity reread the record on each call, so they follow
 * the last committed install; reset deletes the whole folder.
 */
package org.evlavex.port.launcher;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Properties;
import java.util.zip.CRC32;

/**
 * A user-installed Vulkan driver for Adreno GPUs. The package is a zip holding the driver library
 * (a .so) and maybe a meta.json naming it ("libraryName") and describing it ("name",
 * "driverVersion"). The library is kept in the app's files folder under "turnip", beside
 * driver.properties (library, title, crc).
 */
final class TurnipDriver {
	private static final String FOLDER = "turnip", RECORD = "driver.properties";

	private TurnipDriver() {
	}

	/** Installs the package from a file, or else from the picked document; returns its title. */
	static String install(Context context, Uri uri, File file) throws IOException {
		// A given file takes precedence over the uri; the content resolver may return null, which
		// is checked below.
		ParcelFileDescriptor descriptor = file != null
			? ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
			: context.getContentResolver().openFileDescriptor(uri, "r");
		if(descriptor == null) throw new IOException(String.valueOf(uri));
		try(FileChannel channel = new ParcelFileDescriptor.AutoCloseInputStream(descriptor).getChannel();
				Zip zip = new Zip(channel)) {
			JSONObject meta = new JSONObject();
			// Only the first meta.json, at the top or in any folder, is read, and a malformed one
			// fails the install. Without one, meta stays empty and optString gives "".
			for(Zip.Entry entry : zip.entries)
				if(entry.name.equals("meta.json") || entry.name.endsWith("/meta.json")) {
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					try(InputStream in = zip.open(entry)) {
						copy(in, text, null);
					}
					try {
						meta = new JSONObject(text.toString("UTF-8"));
					} catch(JSONException broken) {
						throw new IOException("meta.json: " + broken.getMessage());
					}
					break;
				}
			String wanted = meta.optString("libraryName");
			Zip.Entry library = null;
			// The first non-directory entry whose file name matches is kept. With libraryName set
			// the name must match exactly; without it, the first name ending in ".so" in directory
			// order wins, so "lib/a.so" before "lib/b.so" picks "a.so".
			for(Zip.Entry entry : zip.entries) {
				String name = entry.name.substring(entry.name.lastIndexOf('/') + 1);
				if(library == null && !entry.directory()
						&& (wanted.isEmpty() ? name.endsWith(".so") : name.equals(wanted)))
					library = entry;
			}
			if(library == null)
				throw new IOException("The package holds no driver library "
					+ (wanted.isEmpty() ? "(.so)." : wanted + "."));
			// The library is written under its bare file name, without the zip's folders.
			String name = library.name.substring(library.name.lastIndexOf('/') + 1);
			// trim drops the joining space when a field is missing; with both missing, the
			// library's file name becomes the title.
			String title = (meta.optString("name") + " " + meta.optString("driverVersion")).trim();
			if(title.isEmpty()) title = name;

			File folder = folder(context);
			File staging = Install.staging(folder);
			try {
				CRC32 crc = new CRC32();
				try(InputStream in = zip.open(library);
						OutputStream out = new FileOutputStream(new File(staging, name))) {
					copy(in, out, crc);
				}
				// The check runs after the whole copy and before the record is written, so a
				// mismatch leaves nothing committed.
				if(crc.getValue() != library.crc) throw new Failure(Failure.CORRUPT, library.name);
				Properties record = new Properties();
				record.setProperty("library", name);
				record.setProperty("title", title);
				// identity joins this hex value to the library name: a library "x.so" with crc 1f
				// gives "x.so:1f".
				record.setProperty("crc", Long.toHexString(library.crc));
				try(OutputStream out = new FileOutputStream(new File(staging, RECORD))) {
					record.store(out, null);
				}
				Install.commit(staging, folder);
			} catch(IOException | RuntimeException failure) {
				Install.delete(staging);
				throw failure;
			}
			return title;
		}
	}

	/** The installed library, or null. */
	static File chosen(Context context) {
		String name = record(context).getProperty("library");
		File library = name != null ? new File(folder(context), name) : null;
		// A record naming a library that is no longer a file counts as no driver.
		return library != null && library.isFile() ? library : null;
	}

	static String title(Context context) {
		return record(context).getProperty("title", "");
	}

	/** Changes whenever the installed driver does; "" with none. */
	static String identity(Context context) {
		File library = chosen(context);
		return library != null ? library.getName() + ":" + record(context).getProperty("crc", "") : "";
	}

	static void reset(Context context) {
		Install.delete(folder(context));
	}

	private static File folder(Context context) {
		return new File(context.getFilesDir(), FOLDER);
	}

	private static Properties record(Context context) {
		Properties record = new Properties();
		// A missing or unreadable record leaves the Properties empty, so callers get null or their
		// defaults.
		try(InputStream in = new FileInputStream(new File(folder(context), RECORD))) {
			record.load(in);
		} catch(IOException none) {
			// No driver is installed.
		}
		return record;
	}

	private static void copy(InputStream in, OutputStream out, CRC32 crc) throws IOException {
		byte[] buffer = new byte[1 << 16];
		int count;
		// The loop ends on a read of 0 or -1. A null crc skips the checksum, as for meta.json.
		while((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
			if(crc != null) crc.update(buffer, 0, count);
		}
	}
}
