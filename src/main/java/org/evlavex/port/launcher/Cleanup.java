package org.evlavex.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Partial deletion of an installation by category.
 * <p>
 * Only files matching the given categories' patterns are collected, and only files on disk that are still
 * exactly the ones seen during the scan are deleted.
 */
final class Cleanup {
	private Cleanup() {
	}

	/** One file the launcher still recognises as its own. */
	static final class Entry {
		final File file;
		final long size;
		final long modified;
		final Object key;

		Entry(File file, BasicFileAttributes attributes) {
			this.file = file;
			this.size = attributes.size();
			this.modified = attributes.lastModifiedTime().toMillis();
			// fileKey() may be null where the file system has no file identity; work() then skips
			// the identity comparison for this entry.
			this.key = attributes.fileKey();
		}
	}

	static final class Plan {
		final File root;
		final List<Entry> files;
		final long bytes;

		Plan(File root, List<Entry> files) {
			this.root = root;
			this.files = Collections.unmodifiableList(files);
			long bytes = 0;
			for (Entry e : files)
				bytes += e.size;
			this.bytes = bytes;
		}
	}

	/**
	 * Walks {@code root} and returns what the given categories are allowed to remove. Symbolic links are
	 * never followed and never counted.
	 */
	static Plan scan(File root, List<Spec.Category> categories) throws IOException {
		List<Glob> globs = new ArrayList<>();
		for (Spec.Category c : categories)
			globs.addAll(c.globs);

		List<Entry> files = new ArrayList<>();
		// With no patterns the disk is not touched and the plan is empty, with 0 bytes.
		if (!globs.isEmpty() && root.isDirectory())
			walk(root, "", globs, files);
		return new Plan(root, files);
	}

	private static void walk(File dir, String prefix, List<Glob> globs, List<Entry> out) throws IOException {
		File[] children = dir.listFiles();
		// An unreadable directory fails the whole scan rather than yielding a silently partial
		// plan.
		if (children == null)
			throw new IOException("Cannot read " + dir);
		// Case-insensitive, so the file listing lines up with how the patterns read.
		Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		for (File child : children) {
			String path = prefix + child.getName();
			BasicFileAttributes attributes = Files.readAttributes(child.toPath(), BasicFileAttributes.class,
					LinkOption.NOFOLLOW_LINKS);
			// Anything that is not a directory or a regular file is off limits: symlink, device, FIFO.
			if (attributes.isSymbolicLink() || attributes.isOther())
				continue;
			if (attributes.isDirectory()) {
				// Only descend where a pattern could still match.
				boolean possible = false;
				for (Glob glob : globs)
					if (glob.mayMatchBelow(path)) {
						possible = true;
						break;
					}
				if (possible)
					walk(child, path + "/", globs, out);
				continue;
			}
			if (!attributes.isRegularFile())
				continue;
			for (Glob glob : globs) {
				if (glob.matches(path)) {
					// Stops at the first matching glob, so a file matched by several is listed,
					// and its size counted, once.
					out.add(new Entry(child, attributes));
					break;
				}
			}
		}
	}

	/** {@link Work.Job}: re-validates every file before deleting any, then removes the emptied directories. */
	static final class Job extends Work.Job {
		final Plan plan;

		Job(Context context, Plan plan) {
			super(74, Texts.t(context, 37), plan.root);
			this.plan = plan;
			total = plan.bytes;
			itemsTotal = plan.files.size();
		}

		@Override
		void work() throws IOException {
			// The trailing separator keeps a sibling such as "/x/game2" from passing the prefix
			// test for root "/x/game".
			String rootCanonical = plan.root.getCanonicalPath() + File.separator;
			// Every entry is checked before the first delete, so a single changed file aborts the
			// job with nothing removed.
			for (Entry entry : plan.files) {
				// Freshly re-read, because the metadata from scan() may already be out of date.
				BasicFileAttributes now;
				try {
					now = Files.readAttributes(entry.file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
				} catch (IOException e) {
					throw stale(entry);
				}
				// Deviates from the snapshot in any respect: leave it, the file is user data now.
				if (!now.isRegularFile() || now.size() != entry.size
						|| now.lastModifiedTime().toMillis() != entry.modified || (entry.key != null && !entry.key.equals(now.fileKey()))
						// Still in the root it was scanned in.
						|| !entry.file.getCanonicalPath().startsWith(rootCanonical))
					throw stale(entry);
			}

			List<File> touched = new ArrayList<>();
			for (Entry entry : plan.files) {
				file = entry.file.getName();
				// A failed delete still counts as a handled item but adds no bytes, so done can
				// stay below total.
				if (entry.file.delete())
					done += entry.size;
				itemsDone++;
				File parent = entry.file.getParentFile();
				// Records every ancestor up to, but not including, the root. A file outside the
				// root ends the walk at null instead.
				while (parent != null && !parent.equals(plan.root)) {
					if (!touched.contains(parent))
						touched.add(parent);
					parent = parent.getParentFile();
				}
			}
			// Deepest first, and only directories that are now really empty. Never the root itself.
			Collections.sort(touched, (a, b) -> b.getAbsolutePath().length() - a.getAbsolutePath().length());
			for (File directory : touched) {
				String[] remaining = directory.list();
				if (remaining != null && remaining.length == 0)
					directory.delete();
			}
		}

		private static Failure stale(Entry entry) {
			return new Failure(Failure.CHANGED, entry.file.getPath());
		}
	}
}
