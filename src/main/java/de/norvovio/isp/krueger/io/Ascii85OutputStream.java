package de.norvovio.isp.krueger.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes the bytes written to it in ASCII85 (base-85, four bytes to five printable
 * characters, "z" for four zero bytes) and writes them to the underlying stream in lines
 * of at most 64 characters. finish() writes the pending bytes and the end-of-data marker
 * but leaves the underlying stream open.
 */
public class Ascii85OutputStream extends FilterOutputStream {

	private static final int LINE_LENGTH = 64;

	private final int[] tuple = new int[4];
	private int count;
	private int column;
	private String eodMarker = "~>";
	private boolean finished;

	public Ascii85OutputStream(OutputStream out) {
		super(out);
	}

	public void setEODMarker(String marker) {
		eodMarker = marker;
	}

	public void write(int b) throws IOException {
		if (finished)
			throw new IOException("stream finished");
		// write(byte[]) passes sign-extended bytes; the mask keeps 0 to 255.
		tuple[count++] = b & 0xff;
		if (count == 4) {
			encode(4);
			count = 0;
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < len; i++)
			write(b[off + i]);
	}

	private void encode(int n) throws IOException {
		long word = 0;
		for (int i = 0; i < 4; i++)
			word = (word << 8) | (i < n ? tuple[i] : 0);
		// "z" only stands for a full group of zeros; a partial zero group is written out in
		// digits.
		if (n == 4 && word == 0) {
			put('z');
			return;
		}
		char[] c = new char[5];
		for (int i = 4; i >= 0; i--) {
			// Digits come least significant first from the back, offset from '!'.
			c[i] = (char) ('!' + (word % 85));
			word /= 85;
		}
		// n bytes need n + 1 characters, e.g. 2 trailing bytes give 3.
		for (int i = 0; i < n + 1; i++)
			put(c[i]);
	}

	private void put(char c) throws IOException {
		out.write(c);
		// Line breaks count only encoded characters; the end marker is written past put and can
		// run over 64.
		if (++column == LINE_LENGTH) {
			out.write('\r');
			out.write('\n');
			column = 0;
		}
	}

	/**
	 * Writes the pending bytes and the end-of-data marker and flushes, without closing
	 * the underlying stream.
	 */
	public void finish() throws IOException {
		if (finished)
			return;
		if (count > 0)
			encode(count);
		count = 0;
		for (int i = 0; i < eodMarker.length(); i++)
			out.write(eodMarker.charAt(i));
		// Set before the flush, so any later write throws while finish and close stay harmless.
		finished = true;
		out.flush();
	}

	public void close() throws IOException {
		finish();
		super.close();
	}
}
