package com.cyvotor.igo.javaclient.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte buffer, circular in implementation, thread-safe to allow an input stream and
 * output stream thread to read and write to/from the buffer without having to synchronise this content.
 * Optionally, the buffer can be set to grow (infinite) when the buffer is full, or
 * full writes block until there is space available in the buffer.
 *
 */
public class CircularByteBuffer {
    /**
     * Default buffer size
     */
    private static final int DEFAULT_BUFFER_CAPACITY = 1024;

    /**
     * Inner class defining the input stream from the buffer
     */
    protected final CircularByteBufferInputStream mInStream = new CircularByteBufferInputStream();

    /**
     * Inner class defining the output stream to the buffer
     */
    protected final CircularByteBufferOutputStream mOutStream = new CircularByteBufferOutputStream();

    /**
     * A buffer with 'infinite' space for data is being used.
     */
    protected volatile boolean mInfinite = false;

    /**
     * The underlying data buffer
     */
    private byte[] mBuffer;

    /**
     * The read position for the buffer. The next byte read will come from this location.
     */
    protected volatile int mReadPos = 0;

    /**
     * The write position for the buffer. The next byte written will go into this location.
     */
    protected volatile int mWritePos = 0;

    /**
     * Constructs a circular byte buffer that blocks on write if there is no free space
     * available to write to.
     *
     * @param size the size of the buffer
     */
    public CircularByteBuffer(int size) {
        this(size, false);
    }

    /**
     * Constructs a circular byte buffer of {@link #DEFAULT_BUFFER_CAPACITY}.
     *
     * @param infinite If true, the buffer will grow to encompass all data written to it
     *                 and write operations will never block.  If false,
     *                 writes will block when the buffer is full.
     */
    public CircularByteBuffer(boolean infinite) {
        this(DEFAULT_BUFFER_CAPACITY, infinite);
    }

    /**
     * Constructs a circular byte buffer of {@link #DEFAULT_BUFFER_CAPACITY}, blocking
     * on write if the buffer is full.
     */
    public CircularByteBuffer() {
        this(DEFAULT_BUFFER_CAPACITY);
    }

    /**
     * Constructs a circular byte buffer with the given buffer size. If infinite is true,
     * the buffer will grow and data will not get lost if more is written to the buffer
     * than there is space available for. If it is false, any writes to the buffer will
     * block if there is not enough free space available.
     *
     * @param size
     * @param infinite
     */
    public CircularByteBuffer(int size, boolean infinite) {
        mBuffer = new byte[size];
        mInfinite = infinite;
    }

    /**
     * Clears out the buffer. The read position is moved back to the start of the buffer,
     * the write position is moved back to the start of the buffer, and the input stream
     * is opened, as well as the output stream (if they were previously closed). Data written
     * to the buffer before it is cleared may not be read after it is cleared, if the write
     * position is reset before the data is read.
     */
    public void clear() {
        // Both positions and both closed flags change under the same lock the streams use, so no
        // reader or writer sees a half-reset state.
        synchronized (this) {
            mInStream.isClosed = false;
            mReadPos = 0;

            mOutStream.isClosed = false;
            mWritePos = 0;
        }
    }

