package org.evlavex.port.launcher;

import java.io.IOException;

/**
 * A classified failure. Its code is what callers act on instead of exception strings.
 */
final class Failure extends IOException {
	/** The chosen file is not a zip at all. */
	static final int NOT_ZIP = 1;
	/** Split or spanned archives are not supported. */
	static final int SPLIT = 2;
	/** A part this installation needs is not in the archive. */
	static final int NOT_FOUND = 3;
	/** A path in the archive would escape the target directory (zip-slip). */
	static final int UNSAFE = 4;
	/** A compression method the app cannot read. */
	static final int METHOD = 5;
	/** The entry is encrypted. */
	static final int ENCRYPTED = 6;
	/** The data is damaged: checksum or size mismatch. */
	static final int CORRUPT = 7;
	/** Not enough free space on the target volume. */
	static final int FULL = 8;
	/** The launcher may not write to the target directory. */
	static final int READ_ONLY = 9;
	/** Any other I/O problem. */
	static final int IO = 10;
	/** The user cancelled. */
	static final int CANCELLED = 11;
	/** A remote source failed. */
	static final int REMOTE = 12;
	/** A file was re-validated before deleting and it no longer matches: leave it, it is user data. */
	static final int CHANGED = 13;

	/**
	 * One of the constants above.
	 */
	final int code;
	/** Human-readable detail: a file name, a path, a message. */
	final String detail;
	/** Bytes that are needed, or -1 when the failure is not about space. */
	final long required;
	/** Bytes the volume actually has, or -1. */
	final long available;

	Failure(int code, String detail) {
		this(code, detail, -1, -1);
	}

	Failure(int code, String detail, long required, long available) {
		// The code is part of the message, so logs that only print the IOException still show the
		// classification.
		super("launcher failure " + code + (detail != null ? ": " + detail : ""));
		this.code = code;
		this.detail = detail;
		this.required = required;
		this.available = available;
	}

	/** Classifies an arbitrary throwable by its message. */
	static Failure of(Throwable thrown) {
		// An already classified failure is returned unchanged, keeping its code, detail and sizes.
		if (thrown instanceof Failure)
			return (Failure) thrown;
		String message = thrown.getMessage();
		// Classification is by message text only: errno names or their usual wording. A null
		// message falls through to IO, using toString() as detail.
		if (message != null && (message.contains("ENOSPC") || message.contains("No space left")))
			return new Failure(FULL, null);
		if (message != null && (message.contains("EACCES") || message.contains("EROFS") || message.contains("Permission denied")))
			return new Failure(READ_ONLY, message);
		return new Failure(IO, message != null ? message : thrown.toString());
	}
}
