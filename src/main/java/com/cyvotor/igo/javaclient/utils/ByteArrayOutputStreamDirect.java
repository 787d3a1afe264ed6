package com.cyvotor.igo.javaclient.utils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A ByteArrayOutputStream that hands out its live array without copying it.
 */
public class ByteArrayOutputStreamDirect extends ByteArrayOutputStream {

	/**
	 * The first size bytes of buffer are the data.
	 */
	public static class ByteArrayRegion {
		public final byte[] buffer;
		public final int size;

		public ByteArrayRegion(byte[] buffer, int size) {
			this.buffer = buffer;
			this.size = size;
		}
	}

	public ByteArrayOutputStreamDirect() {
		super();
	}

	public ByteArrayOutputStreamDirect(int size) {
		super(size);
	}

	/**
	 * The region shares the stream's array, so writes into it change the stream's data. The array
	 * is first cut to the written size, so a caller that passes on only the array passes exactly
	 * the data.
	 */
	public synchronized ByteArrayRegion getBuffer() {
		if (buf.length != count) {
			buf = Arrays.copyOf(buf, count);
		}
		return new ByteArrayRegion(buf, count);
	}
}
