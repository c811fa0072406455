package com.cyvotor.igo.javaclient.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte buffer backed by a circular byte array. Multithread-safe.
 */
public class CircularByteBuffer {
	/**
	 * The ring always keeps one slot free, so a buffer of capacity N holds at most N-1 bytes. The
	 * default holds 1023.
	 */
	private static final int DEFAULT_BUFFER_CAPACITY = 1024;

	/**
	 * The underlying data buffer.
	 */
	private byte[] mBuffer;

	/**
	 * The read position.
	 */
	protected volatile int mReadPos = 0;

	/**
	 * The write position.
	 */
	protected volatile int mWritePos = 0;

	/**
	 * True if this buffer is growable, false otherwise.
	 */
	protected volatile boolean mInfinite = false;

	/**
	 * The {@link InputStream} view of this buffer.
	 */
	protected final CircularByteBufferInputStream mInStream = new CircularByteBufferInputStream();

	/**
	 * The {@link OutputStream} view of this buffer.
	 */
	protected final CircularByteBufferOutputStream mOutStream = new CircularByteBufferOutputStream();

	/**
	 * Buffer constructor.
	 * 
	 * @param capacity
	 *            The initial capacity, in bytes.
	 * @param infinite
	 *            True if the buffer should grow if data is written faster than it is read, false otherwise.
	 */
	public CircularByteBuffer(final int capacity, final boolean infinite) {
		super();
		// A non-growable buffer needs a capacity of at least 2 before any byte fits.
		this.mBuffer = new byte[capacity];
		this.mInfinite = infinite;
	}

	/**
	 * Constructor. Creates a new non-growable CircularByteBuffer with default capacity.
	 */
	public CircularByteBuffer() {
		this(DEFAULT_BUFFER_CAPACITY);
	}

	/**
	 * Constructor. Creates a new growable CircularByteBuffer with default capacity.
	 * 
	 * @param infinite
	 *            True if the buffer should grow if data is written faster than it is read, false otherwise.
	 */
	public CircularByteBuffer(final boolean infinite) {
		this(DEFAULT_BUFFER_CAPACITY, infinite);
	}

	/**
	 * Constructor. Creates a new non-growable CircularByteBuffer.
	 * 
	 * @param capacity
	 *            The initial capacity, in bytes.
	 */
	public CircularByteBuffer(final int capacity) {
		this(capacity, false);
	}

	/**
	 * Closes this buffer. Both input and output streams are closed immediately.
	 */
	public void close() {
		// Both flags are set under the lock, and every blocked reader and writer is woken so it
		// can see the closure.
		synchronized (this) {
			this.mInStream.isClosed = true;
			this.mOutStream.isClosed = true;
			notifyAll();
		}
	}

	/**
	 * Grows the buffer.
	 */
	private void growBuffer(){
		synchronized(this){
			// Growth doubles the array, for example from 1024 to 2048. It is only reached when the
			// buffer is full.
			byte[] newBuff = new byte[this.mBuffer.length * 2];

			// A full buffer with read <= write must have read 0 and write length-1. For example,
			// with length 8, read 0 and write 7, all 8 slots are copied and write stays 7.
			if(this.mReadPos <= this.mWritePos){
				System.arraycopy(this.mBuffer, this.mReadPos, newBuff, 0, this.mBuffer.length - this.mReadPos);

				this.mWritePos = this.mWritePos - this.mReadPos;
				this.mReadPos = 0;
			}else{
				// Copy everything from the beginning of the original buffer up to the write position.
				System.arraycopy(this.mBuffer, 0, newBuff, 0, this.mWritePos);
				// Copy everything from the read position to the end of the buffer, placing it
				// at the end of the new buffer.
				final int newReadPos = newBuff.length - (this.mBuffer.length - this.mReadPos);
				// A full wrapped buffer has read = write+1. With length 8, write 3 and read 4,
				// bytes 4..7 move to 12..15 in the new array and read becomes 12. That leaves
				// 12-3-1 = 8 bytes free.
				System.arraycopy(this.mBuffer, this.mReadPos, newBuff, newReadPos, this.mBuffer.length - this.mReadPos);
				this.mReadPos = newReadPos;
			}
			this.mBuffer = newBuff;
			// Wakes writers, because free space has just grown.
			notifyAll();
		}
	}

	/**
	 * Get the underlying buffer size
	 * 
	 * @return The size, in bytes, of the underlying buffer.
	 */
	public int getBufferSize(){
	    synchronized(this){
	        return mBuffer.length;
	    }
	}
	
	/**
	 * True if the output of this buffer is closed, false otherwise.
	 */
	public boolean isOutputClosed() {
		return this.mOutStream.isClosed;
	}

