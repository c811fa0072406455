package com.cyvotor.igo.javaclient.utils;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that hands out its own buffer and count, without a copy.
 */
public class ByteArrayOutputStreamDirect extends ByteArrayOutputStream {

	/** The backing array; only the first size bytes are written data. */
	public static class ByteArrayRegion {
		public byte[] buffer;
		public int size;
	}

	public synchronized ByteArrayRegion getBuffer() {
		ByteArrayRegion region = new ByteArrayRegion();
		region.buffer = buf;
		region.size = count;
		return region;
	}
}
