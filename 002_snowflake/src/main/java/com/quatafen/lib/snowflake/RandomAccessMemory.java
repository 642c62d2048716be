/*
 * Serves random-access reads of a forward-only input stream by loading it in 2 MiB blocks into a
 * ring of eleven in-memory buffers, exposed through the RandomAccessFile read, seek, skip and
 * length calls, while reads come from these buffers rather than the temp file the superclass
 * opens. All positions and cache state live in the shared DataStreamConfig conf, which the inner
 * MemoryCacheManager also reads and writes, mapping each buffer slot to the block number it holds.
 * A read past the loaded block calls seek, which reuses a cached block, skips the stream forward
 * to the block start, or reads the block in with fillBuffer. Blocks behind the stream's position
 * that are no longer cached go through previousReadData, and close hands the stream to a
 * background thread to close.
 */
package com.quatafen.lib.snowflake;

import com.quatafen.common.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class RandomAccessMemory extends RandomAccessFile {
	/**
	 * Holds every position, buffer and cache-map field; the cache manager works on this same
	 * object.
	 */
	protected DataStreamConfig conf;
	protected MemoryCacheManager mgr;
	/**
	 * Block size, a power of two, so a block starts at pos / BuffSz_ * BuffSz_.
	 */
	public final static int BuffSz_ = 1024 * 1024 * 2;
	
	public DataStreamConfig getDataStreamConfig() {
		return conf;
	}

	public MemoryCacheManager getMemoryCacheManager() {
		return mgr;
	}
	public RandomAccessMemory(InputStream s3in,File tmp, long streamSize)
			throws IOException {
		super(tmp, "rw");
		conf = new DataStreamConfig();
		try {
			// The manager's constructor writes conf.bufMap_, so it must run after conf is
			// assigned.
			mgr = new MemoryCacheManager();
			init(BuffSz_);
			System.out.println("MemoryFile::streamSize = "+streamSize);
			// Ten blocks, 20 MiB, of stream buffering unless the stream is smaller.
			int bufSize = conf.bufSize_ * 10;
			// Caps the stream buffer at streamSize; the int cast is safe because streamSize is
			// below an int here. A size of zero or less makes BufferedInputStream throw, and the
			// error is thrown on to the caller.
			if (streamSize < bufSize) bufSize = (int) streamSize;
			conf.s3BufIn_ = new BufferedInputStream(s3in, bufSize);

			conf.ctxMarkPos_ = 0;
			conf.ctxFreePos_ = 0;
			conf.fileSize_ = streamSize;
		} catch (Exception e) {
			Logger.error("RandomAccessCacheFile " + e.getMessage());
			super.close();
			throw new IOException(e);
		}
	}

	/**
	 * Allocates eleven slots, 22 MiB in all, points buff_ at slot 0 and clears positions; reset
	 * finds s3BufIn_ still null here, so no stream or file seek happens.
	 */
	private void init(int bufSize) {
		conf.dirty_ = false;
		conf.bufSize_ = bufSize;
		conf.s3ReadLen = 0;
		conf.hi_ = conf.curr_ = conf.lo_ = 0;
		conf.bufCount_ = 11;
		conf.multiBuff_ = new byte[conf.bufCount_][];
		for (int i = 0; i < conf.bufCount_; i++) {
			conf.multiBuff_[i] = new byte[conf.bufSize_];
		}
		conf.buff_ = conf.multiBuff_[0];
		// With bufSize_ 2,097,152 the mask clears the low 21 bits, so pos & bufMask_ is the block
		// start.
		conf.bufMask_ = ~(((long) conf.bufSize_ - 1));
		conf.maxHi_ = conf.bufSize_;
		reset();
	}

	/**
	 * Rewinds the stream to its mark and the temp file to 0, then zeroes all positions; failures
	 * are only logged.
	 */
	private void reset() {
		try {
			if (conf.s3BufIn_ != null) {
				conf.s3BufIn_.reset();
				super.seek(0);
			}
			conf.hi_ = conf.curr_ = conf.lo_ = 0;
			conf.maxHi_ = conf.bufSize_;
			conf.hitEOF_ = false;
			conf.diskPos_ = 0;
			conf.ctxFreePos_ = 0;
			conf.ctxMarkPos_ = 0;
			conf.bCtxFinished = false;
		} catch (Exception e) {
			Logger.error("rand reset: " + e.getMessage());
		}
	}

	/**
	 * Drops the current buffer and closes the temp file; the stream is closed on its own thread,
	 * so close returns without waiting for it.
	 */
	public void close() throws IOException {
		conf.buff_ = null;
		super.close();
		S3CloseThread thread = new S3CloseThread(conf.s3BufIn_);
		thread.start();
		conf.s3BufIn_ = null;
	}

	/**
	 * we always seek to a page head
	 */
	private int fillBuffer() throws IOException {
		// Claims the next ring slot for the block at lo_, replacing the block it held, then reads
		// from the stream's current position, which seek has skipped forward to lo_, until the
		// slot is full or the stream ends.
		int n = 0;
		int cnt = 0;
		int rem = conf.buff_.length;
	    try {
	    	mgr.getBufferByPos(conf.lo_);
	    	while (rem > 0) {
	    		n = conf.s3BufIn_.read(conf.buff_, cnt, rem);
	    		if (n < 0) {
	    			System.out.println("memory fillBuffer read false.");
	    			break;
	    		}
	    		cnt += n;
	    		rem -= n;
	    	}
	    	conf.s3ReadLen += cnt;
	    	// hitEOF_ is assigned only when some bytes came in; a short block ends the stream and
	    	// its tail is filled with 0xFF, e.g. 500,000 bytes read leaves 1,597,152 filled.
	    	if ((cnt > 0) && (conf.hitEOF_ = (cnt < conf.buff_.length))) {
	    		Arrays.fill(conf.buff_, cnt, conf.buff_.length, (byte)-1);
	    	}
	    	conf.diskPos_ += cnt;
	    } 
	    catch (Exception e) {
	    	Logger.error("MemfillBuffer: " + e);
	    	mgr.remove(mgr.curKey()); // the slot holds no valid block
	    	// A result of -1 makes seek throw IOException.
	    	cnt = -1;
	    }
		return cnt;
	}

	/**
	 * Returns false once the stream has moved forward to pos; true tells seek to take the block
	 * through previousReadData instead, as also happens when the stream reports nothing available.
	 */
	public boolean skipS3(long pos, String positionInfo) {
		boolean bPre = false;
		try {
			long skipped = 0, len = 0, cnt = 0;
			int nAvailable = conf.s3BufIn_.available();
			if (nAvailable <= 0 && pos > 0) {
				Logger.warning("S3ReadLen= " + conf.s3ReadLen
						+ "; memoryBufIn is not available xxxxxxxxxxxxxxxxxx");
				return true;
			}
			// Forward targets are reached by skipping, in chunks of 10 blocks (20 MiB), printing
			// one dot per chunk. s3ReadLen grows only by bytes actually skipped; a skip returning
			// 0 is followed by a one-byte read, so only the stream's end stops the loop early.
			// Returns true, without skipping, for backward targets or for far jumps while
			// blockSize stays below 3.
			if (pos > conf.s3ReadLen) {
				len = pos - conf.s3ReadLen;
				int idx = 0, lastIdx = 0;
				// blockSize counts consecutive far jumps landing within 10 blocks of lastPos_, the
				// furthest block seen; only from the third such jump on is the stream actually
				// skipped.
				if (len > 537395200L) {
					idx = (int) (pos / conf.bufSize_);
					if (Math.abs(idx - conf.lastPos_) < 10) {
						conf.blockSize++;
					} else {
						conf.blockSize = 0;
					}
					if (conf.blockSize < 3) {
						bPre = true;
					}
					if (idx > conf.lastPos_)
						conf.lastPos_ = idx;
				}
				if (!bPre) {
					if (len > 104960000L) {
						System.out.println("len = " + len);
					}
					long nSkip = conf.bufSize_ * 10;
					int n = 0;
					while (len > 0) {
						if (len < nSkip)
							nSkip = len;
						skipped = conf.s3BufIn_.skip(nSkip);
						if (skipped <= 0) {
							if (conf.s3BufIn_.read() < 0)
								break;
							skipped = 1;
						}
						len -= skipped;
						cnt += skipped;
						idx = (int) (cnt / (conf.bufSize_ * 10));
						if (idx > 0 && idx > lastIdx) {
							System.out.print(".");
							lastIdx = idx;
							// Starts a new line after about every 52 dots.
							if (n ++ > 50)  {
								n = 0;
								System.out.println("");
							}
						}
					}
					System.out.println("");
					conf.s3ReadLen += cnt;
					return bPre;
				}
			} else if (pos > 0) {//backward
				bPre = true;
			}

		} catch (Exception e) {
			Logger.error("RandomAccessMemoryFile seekS3Byte::" + e.getMessage());
		}
		return bPre;
	}

	public void seek(long pos) throws IOException {
		// A block is loaded only when pos falls outside [lo_, hi_); otherwise only curr_ moves.
		if (pos  >= conf.hi_ || (pos  < conf.lo_)) {
			boolean bPre = false;
			// Example: pos 5,000,000 gives lo_ 4,194,304 and block 2.
			conf.lo_ = pos / conf.bufSize_ * conf.bufSize_;
			int n = 0;
			int blockNo = getBlockNo(pos);
			
			conf.maxHi_ = conf.lo_ + conf.buff_.length;
			// A cached block is reused without touching the stream; hasBuffer switches buff_ to
			// its slot.
			if (mgr.hasBuffer(pos)) {
				// A cached block holds at most the bytes left in the file, and only the last one ends it.
				n = (int) Math.min(conf.bufSize_, conf.fileSize_ - conf.lo_);
				conf.hitEOF_ = conf.lo_ + n >= conf.fileSize_;
				conf.diskPos_ = conf.lo_ + n;
			} else {
				if (conf.s3ReadLen < conf.lo_) {
					bPre = skipS3(conf.lo_, "seek()");
				}
				conf.diskPos_ = conf.lo_;
				// bPre, or a stream already read past pos, means the block cannot come from
				// reading on in sequence.
				if (bPre || conf.s3ReadLen > pos) {
					n = previousReadData(pos);
					conf.diskPos_ = conf.lo_ + n;
				} else {
					n = fillBuffer();
				}
			}
			// Logs progress at every tenth block, only the first time a higher block is reached.
			if ((blockNo + 1)% 10 == 0 && blockNo > conf.lastIdx_) {
				System.out.println("memory seekNo="+ blockNo + "; pos="+pos+"; diskPos="+conf.diskPos_+"; s3ReadLen=" + conf.s3ReadLen);
				conf.lastIdx_ = blockNo;
			}
			// A full block read ends where the next block starts, so idx should be blockNo + 1; a
			// mismatch is only logged.
			long idx = conf.diskPos_ / conf.bufSize_;

			if ((int) idx != blockNo + 1) {
				Logger.warn("blockIdx = " + (idx + 1) + "; pos="+conf.diskPos_+" not equal s3ReadLen=" + conf.s3ReadLen);
			}
			try {
				// A failed load is logged and thrown, leaving an empty block at pos so the next
				// read tries the load again.
				if (n < 0) throw new Exception("cloud.read.false.");
			} catch (Exception e) {
				Logger.error("memory ramf:: " + e);
				conf.hi_ = conf.lo_;
				conf.curr_ = pos;
				throw new IOException(e.getMessage());
			}
			conf.hi_ = conf.lo_ + n;
		} else if (conf.hi_ < conf.fileSize_) {
			conf.hitEOF_ = false; // skip may have set it; this block does not end the file
		}
		conf.curr_ = pos;
		// ctxMarkPos_ only grows, following the furthest block end reached.
		conf.ctxMarkPos_ = Math.max(conf.ctxMarkPos_, conf.maxHi_);
	}
	
	public int getBlockNo(long pos) {
		// Example: pos 5,000,000 with 2,097,152-byte blocks is block 2.
		return (int) (pos / conf.bufSize_);
	}

    public long skip(final long l) {
        // Negative values get a -1; otherwise the skip is clamped at the
        // end of the file and the number of bytes skipped is returned.
        if (l < 0) return -1;
        long len = l;
        try {
        	// Moves only curr_ and loads nothing; the next read sees curr_ >= hi_ and seeks.
        	// Example: fileSize_ 100, curr_ 90, l 20 sets curr_ to 100 and returns 10.
        	conf.curr_ += l;
        	if (conf.curr_ >= conf.fileSize_) {
        		len = conf.fileSize_ + l - conf.curr_;
        		conf.curr_ = conf.fileSize_;
        		conf.hitEOF_ = true;
        	}
        } catch (Exception e) {
        	Logger.error("skip: " + e.getMessage());
        }
        return len;
    }	

	public long getFilePointer() {
		return conf.curr_;
	}

	public long length() throws IOException {
		return conf.fileSize_;
	}
	
	public int read() throws IOException {
		int res;
		// Past the loaded block: stop at end of stream, or load the block holding curr_; a load
		// that adds no bytes also ends the read.
		if (conf.curr_ >= conf.hi_) {
			if (conf.hitEOF_) {
				return -1;
			}
			seek(conf.curr_);
			if (conf.curr_ == conf.hi_)
				return -1;
		}
		res = conf.buff_[(int) (conf.curr_ - conf.lo_)];
		conf.curr_++;
		// Masking turns the signed byte into 0 to 255, so -1 stays the end marker.
		return res & 0xFF;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		if (conf.curr_ >= conf.hi_) {
			if (conf.hitEOF_) {
				return -1;
			}
			seek(conf.curr_);
			if (conf.curr_ == conf.hi_)
				return -1;
		}
		// Copies only up to the end of the loaded block, so fewer than len bytes may come back;
		// with 152 bytes left and len 1000 it returns 152.
		len = Math.min(len, (int) (conf.hi_ - conf.curr_));
		int buffOff = (int) (conf.curr_ - conf.lo_);
		System.arraycopy(conf.buff_, buffOff, b, off, len);
		conf.curr_ += len;
		return len;
	}

	public void setFileSize(long len) {
		conf.fileSize_ = len;
	}

	public boolean isReadFinished() {
		return conf.bCtxFinished;
	}

	/**
	 * Reads 256 bytes from the stream, rewinds it with reset and takes a 40-bit value at offset 61
	 * of them; 0 on failure.
	 */
	private long getValidCtxFreePos() {
		try{
			byte[] buf = new byte[256];
			conf.s3BufIn_.read(buf);
			conf.s3BufIn_.reset();
			return getFreePos(buf);
		}
		catch(IOException e){
			Logger.error("getValidCtxFreePos::"+e.getMessage());
		}
		return 0;
	}

	private long getFreePos(byte[] buff) {
		try{
			return ImUtils.readLong40(buff, 61);
		}
		catch (Exception e){
			Logger.error(e);
		}
		return 0;
	}
	
	/**
	 * Returns -1 here, which seek treats as a failed load and throws; a subclass can override it.
	 */
	public int previousReadData(long pos) {
		return -1;
	}
	
	public InputStream getCloudInputStream() {
		return null;
	}

	
	/**
	 * Closes the stream off the caller's thread; errors on close are ignored.
	 */
	class S3CloseThread extends Thread {
		InputStream ins;
		public S3CloseThread(InputStream is) {
			this.ins = is;
		}
		public void run() {
			try {
				if (ins != null) {
					ins.close();
					ins = null;
				}
			} catch(Exception e) {
				
			} 
		}
	}
	
	public byte[] getBuffer(long pos_) {
		return mgr.getBufferByPos(pos_);
	}
	
	/**
	 * Maps ring slot keys to block numbers in conf.bufMap_; nextKey hands out slots round-robin,
	 * so the slot claimed is the one claimed longest ago.
	 */
	public class MemoryCacheManager {
		private int cur_ = -1;

		public MemoryCacheManager() {
			conf.bufMap_ = new HashMap<Integer, Integer>();
		}

		public boolean hasKey(int key) {
			return conf.bufMap_.containsKey(key);
		}

		public boolean hasVal(int blockNo) {
			return conf.bufMap_.containsValue(blockNo);
		}

		private int getBlockNo(long pos) {
			return (int) (pos / conf.bufSize_);
		}

		/**
		 * Finds a slot holding the block of pos and makes it conf.buff_; both containsValue and
		 * the key scan walk the map.
		 */
		public boolean hasBuffer(long pos) {
			int blockNo = getBlockNo(pos);
			boolean bHas = conf.bufMap_.containsValue(blockNo);
			if (bHas) {
				Iterator<Integer> iterator = conf.bufMap_.keySet().iterator();
				Integer k;
				while (iterator.hasNext()) {
					k = iterator.next();
					if (blockNo == conf.bufMap_.get(k)) {
						conf.buff_ = conf.multiBuff_[k];
						break;
					}
				}
			}
			return bHas;
		}

		public boolean has(long pos) {
			int blockNo = getBlockNo(pos);
			return conf.bufMap_.containsValue(blockNo);
		}

		/**
		 * Claims the next slot for the block of pos, replacing that slot's old mapping, and makes
		 * it conf.buff_; cur_ starts at -1, so the first call uses slot 0 and the twelfth reuses
		 * it.
		 */
		public byte[] getBufferByPos(long pos) {
			int blockNo = getBlockNo(pos);
			conf.bufMap_.put(nextKey(), blockNo);
			conf.buff_ = conf.multiBuff_[cur_];
			return conf.buff_;
		}

		/**
		 * Same claim, but conf.buff_ is left unchanged.
		 */
		public byte[] getBufferSpaceByPos(long pos) {
			int blockNo = getBlockNo(pos);
			conf.bufMap_.put(nextKey(), blockNo);
			return conf.multiBuff_[cur_];
		}
		
		public byte[] getBufferByKey(int key) {
			if (key >= 0 && key < conf.bufCount_)
				return conf.multiBuff_ [key];
			return null;
		}

		public int getValue(int key) {
			// Unboxing throws NullPointerException for a key with no mapping.
			return conf.bufMap_.get(key);
		}

		private int nextKey() {
			// Example: cur_ 10 becomes 11 % 11 = 0.
			return cur_ = (++cur_) % conf.bufCount_;
		}

		public int curKey() {
			return cur_;
		}

		/**
		 * cur_ is -1 until nextKey runs, so a slot must be claimed first.
		 */
		public byte[] currentBuf() {
			return conf.multiBuff_[cur_];
		}
		
		/**
		 * Advances the ring without recording a block for the slot.
		 */
		public byte[] nextBuf() {
			return conf.multiBuff_[nextKey()];
		}

		public void put(int key, int value) {
			conf.bufMap_.put(key, value);
		}

		public void remove(int key) {
			conf.bufMap_.remove(key);
		}
	}    

}
