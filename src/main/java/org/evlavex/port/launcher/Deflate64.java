package org.evlavex.port.launcher;

import java.io.FilterInputStream;
import java.io.InputStream;

import org.apache.commons.compress.compressors.deflate64.Deflate64CompressorInputStream;

/** Deflate64 data, inflated by Apache Commons Compress. */
final class Deflate64 extends FilterInputStream {
	/**
	 * {@code raw} says the data has no zlib header or checksum around it, as in a zip; that is
	 * the only form Deflate64 comes in, so it changes nothing.
	 */
	Deflate64(InputStream packed, boolean raw) {
		super(new Deflate64CompressorInputStream(packed));
	}
}
