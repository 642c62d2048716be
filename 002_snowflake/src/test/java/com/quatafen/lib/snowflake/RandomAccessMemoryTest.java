/*
 * Checks RandomAccessMemory, which serves a stream of SIZE bytes through a file in the temporary
 * folder. Reads, seeks and skips are compared with DATA at each position. Two stream variants
 * cover a stream that refuses to skip and a stream whose first read fails.
 */
package com.quatafen.lib.snowflake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RandomAccessMemoryTest {
	private static final int SIZE = 5000000;
	private static final byte[] DATA = new byte[SIZE];
	static {
		for (int i = 0; i < SIZE; i++) {
			// Fills DATA the same way on every run, so the expected byte at any position is DATA
			// at that index.
			DATA[i] = (byte) (i * 31 + i / 7);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RandomAccessMemory open() throws IOException {
		return open(new ByteArrayInputStream(DATA));
	}

	private RandomAccessMemory open(InputStream in) throws IOException {
		return new RandomAccessMemory(in, new File(tmp.getRoot(), "f"), SIZE);
	}

	/** Reads from the file pointer to the end, checking each byte against the stream's. */
	private static long readToEnd(RandomAccessMemory f) throws IOException {
		long start = f.getFilePointer();
		byte[] buf = new byte[100000];
		int n;
		while ((n = f.read(buf)) > 0) {
			for (int i = 0; i < n; i++) {
				// The pointer after a read, minus n, is the position of buf[0].
				assertEquals(DATA[(int) (f.getFilePointer() - n + i)], buf[i]);
			}
		}
		return f.getFilePointer() - start;
	}

	@Test
	public void readsSeeksAndSkipsAsTheStream() throws IOException {
		RandomAccessMemory f = open();
		assertEquals(SIZE, f.length());
		assertEquals(SIZE, readToEnd(f));
		// At the end, read() returns -1.
		assertEquals(-1, f.read());
		f.seek(3000000);
		assertEquals(2000000, readToEnd(f));
		f.seek(4500000);
		assertEquals(500000, readToEnd(f));
		f.seek(100);
		assertEquals(DATA[100] & 0xFF, f.read());
		assertEquals(1000, f.skip(1000));
		assertEquals(1101, f.getFilePointer());
		assertEquals(DATA[1101] & 0xFF, f.read());
		// A skip past the end stops at the end: from 1102 it moves SIZE - 1102.
		assertEquals(SIZE - 1102, f.skip(SIZE));
		f.seek(1101);
		assertEquals(SIZE - 1101, readToEnd(f));
		f.seek(SIZE - 10);
		// From SIZE - 10, a skip of 20 moves only 10.
		assertEquals(10, f.skip(20));
		assertEquals(-1, f.read());
		f.close();
	}

	@Test
	public void seekForwardSkipsTheStreamToTheBlock() throws IOException {
		RandomAccessMemory f = open();
		f.seek(4500000);
		assertEquals(500000, readToEnd(f));
		f.close();
		// A stream whose skip answers 0 is read forward instead.
		f = open(new FilterInputStream(new ByteArrayInputStream(DATA)) {
			public long skip(long n) {
				return 0;
			}
		});
		f.seek(4500000);
		assertEquals(500000, readToEnd(f));
		f.close();
	}

	@Test
	public void aFailedLoadIsThrownAndTriedAgain() throws IOException {
		// Only the first bulk read throws; every later read passes through.
		RandomAccessMemory f = open(new FilterInputStream(new ByteArrayInputStream(DATA)) {
			boolean failed;

			public int read(byte[] b, int off, int len) throws IOException {
				if (!failed) {
					failed = true;
					throw new IOException("down");
				}
				return super.read(b, off, len);
			}
		});
		assertThrows(IOException.class, () -> f.read(new byte[10]));
		// The next read starts over and returns all SIZE bytes, so the failed load leaves nothing
		// partial behind.
		assertEquals(SIZE, readToEnd(f));
		f.close();
	}
}