	/**
	 * True if the input of this buffer is closed, false otherwise.
	 */
	public boolean isInputClosed() {
		return this.mInStream.isClosed;
	}

	/**
	 * The input stream side of this buffer.
	 */
	public InputStream getInputStream(){
		return this.mInStream;
	}

	/**
	 * The output stream side of this buffer
	 * 
	 * @see OutputStream
	 */
	public OutputStream getOutputStream(){
		return this.mOutStream;
	}

	// INNER CLASSES

	/**
	 * The output stream view of this buffer.
	 */
	protected class CircularByteBufferOutputStream extends OutputStream {

		CircularByteBufferOutputStream() { }

		protected boolean isClosed = false;

		/**
		 * @see java.io.OutputStream#close()
		 */
		@Override
		public void close() throws IOException {
			// Flush runs first. If the input side is already closed, flush throws and this stream
			// stays open.
			synchronized(CircularByteBuffer.this) {
				if (!this.isClosed) {
					flush();
					this.isClosed = true;
					CircularByteBuffer.this.notifyAll();
				}
			}
		}

		@Override
		public void flush() throws IOException {
			synchronized(CircularByteBuffer.this) {
				if (this.isClosed) {
					throw new IOException("OutputStream is closed.");
				}
				if (CircularByteBuffer.this.mInStream.isClosed) {
					throw new IOException("InputStream is closed.");
				}
			}
		}

		/**
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public void write(final int b) throws IOException {
			// Synchronized on CircularByteBuffer.this purely for safe access.
			synchronized(CircularByteBuffer.this){
				if (this.isClosed) {
					throw new IOException("OutputStream is closed.");
				}
				if (CircularByteBuffer.this.mInStream.isClosed) {
					throw new IOException("InputStream is closed.");
				}

				// Block until we have a byte that we can write.
				ensureSpaceToWrite();

				// Only the low 8 bits of b are stored.
				CircularByteBuffer.this.mBuffer[CircularByteBuffer.this.mWritePos] = (byte)(b & 0xff);
				advanceWritePos(1);
			}
		}

		/**
		 * @see java.io.OutputStream#write(byte[])
		 */
		@Override
		public void write(final byte[] buf) throws IOException{
			write(buf, 0, buf.length);
		}

		/**
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			// Synchronized on CircularByteBuffer.this only for safe access.
			synchronized(CircularByteBuffer.this){
				if (this.isClosed) {
					throw new IOException("OutputStream is closed.");
				}
				if (CircularByteBuffer.this.mInStream.isClosed) {
					throw new IOException("InputStream is closed.");
				}

				int remaining = len;
				// Each pass copies at most up to the array end, so a write that wraps takes two
				// passes.
				while(remaining > 0){
					// Make sure there's space - block if there isn't. 
					int avail = availableToWrite();
					// avail is not re-read after waiting. That pass copies 0 bytes, and the next
					// iteration sees the new space.
					if(avail == 0){
						ensureSpaceToWrite();
					}

					// write as much data as possible
					if(avail >= remaining){
						avail = remaining;
					}

					// Don't go more than the end of the buffer.
					if(avail >= (CircularByteBuffer.this.mBuffer.length - CircularByteBuffer.this.mWritePos)){
						avail = (CircularByteBuffer.this.mBuffer.length - CircularByteBuffer.this.mWritePos);
					}

					// off + len - remaining is the offset of the first byte not yet copied.
					System.arraycopy(buf, (off + len - remaining), CircularByteBuffer.this.mBuffer, CircularByteBuffer.this.mWritePos, avail);
					remaining -= avail;

					// Notify the reader that we wrote some data.
					advanceWritePos(avail);
				}
			}
		}

		/**
		 * Advances the writing position by the provided amount and notifies all
		 * readers and writers.
		 * 
		 * @param dist
		 *            The distance to advance the write position.
		 */
		private void advanceWritePos(final long dist) {
			synchronized(CircularByteBuffer.this){
				// Writes never cross the array end, so reaching exactly the length wraps to 0.
				CircularByteBuffer.this.mWritePos += dist;
				// Wrap around the buffer if need be.
				if(CircularByteBuffer.this.mWritePos >= CircularByteBuffer.this.mBuffer.length){
					CircularByteBuffer.this.mWritePos = 0;
				}

				CircularByteBuffer.this.notifyAll();
			}
		}

