package com.quatafen.lib.snowflake;

import java.io.BufferedInputStream;
import java.util.HashMap;

/**
 * State of a RandomAccessMemory: its blocks, positions and the stream they are filled from.
 */
public class DataStreamConfig {
	public boolean dirty_;
	public int bufSize_;
	public int bufCount_;
	public byte[][] multiBuff_;
	public byte[] buff_;
	public long bufMask_;
	public HashMap<Integer, Integer> bufMap_;

	public BufferedInputStream s3BufIn_;
	public long s3ReadLen;
	public long fileSize_;
	public boolean hitEOF_;

	public long lo_, curr_, hi_, maxHi_;
	public long diskPos_;
	public long ctxFreePos_, ctxMarkPos_;
	public boolean bCtxFinished;

	public int lastPos_, blockSize, lastIdx_;
}
