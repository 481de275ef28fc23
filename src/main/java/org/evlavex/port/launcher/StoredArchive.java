package org.evlavex.port.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A zip used in place: stored entries are read from the archive itself, the others from the
 * sidecar folder they are extracted to (the part's folder, PORT_PART_&lt;PART&gt;).
 * <p>The index (PORT_MOUNT_&lt;PART&gt;) is UTF-8 text, one record a line, fields split by tabs:
 * <pre>
 * zmi	1
 * length	&lt;archive length in bytes&gt;
 * fingerprint	&lt;fingerprint(zip)&gt;
 * &lt;offset&gt;	&lt;size&gt;	&lt;crc&gt;	&lt;path&gt;
 * ...
 * </pre>
 * with one item line per file: offset is where a stored file's bytes start in the archive, -1 for
 * a file in the sidecar; size in bytes; crc the CRC-32 as 8 lower-case hex digits; path below the
 * part's root with '/' separators, the rest of the line.
 * <p>The fingerprint is the SHA-256, in lower-case hex, of one line per archive entry in directory
 * order: "name\tmethod\tcrc\tpacked size\tsize\theader offset\n", numbers in decimal, UTF-8.
 */
final class StoredArchive {

	private StoredArchive() {
	}

	/** One file of the part. */
	static final class Item {
		final Zip.Entry entry;
		final String path;
		/** Where a stored file's bytes start in the archive, -1 for the others. */
		final long offset;

		Item(Zip.Entry entry, String path, long offset) {
			this.entry = entry;
			this.path = path;
			this.offset = offset;
		}

		/** Kept uncompressed, so read from the archive itself. */
		boolean stored() {
			return entry.method == Zip.STORED;
		}
	}

	/** The files a mount serves. */
	static final class Plan {
		final List<Item> items = new ArrayList<>();
	}

	/** The archive's files under root (lower case, ending in '/', or "") that needed wants. */
	static Plan plan(Zip zip, String root, List<Glob> needed) throws IOException {
		Plan plan = new Plan();
		for(Zip.Entry entry : zip.entries) {
			if(entry.directory()) continue;
			String relative = Install.relative(entry.name);
			if(relative == null) throw new Failure(Failure.UNSAFE, entry.name);
			if(!relative.toLowerCase(Locale.ROOT).startsWith(root)) continue;
			String path = Install.strip(relative, root.split("/", -1).length - 1);
			if(path.isEmpty() || !Install.wanted(path, needed)) continue;
			plan.items.add(new Item(entry, path,
				entry.method == Zip.STORED ? zip.dataOffset(entry) : -1));
		}
		return plan;
	}

	/** Identifies the archive's contents; see the class comment. */
	static String fingerprint(Zip zip) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch(NoSuchAlgorithmException missing) {
			throw new IllegalStateException(missing);
		}
		for(Zip.Entry entry : zip.entries)
			digest.update((entry.name + '\t' + entry.method + '\t' + entry.crc + '\t' + entry.packedSize
				+ '\t' + entry.size + '\t' + entry.header + '\n').getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for(byte value : digest.digest()) hex.append(String.format("%02x", value));
		return hex.toString();
	}

	/** Writes the index whole through a temporary file, or leaves the old one as it was. */
	static void writeIndex(Plan plan, long archiveLength, String fingerprint, File index)
			throws IOException {
		File partial = new File(index.getPath() + ".part");
		try {
			try(FileOutputStream file = new FileOutputStream(partial);
					Writer out = new OutputStreamWriter(file, StandardCharsets.UTF_8)) {
				out.write("zmi\t1\nlength\t" + archiveLength + "\nfingerprint\t" + fingerprint + "\n");
				for(Item item : plan.items)
					out.write(item.offset + "\t" + item.entry.size + "\t"
						+ String.format("%08x", item.entry.crc) + "\t" + item.path + "\n");
				out.flush();
				file.getFD().sync();
			}
			// A rename replaces the old index in one step.
			if(!partial.renameTo(index)) throw new Failure(Failure.READ_ONLY, index.getPath());
		} catch(IOException | RuntimeException failure) {
			partial.delete();
			throw failure;
		}
	}
}