		/**
		 * Returns the number of bytes that are available for writing. Note that
		 * the number of bytes that are available to be written can change as
		 * soon as this call returns (due to another thread reading data).
		 * However, the number available can only grow; space cannot be
		 * "un-written" while we are writing or blocked on a write call.
		 * 
		 * @return The number of available bytes.
		 */
		private int availableToWrite() throws IOException {
			/*
			 * We assume that one byte is always unused in the array so there is
			 * an unambiguous state between full and empty (for example, if we
			 * filled the array, we would have readPos == writePos and we
			 * couldn't tell if it was full or empty).
			 */
			if(CircularByteBuffer.this.mWritePos >= CircularByteBuffer.this.mReadPos){
				// With length 8, read 2 and write 5, there are 2+8-1-5 = 4 free bytes. With read 5
				// and write 2, there are 5-2-1 = 2.
				return CircularByteBuffer.this.mReadPos + CircularByteBuffer.this.mBuffer.length - 1
						- CircularByteBuffer.this.mWritePos;
			}
			return CircularByteBuffer.this.mReadPos - CircularByteBuffer.this.mWritePos - 1;
		}

		/**
		 * Blocks until we have space to write. If we have no space currently, it
		 * waits for readers to read some data.
		 * 
		 * @throws IOException
		 *             if an error occurs.
		 */
		private void ensureSpaceToWrite() throws IOException{
			synchronized(CircularByteBuffer.this){
				// A growable buffer grows instead of waiting. A fixed one waits until a read frees
				// space, or until either stream is closed.
				while(availableToWrite() == 0){
					if(CircularByteBuffer.this.mInfinite){
						growBuffer();
					}else{
						try{
							// wait releases the lock. It is ended by a read, a growth or a close,
							// and an interrupt becomes an IOException.
							CircularByteBuffer.this.wait();
							if (this.isClosed) {
								throw new IOException("OutputStream is closed.");
							}
							if (CircularByteBuffer.this.mInStream.isClosed) {
								throw new IOException("InputStream is closed.");
							}
						}catch(final InterruptedException e){
							throw new IOException("Blocked write was interrupted");
						}
					}
				}
			}
		}

	}

	/**
	 * The input stream view of this buffer.
	 */
	protected class CircularByteBufferInputStream extends InputStream {

		CircularByteBufferInputStream() { }

		protected boolean isClosed = false;

		/**
		 * @see java.io.InputStream#close()
		 */
		@Override
		public void close() throws IOException {
			synchronized(CircularByteBuffer.this){
				// Closing the input wakes blocked writers. Later writes and flushes then throw.
				this.isClosed = true;
				CircularByteBuffer.this.notifyAll();
			}
		}

		/**
		 * Returns the number of bytes that are available for reading. Note that
		 * the number of bytes available to be read can change as soon as this
		 * call returns (due to another thread writing data). However, the
		 * number available can only grow; data cannot be "un-written" while we
		 * are writing or blocked on a write call.
		 * 
		 * @return The number of available bytes.
		 */
		@Override
		public int available() throws IOException {
			synchronized(CircularByteBuffer.this){
				// With length 8, read 5 and write 2, the wrapped case gives 2+8-5 = 5 readable
				// bytes.
				if(CircularByteBuffer.this.mReadPos <= CircularByteBuffer.this.mWritePos){
					return CircularByteBuffer.this.mWritePos - CircularByteBuffer.this.mReadPos;
				}
				return CircularByteBuffer.this.mWritePos + CircularByteBuffer.this.mBuffer.length - CircularByteBuffer.this.mReadPos;
			}
		}

		/**
		 * Blocks until we have some data to read. If we have no data
		 * currently, it waits for writers to write some data. It returns
		 * immediately if we already have data.
		 * 
		 * @throws IOException
		 *             if an error occurs.
		 */
		private void ensureDataToRead() throws IOException{
			synchronized(CircularByteBuffer.this){
				// When no data is present, this waits only once. Callers must re-check, as read()
				// does in its loop.
				if(available() > 0){
					return;
				}
				try{
					CircularByteBuffer.this.wait();
					if (this.isClosed) {
						throw new IOException("OutputStream is closed.");
					}
				}catch(final InterruptedException e){
					throw new IOException("Blocked read was interrupted");
				}
			}
		}

		/**
		 * Advances the read position and notifies writers.
		 * 
		 * @param dist
		 *            The distance to advance the read position.
		 */
		private void advanceReadPos(final long dist){
			synchronized(CircularByteBuffer.this){
				CircularByteBuffer.this.mReadPos += dist;
				// Wrap around the buffer if need be.
				if(CircularByteBuffer.this.mReadPos >= CircularByteBuffer.this.mBuffer.length){
					CircularByteBuffer.this.mReadPos = 0;
				}

				CircularByteBuffer.this.notifyAll();
			}
		}

