/*
 * Copies every write, flush and close to a primary stream and then to a secondary stream; a null
 * stream is skipped. The secondary can be swapped or set to null at any time with setSecondary.
 * Only the array-range write checks the "developer" system property. An exception from the primary
 * stream stops the call before the secondary stream is reached.
 */
package de.fenmedor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class TeeOutputStream extends OutputStream {

    private OutputStream primary;
    private OutputStream secondary;

    public TeeOutputStream(OutputStream primary, OutputStream secondary) {
        super();
        this.primary = primary;
        this.secondary = secondary;
    }

    public void setSecondary(OutputStream secondary) {
        this.secondary = secondary;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (primary != null) {
            primary.write(b, off, len);
        }
        if (secondary != null) {
            // When "developer" is set to a non-empty value, the secondary stream gets nothing from
            // this method. Instead, the chunk is decoded with the default charset and trimmed, and
            // its first line is printed to System.out; a chunk that is blank after trimming prints
            // nothing.
            String p = System.getProperty("developer");
            if (p != null && p.length() > 0) {
                // in developer mode only the first line goes to the console
                String s = new String(b, off, len).trim();
                StringTokenizer tokenizer = new StringTokenizer(s, "\n");
                if (tokenizer.hasMoreTokens()) {
                    String str = tokenizer.nextToken();
                    System.out.println(str);
                }
            } else {
                secondary.write(b, off, len);
            }
        }
    }

    /**
     * This write and write(int) skip the developer check, so they always reach the secondary
     * stream.
     */
    public void write(byte[] b) throws IOException {
        if (primary != null) {
            primary.write(b);
        }
        if (secondary != null) {
            secondary.write(b);
        }
    }

    public void write(int i) throws IOException {
        if (primary != null) {
            primary.write(i);
        }
        if (secondary != null) {
            secondary.write(i);
        }
    }

    public void flush() throws IOException {
        if (primary != null) {
            primary.flush();
        }
        if (secondary != null) {
            secondary.flush();
        }
    }

    public void close() throws IOException {
        if (primary != null) {
            primary.close();
        }
        if (secondary != null) {
            secondary.close();
        }
    }

}