    /**
     * Doubles the size of the underlying buffer, keeping the unread data in order.
     */
    private void growBuffer() {
        synchronized (this) {
            // Doubling only runs when availableToWrite() is 0, so the old buffer holds length - 1
            // unread bytes, e.g. 1024 grows to 2048 with 1023 bytes kept.
            byte newBuffer[] = new byte[mBuffer.length * 2];
            // With the buffer full, this branch means mReadPos is 0 and mWritePos is length - 1,
            // so the copy also takes the single free slot, which is harmless.
            if (mReadPos <= mWritePos) {
                // Data doesn't wrap, move it to the start of the new buffer
                System.arraycopy(mBuffer, mReadPos, newBuffer, 0, (mBuffer.length - mReadPos));
                // Both positions shift by the same amount, so available() is unchanged by the
                // move.
                mWritePos -= mReadPos;
                mReadPos = 0;
            } else {
                // Data wraps around the end of the buffer, it'll need to be reordered
                System.arraycopy(mBuffer, 0, newBuffer, 0, mWritePos);
                int bottomHalfLength = mBuffer.length - mReadPos;
                // The tail [mReadPos, length) moves to the end of the new array so it still runs
                // up to the wrap point. With length 8, mReadPos 6 and mWritePos 5, the tail goes
                // to 14..15, mReadPos becomes 14 and available() is (16 - 14) + 5 = 7.
                int newReadPos = newBuffer.length - bottomHalfLength;
                System.arraycopy(mBuffer, mReadPos, newBuffer, newReadPos, (mBuffer.length - mReadPos));
                mReadPos = newReadPos;
            }
            mBuffer = newBuffer;
            // Wakes any thread waiting on the buffer monitor so it rechecks space and data against
            // the new array.
            notifyAll();
        }
    }

    /**
     * Gets the current buffer size.
     *
     * @return the buffer size
     */
    public int getBufferSize() {
        synchronized (this) {
            return mBuffer.length;
        }
    }

    /**
     * Indicates if the output stream has been closed.
     *
     * @return if the output stream has been closed
     */
    public boolean isOutputClosed() {
        return mOutStream.isClosed;
    }

    /**
     * Indicates if the input stream has been closed.
     *
     * @return if the input stream has been closed
     */
    public boolean isInputClosed() {
        return mInStream.isClosed;
    }

    /**
     * Gets the InputStream to read bytes out of this buffer.
     *
     * @return An input stream attached to this buffer
     */
    public InputStream getInputStream() {
        return mInStream;
    }

    /**
     * Gets the OutputStream to write bytes to this buffer.
     *
     * @return An OutputStream that will write data to this buffer
     */
    public OutputStream getOutputStream() {
        return mOutStream;
    }

    /**
     * Thread-safe InputStream that will read data out of the buffer.
     */
    protected class CircularByteBufferInputStream extends InputStream {
        /**
         * Indicates if this buffer has been closed.
         */
        protected boolean isClosed = false;

        /**
         * In practice, this method closes the CircularByteBuffer so that no further input
         * can be written to the buffer.
         *
         * @throws IOException never, for this implementation of read
         */
        @Override
        public void close() throws IOException {
            // Only sets the flag. Later reads throw, and writes and flushes fail because they
            // check this flag.
            synchronized (CircularByteBuffer.this) {
                isClosed = true;
            }
        }

        /**
         * This InputStream does not support marks.
         *
         * @return always returns false
         */
        @Override
        public boolean markSupported() {
            return false;
        }

        /**
         * Determines the number of bytes available for reading from the buffer.
         *
         * @return the number of bytes available on this buffer
         * @throws IOException Never, for this implementation of read
         */
        @Override
        public int available() throws IOException {
            synchronized (CircularByteBuffer.this) {
                // Equal positions always mean empty, because a write never fills the last free
                // slot.
                if (mReadPos <= mWritePos) {
                    return (mWritePos - mReadPos);
                } else {
                    // With length 8, mReadPos 6 and mWritePos 2, this gives 2 + 2 = 4 bytes.
                    return ((mBuffer.length - mReadPos) + mWritePos);
                }
            }
        }

        private void ensureDataToRead() throws IOException {
            synchronized (CircularByteBuffer.this) {
                // Waits at most once, and any notifyAll wakes it (a write, a read or a grow).
                // Callers must recheck available() after this returns.
                if (available() <= 0) {
                    try {
                        CircularByteBuffer.this.wait();
                    } catch (InterruptedException e) {
                        throw new IOException("Blocked read was interrupted");
                    }
                }
            }
        }