		/**
		 * @see java.io.InputStream#read()
		 */
		@Override
		public int read() throws IOException {
			if (this.isClosed) {
				throw new IOException("InputStream is closed.");
			}

			// Synchronized on CircularByteBuffer.this purely for safe
			// access.
			synchronized(CircularByteBuffer.this){
				// No data: end of stream if the writer is closed, otherwise wait for data.
				while(available() <= 0){
					if (CircularByteBuffer.this.mOutStream.isClosed) {
						return -1;
					}
					ensureDataToRead();
				}

				// Masking maps the byte to 0..255, so -1 stays reserved for end of stream.
				final int ret = CircularByteBuffer.this.mBuffer[CircularByteBuffer.this.mReadPos] & 0xff;
				advanceReadPos(1);
				return ret;
			}
		}

		/**
		 * @see java.io.InputStream#read(byte[])
		 */
		@Override
		public int read(final byte[] buf) throws IOException{
			return read(buf, 0, buf.length);
		}

		/**
		 * Reads up to the number of requested bytes from this buffer into the
		 * byte array. If no bytes are available, it returns the number read so
		 * far without blocking. If the writer is closed and nothing was read,
		 * -1 is returned. It never reads across the end of a circular array in
		 * a single copy.
		 * 
		 * @param buf
		 *            The destination byte array.
		 * @param o
		 *            The offset in buf to write at.
		 * @param len
		 *            The number of bytes to read.
		 * @return The number of bytes read.
		 * @throws IOException
		 *             if an error occurs.
		 */
		@Override
		public int read(final byte[] buf, final int o, final int len) throws IOException {
			if (this.isClosed) {
				throw new IOException("InputStream is closed.");
			}

			// Synchronized on CircularByteBuffer.this purely for safe
			// access.
			synchronized(CircularByteBuffer.this){
				int remaining = len;
				int ret = 0;

				// Never blocks. It returns 0 when empty and the writer is open, and -1 only when
				// the writer is closed and nothing was read. len 0 returns 0.
				while(remaining > 0){
					int avail = available();
					if(avail == 0){
						if (CircularByteBuffer.this.mOutStream.isClosed) {
							// return what we have - or -1 if we were asked for
							// some data,
							// and didn't get any.
							return (ret == 0) ? -1 : ret;
						}
						return ret;
					}
					// avail is above 0 here, so this returns at once.
					ensureDataToRead();

					// Restrict the amount we read to the amount actually
					// requested.
					if(avail >= remaining){
						avail = remaining;
					}

					// Restrict the amount we read to the amount unwrapped we
					// have.
					if(avail >= (CircularByteBuffer.this.mBuffer.length - CircularByteBuffer.this.mReadPos)){
						avail = (CircularByteBuffer.this.mBuffer.length - CircularByteBuffer.this.mReadPos);
					}

					// o + len - remaining is where the next byte lands in buf.
					System.arraycopy(CircularByteBuffer.this.mBuffer, CircularByteBuffer.this.mReadPos, buf, o + len - remaining, avail);
					remaining -= avail;
					ret += avail;

					advanceReadPos(avail);
				}

				return ret;
			}
		}

		/**
		 * Returns false.
		 * 
		 * @see java.io.InputStream#markSupported()
		 */
		@Override
		public boolean markSupported() {
			return false;
		}

		/**
		 * Skips a given number of bytes forward. It will only skip forward as
		 * far as the end of the currently buffered data.
		 * 
		 * @see java.io.InputStream#skip(long)
		 */
		@Override
		public long skip(final long n) throws IOException {
			if (this.isClosed) {
				throw new IOException("InputStream is closed.");
			}
			// Synchronized on CircularByteBuffer.this purely for safe
			// access.
			synchronized(CircularByteBuffer.this){
				long remaining = n;
				// Never blocks, and stops when the buffered data runs out. An n of zero or less
				// skips nothing.
				while(remaining > 0){
					long avail = available();
					if(avail == 0){
						break;
					}
					// Restrict it to the amount left to skip.
					if(avail >= remaining){
						avail = remaining;
					}

					// Restrict it to the "longest contiguous chunk we have" -
					// we can advance across the array as much,
					// but only as much as possible at once.
					if(avail >= (CircularByteBuffer.this.mBuffer.length - CircularByteBuffer.this.mReadPos)){
						avail = (CircularByteBuffer.this.mBuffer.length - CircularByteBuffer.this.mReadPos);
					}

					remaining -= avail;
					advanceReadPos(avail);
				}

				// At the end of the stream nothing was skipped
				if(CircularByteBuffer.this.mOutStream.isClosed && remaining == n){
					return 0;
				}

				// n - remaining is the number of bytes skipped.
				return n - remaining;
			}

		}

	}

}
