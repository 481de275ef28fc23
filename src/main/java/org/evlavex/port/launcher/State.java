package org.evlavex.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * The launcher's small persistent records: one Properties file per name in a
 * folder of the app's internal storage, shared by all of the app's processes.
 */
public final class State {
	/** Serialises updates within this process; the lock file serialises the processes. */
	private static final Object LOCK = new Object();
	
	private State() {
	}
	
	/** The folder of the records, made when missing; mount indexes and the probe report live here too. */
	static File folder(Context context) {
		File folder = new File(context.getFilesDir(), "launcher");
		folder.mkdirs();
		return folder;
	}
	
	/** The name of the record of a distribution's last launch. */
	static String launch(String id) {
		return "launch-" + id;
	}
	
	/** The record, empty when there is none or it cannot be read. */
	static Properties read(Context context, String name) {
		try {
			return load(folder(context), name);
		} catch(IOException e) {
			Work.warn("state " + name + ": " + e, e);
			return new Properties();
		}
	}
	
	/** One value of a record, or the default (which may be null). */
	public static String get(Context context, String name, String key, String fallback) {
		return read(context, name).getProperty(key, fallback);
	}
	
	/** Stores one value; null removes the key. */
	public static void put(Context context, String name, String key, String value) {
		update(context, name, p -> {
			if(value == null) p.remove(key);
			else p.setProperty(key, value);
		});
	}
	
	static boolean update(Context context, String name, Consumer<Properties> change) {
		return update(folder(context), name, change);
	}
	
	/**
	 * Reads a record, lets the change edit it and writes it back whole, locked
	 * against other threads and processes so that no change is lost.
	 * @return Whether the record was written; a failure is logged.
	 */
	static boolean update(File folder, String name, Consumer<Properties> change) {
		synchronized(LOCK) {
			// Closing the file releases the lock.
			try(RandomAccessFile lock = new RandomAccessFile(new File(folder, "state.lock"), "rw")) {
				lock.getChannel().lock();
				Properties p = load(folder, name);
				change.accept(p);
				// Written beside the record and renamed over it, so readers see the old or the new
				// record whole.
				File file = new File(folder, name + ".properties");
				File temporary = new File(folder, name + ".tmp");
				try(FileOutputStream out = new FileOutputStream(temporary)) {
					p.store(out, null);
					out.getFD().sync();
				}
				if(!temporary.renameTo(file)) throw new IOException("cannot replace " + file);
				return true;
			} catch(IOException e) {
				Work.warn("state " + name + ": " + e, e);
				return false;
			}
		}
	}
	
	/** A number from a record, the default when it is missing or not a number. */
	static long getLong(Properties p, String key, long fallback) {
		try {
			return Long.parseLong(p.getProperty(key));
		} catch(NumberFormatException e) {
			return fallback;
		}
	}
	
	private static Properties load(File folder, String name) throws IOException {
		Properties p = new Properties();
		File file = new File(folder, name + ".properties");
		if(file.isFile()) {
			try(FileInputStream in = new FileInputStream(file)) {
				p.load(in);
			}
		}
		return p;
	}
}