        private void advanceReadPos(long howFar) {
            synchronized (CircularByteBuffer.this) {
                // Callers never advance past length - mReadPos, so the position reaches at most
                // exactly length and wraps to 0.
                mReadPos = (int) (mReadPos + howFar);
                if (mReadPos >= mBuffer.length) {
                    mReadPos = 0;
                }
                // Wakes a writer blocked in ensureSpaceToWrite now that space was freed.
                CircularByteBuffer.this.notifyAll();
            }
        }

        /**
         * Reads the next byte of data from the input stream. The value byte is
         * returned as an <code>int</code> in the range <code>0</code> to
         * <code>255</code>. If no byte is available because the end of the
         * stream has been reached, the value <code>-1</code> is returned. If no
         * data is available yet, this method waits once for the writer.
         *
         * @return the next byte of data, or <code>-1</code> if the end of the
         *         stream is reached.
         * @throws IOException if the InputStream has been closed.
         */
        @Override
        public int read() throws IOException {
            // Only this stream's own close makes reads fail. A closed writer instead leads to -1
            // once the data is drained.
            if (isClosed) {
                throw new IOException("InputStream is closed.");
            }
            synchronized (CircularByteBuffer.this) {
                int channel;

                if (available() > 0) {
                    channel = mBuffer[mReadPos];
                    // Masking maps the signed byte to 0..255, e.g. -1 becomes 255, so a data byte
                    // is never confused with the -1 end of stream.
                    channel = channel & 0xFF;

                    advanceReadPos(1);
                } else {
                    // End of stream is reported only after the writer closed and every written
                    // byte has been read.
                    if (mOutStream.isClosed) {
                        channel = -1;
                    } else {
                        // Waits until data has been added or the output stream has been
                        // closed; a wake-up that brought neither waits again.
                        while (available() <= 0 && !mOutStream.isClosed) {
                            ensureDataToRead();
                        }
                        if (available() > 0) {
                            channel = mBuffer[mReadPos];
                            channel = channel & 0xFF;
                            advanceReadPos(1);
                        } else {
                            channel = -1;
                        }
                    }
                }
                return channel;

            }
        }

        /**
         * Reads up to <code>b.length</code> bytes of data into <code>b</code>.
         *
         * @param b the buffer into which the data is read.
         * @return the total number of bytes read into the buffer, or
         *         <code>-1</code> if no data was read and the output stream
         *         has been closed.
         * @throws java.io.IOException if the InputStream has been closed.
         */
        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        /**
         * Reads up to <code>len</code> bytes of data from the buffer into
         * <code>b</code>, starting at <code>b[off]</code>. Only the data that is
         * already available is read, so this may return <code>0</code>.
         *
         * @param b   the buffer into which the data is read.
         * @param off the start offset in array <code>b</code> at which the data is written.
         * @param len the maximum number of bytes to read.
         * @return the total number of bytes read into the buffer, or
         *         <code>-1</code> if no data was read and the output stream
         *         has been closed.
         * @throws java.io.IOException if the InputStream has been closed.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (isClosed) {
                throw new IOException("InputStream is closed.");
            }
            synchronized (CircularByteBuffer.this) {
                int totalRead = 0;
                while (len > 0) {
                    int available = available();
                    // Returns what was read so far without blocking. -1 is returned only when
                    // nothing was read and the writer is closed.
                    if (available == 0) {
                        if (mOutStream.isClosed) {
                            if (totalRead == 0) {
                                totalRead = -1;
                            }
                        }
                        break;
                    }
                    // Data is available, so this does not wait
                    ensureDataToRead();
                    int bytesToCopy = Math.min(len, available);
                    // A single copy never crosses the end of the array, so wrapped data takes two
                    // passes. With length 8, mReadPos 6, 4 available and len 10, this copies 2
                    // bytes, then 2 more from index 0.
                    bytesToCopy = Math.min(bytesToCopy, mBuffer.length - mReadPos);
                    System.arraycopy(mBuffer, mReadPos, b, (off + totalRead), bytesToCopy);
                    advanceReadPos(bytesToCopy);
                    totalRead += bytesToCopy;
                    len -= bytesToCopy;
                }
                return totalRead;
            }
        }

        /**
         * Skips up to <code>nSkip</code> bytes of the data that is available.
         * If the output stream has been closed, <code>0</code> is returned.
         *
         * @param nSkip
         * @throws java.io.IOException only if this input stream has been closed, not if the output stream was closed
         * @return the number of bytes skipped, or <code>0</code> if the output stream has been closed
         */
        @Override
        public long skip(long nSkip) throws IOException {
            if (isClosed) {
                throw new IOException("InputStream is closed.");
            }
            long remaining = nSkip;
            synchronized (CircularByteBuffer.this) {
                while (remaining > 0) {
                    int available = available();
                    if (available == 0) {
                        break;
                    } else {
                        long bytesToSkip = Math.min(remaining, available);
                        // Constrain this part of the read to the end of the buffer
                        bytesToSkip = Math.min(bytesToSkip, mBuffer.length - mReadPos);
                        remaining -= bytesToSkip;
                        advanceReadPos(bytesToSkip);
                    }
                }
            }
            long actuallySkipped = 0;
            if (!mOutStream.isClosed) {
                actuallySkipped = nSkip - remaining;
            }
            return actuallySkipped;
        }
    }

