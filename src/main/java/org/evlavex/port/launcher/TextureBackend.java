package org.evlavex.port.launcher;

import java.io.File;
import java.io.IOException;

/**
 * A port's texture converter. port.json names the implementing class, which the launcher creates
 * with its no-argument constructor. Formats: 1 ETC2, 2 ASTC.
 */
public interface TextureBackend {

	/** What a scan of the game folder found. */
	final class Scan {
		/** Why the scan failed, or null. */
		public String failure;
		/** The format the textures are converted to: 0 none, 1 ETC2, 2 ASTC. */
		public int converted;
		/** Bytes of the converted textures. */
		public long convertedBytes;
		/** Whether the originals of the converted textures are gone. */
		public boolean originalsRemoved;
		/** Bytes that removing the originals would free. */
		public long removable;
		/** Textures that can be converted, and their bytes. */
		public int textures;
		public long bytes;

		public Scan() {
		}
	}

	Scan scan(File folder) throws IOException;

	/** Converts the folder's textures with that many threads; 0 on success, else see message(). */
	int convert(File folder, int format, int threads) throws IOException;

	/** Puts the original textures back in use; 0 on success. */
	int undo(File folder) throws IOException;

	/** Deletes the originals of converted textures; 0 on success. */
	int removeOriginals(File folder) throws IOException;

	/** Items done, items total, bytes done, bytes total of the running call. */
	long[] progress();

	/** Asks the running call to stop early. */
	void cancel();

	/** Why the last call failed. */
	String message();
}