    /**
     * OutputStream linked to this buffer.
     */
    protected class CircularByteBufferOutputStream extends OutputStream {
        /**
         * Indicates if the output stream has been closed - it is possible to have closed
         * the input buffer but not the output buffer.
         */
        protected boolean isClosed = false;

        /**
         * Closes this output stream.
         *
         * @throws IOException if the input stream has been closed.
         */
        @Override
        public void close() throws IOException {
            synchronized (CircularByteBuffer.this) {
                // A second close does nothing. flush() runs first, so if the input stream is
                // already closed this throws and isClosed stays false.
                if (!isClosed) {
                    flush();
                    isClosed = true;
                    // Wakes a reader waiting for data, which now gets the end of stream.
                    CircularByteBuffer.this.notifyAll();
                }
            }
        }

        /**
         * Nothing is buffered beyond the circular buffer, so this only checks
         * that both streams are still open.
         *
         * @throws IOException if this output stream has been closed, or the input stream is closed
         */
        @Override
        public void flush() throws IOException {
            synchronized (CircularByteBuffer.this) {
                if (isClosed) {
                    throw new IOException("OutputStream is closed.");
                }
                if (mInStream.isClosed) {
                    throw new IOException("InputStream is closed.");
                }
            }
        }

        /**
         * Writes the specified byte to this output stream. The general contract
         * for <code>write</code> is that one byte is written to the output
         * stream. The byte to be written is the eight low-order bits of the
         * argument <code>b</code>. The 24 high-order bits of <code>b</code> are
         * ignored.
         * </p><p>
         * If the circular buffer hasn't been set to grow indefinitely (the
         * default condition), this method will block until there is space
         * available in the buffer.
         * </p>
         *
         */
        @Override
        public void write(int b) throws IOException {
            synchronized (CircularByteBuffer.this) {
                // Both checks run under the lock, so a close cannot slip in between the check and
                // the write.
                if (isClosed) {
                    throw new IOException("OutputStream is closed.");
                }
                if (mInStream.isClosed) {
                    throw new IOException("InputStream is closed.");
                }
                // This blocks (or grows the buffer) only when no slot is free. One grow always
                // frees at least one slot; a wake-up that freed none waits again.
                while (availableToWrite() == 0) {
                    ensureSpaceToWrite();
                }
                mBuffer[mWritePos] = (byte) (b & 0xFF);
                advanceWritePos(1);
            }
        }

        /**
         * Writes <code>b.length</code> bytes from the specified byte array to this
         * output stream. The general  contract for <code>write(b)</code> is
         * that it should have exactly the same effect as the call
         * <code>write(b, 0, b.length)</code>. </p><p>
         * If the circular buffer hasn't been set to grow indefinitely (the
         * default condition), this method will block until there is space
         * available in the buffer.
         * </p>
         *
         * @param b the data.
         * @throws NullPointerException if <code>b</code> is <code>null</code>.
         * @throws IOException          if the buffer or output stream have been closed
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        @Override
        public void write(byte[] b) throws IOException {
            this.write(b, 0, b.length);
        }

        /**
         * Writes <code>len</code> bytes from the specified byte array starting
         * at offset <code>off</code> to this output stream. Element
         * <code>b[off]</code> is the first byte written and
         * <code>b[off+len-1]</code> is the last byte written by this operation.
         * </p><p>
         * If the circular buffer hasn't been set to grow indefinitely (the
         * default condition), this method will block until there is space
         * available in the buffer.
         *
         * @param b   the data.
         * @param off the start offset in the data.
         * @param len the number of bytes to write.
         * @throws NullPointerException      if <code>b</code> is <code>null</code>.
         * @throws IndexOutOfBoundsException if the specified <code>off</code> and <code>len</code> arguments exceed the
         *                                   bounds of the array.
         * @throws IOException               if the buffer or output stream have been closed
         * @see java.io.OutputStream#write(int)
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (CircularByteBuffer.this) {
                if (isClosed) {
                    throw new IOException("OutputStream is closed.");
                }
                if (mInStream.isClosed) {
                    throw new IOException("InputStream is closed.");
                }

                int bytesWritten = 0;
                while (bytesWritten < len) {
                    int available = availableToWrite();
                    // A bounded buffer waits only once, and the wake-up may come from an unrelated
                    // notify. If available is still 0, this pass copies nothing and the loop tries
                    // again.
                    if (available == 0) {
                        ensureSpaceToWrite();
                        // The reader or a grown buffer may have made space available
                        available = availableToWrite();
                    }
                    // How many bytes to copy during this loop:
                    // Number of bytes left to copy
                    int remaining = len - bytesWritten;
                    // No more than what is available to copy to
                    int amountToCopy = Math.min(available, remaining);
                    // Constrain this copy to the end of the buffer
                    amountToCopy = Math.min(amountToCopy, mBuffer.length - mWritePos);

                    System.arraycopy(b, (off + bytesWritten), mBuffer, mWritePos, amountToCopy);

                    bytesWritten += amountToCopy;
                    advanceWritePos(amountToCopy);
                }
            }
        }

        private void advanceWritePos(long howFar) {
            synchronized (CircularByteBuffer.this) {
                mWritePos = (int) (mWritePos + howFar);
                // Callers never advance past length - mWritePos, so the position wraps exactly at
                // length.
                if (mWritePos >= mBuffer.length) {
                    mWritePos = 0;
                }
                // Wakes a reader blocked in ensureDataToRead.
                CircularByteBuffer.this.notifyAll();
            }
        }

        /**
         * Called only with the buffer lock already held. The result ranges from 0 to length - 1.
         */
        private int availableToWrite() throws IOException {
            // One byte is always kept free, otherwise readPos == writePos
            // would be ambiguous between an empty and a full buffer.
            int availableToWrite;
            if (mWritePos >= mReadPos) {
                // With length 8 and both positions at 0, this gives 0 + 7 - 0 = 7 free slots, not
                // 8.
                availableToWrite = (mReadPos + (mBuffer.length - 1) - mWritePos);
            } else {
                availableToWrite = ((mReadPos - mWritePos) - 1);
            }
            return availableToWrite;
        }

        private void ensureSpaceToWrite() throws IOException {
            synchronized (CircularByteBuffer.this) {
                if (availableToWrite() == 0) {
                    if (mInfinite) {
                        growBuffer();
                    } else {
                        // No space left to write to, block
                        try {
                            CircularByteBuffer.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException("Blocked write was interrupted");
                        }
                    }
                }
            }
        }
    }
}
