package de.fenmedor.util;

import java.io.File;

/**
 * Instances of RelativePaths represent unix like file and directory paths. 
 */
public class RelativePaths {
	
	/**
	 * Never holds "", "." (except as the first segment of a relative path) or a ".." that can be
	 * resolved. parse sets it once and nothing changes it afterwards.
	 */
	private String[] segments;
	
	private String prefix = null;
	
	/**
	 * FLAGS
	 * 0x01	leading separator
	 * 0x02	UNC path
	 * 0x04	trailing separator
	 * The remaining bits hold the hash of prefix and segments.
	 */
    private int flags;

    /**
     * Shared by every path with no segments. It is safe to share because the array has length
     * zero.
     */
    private static final String[] EMPTY_SEGMENTS = new String[0];

    /**
     * Path representing the filesystem root.
     */
    public static final RelativePaths ROOT = new RelativePaths("/");
    
    /**
     * An empty path.
     */
    public static final RelativePaths EMPTY = new RelativePaths("");
    
	/**
	 * Initialize a new <code>RelativePaths</code> instance.
	 * 
	 * @param pathString
	 *            path string with unix-style segments. The separator can also be
	 *            <code>\</code>. A <code>:</code> is interpreted as the end of a
	 *            prefix. Example:<br />
	 *            <ul>
	 *            <li><code>c:/test/example.txt</code>: The prefix (i.e. drive
	 *            letter) is <code>c:</code> and there are two segments:
	 *            <code>test/example.txt</code>.</li>
	 *            <li><code>/test/example.txt</code>: The path is absolute and
	 *            there are two segments: <code>test/example.txt</code>.</li>
	 *            </ul>
	 * @throws RuntimeException
	 *             if <code>pathString</code> is null.
	 */
	public RelativePaths(String pathString) {
		// Runs with a null prefix, so a ':' in pathString supplies the prefix.
		parse(null, pathString);
	}
	
	/**
	 * Remove dot segments if there are any.
	 * 
	 * Note: will set the hash.
	 * 
	 * @return true if dot segments were found and removed, false if nothing changed
	 */
	private boolean normalizeDots() {
		int segCount = segments.length;
		for (int i = 0; i < segCount; i++) {
			String segment = segments[i];
			if (segment.charAt(0) == '.'
					&& (segment.equals("..") || segment.equals("."))) { //$NON-NLS-1$ //$NON-NLS-2$
				removeDotSegments();
				if (segments.length == 0) {
					// With no segments left, the trailing separator is dropped. For example
					// "a/../" becomes "" instead of "/". The leading and UNC bits are kept.
					flags = flags & 0x03;
				}
	            // The hash is shifted left past the three flag bits, so its top three bits are
	            // lost.
	            flags = (flags & 0x07) | computeHash() << 3;
				return true;
			}
		}
		return false;
	}

	/*
	 * Remove "." segments and resolve ".." segments against their predecessors
	 */
	private void removeDotSegments() {
		int len = segments.length;
		String[] scratch = new String[len];
		int buflen = 0;
		for (int i = 0; i < len; i++) {
			String oldSeg = segments[i];
			// Examples: "a/b/../c" gives [a, c], "../../x" keeps [.., .., x], and the absolute
			// "/../x" gives [x].
			if (oldSeg.equals("..")) { //$NON-NLS-1$
				if (buflen == 0) {
					 // isAbsolute reads flags, so parse must set the flag bits before it splits
					 // and normalizes.
					 if (!isAbsolute()) {
						 //a leading ".." is only kept in relative paths
					     scratch[buflen++] = oldSeg;
					 } 
				} else {
					if ("..".equals(scratch[buflen-1]) || ".".equals(scratch[buflen-1])) {
						//previous segment ".." or leading ".": do not remove current ".."
						scratch[buflen++] = "..";
					} else {
					    buflen--;
					}
				}
			} else {
				if (!oldSeg.equals(".") || i == 0 && !isAbsolute()) { //$NON-NLS-1$
					// "." is only kept as the first segment of a relative path
					scratch[buflen++] = oldSeg;
				}
			}
		}
		// The segment count is unchanged only when nothing was dropped, so the original array is
		// kept.
		if (buflen == len)
			return;
		String[] newSeg = new String[buflen];
		System.arraycopy(scratch, 0, newSeg, 0, buflen);
		this.segments = newSeg;
	}

	// Collapse repeated slashes into a single one
	private String collapseSlashes(String path) {
		// Examples: "a//b///c" gives "a/b/c" and "//srv//x" gives "//srv/x". The search starts at
		// index 1, so a lone leading "//" alone does not force a rebuild.
		if (path.length() < 3) 
			return path;
		if (path.indexOf("//", 1) == -1) //$NON-NLS-1$
			return path;
		char[] chars = new char[path.length()];
		int pos = 0;
		boolean wasSlash = false;
		char[] seg = path.toCharArray();
		for (int i = 0; i < seg.length; i++) {
			char c = seg[i];
			if (c == '/') {
				if (wasSlash) {
					// This reads prefix, so parse must assign the prefix before it calls this
					// method.
					if(prefix == null && i == 1) {
						//Preserve a leading double slash (UNC path)
						chars[pos++] = c;
					}
					continue;
				} else {
					wasSlash = true;
					chars[pos++] = c;
				}
			} else {
				wasSlash = false;
				chars[pos++] = c;
			}
		}
		return new String(chars, 0, pos);
	}
	
	/**
	 * Calculate the hashcode for this path.
	 * 
	 * @return hashcode calculated from segments and prefix.
	 */
	private int computeHash() {
        // Example with no prefix, for "a/b": (17*37 + 97)*37 + 98 = 26960.
        int hash = prefix == null ? 17 : prefix.hashCode();
		int s = segments.length;
		for (int i = 0; i < s; i++) {
            hash = hash * 37 + segments[i].hashCode();
		}
        return hash;
	}
	
	/**
	 * The result must equal exactly the number of chars toPlatformString writes, because that
	 * method sizes its array with it and returns the whole array.
	 */
	private int computeLength() {
		int result = 0;
		if (prefix != null)
			result += prefix.length();
		if ((this.flags & 0x01) != 0)
			result++;
		if ((this.flags & 0x02) != 0)
			result++;
		int len = this.segments.length;
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				result += segments[i].length();
			}
			// separate segments
			result += len - 1;
		}
		if ((this.flags & 0x04) != 0)
			result++;
		return result;
	}
	
	/**
	 * Counts the non-empty runs between slashes. Example: "/a/b/" gives 2. The input is expected
	 * to have its slashes already collapsed.
	 */
	private int countSegments(String path) {
		//optimize a few simple cases first		
		int len = path.length();
		if (len == 0 || (len == 1 && path.charAt(0) == '/'))
			return 0;

		int count = 1;
		int prevSlash = -1;
		int nextSlash;
		while ((nextSlash = path.indexOf('/', prevSlash + 1)) != -1) {
			if (nextSlash != prevSlash + 1 && nextSlash != len)
				count++;
			prevSlash = nextSlash;
		}
		if (path.charAt(len - 1) == '/')
			count--;
		return count;
	}
	
	private String[] splitSegments(String path) {
		int segmentCount = countSegments(path);
		if (segmentCount == 0)
			return EMPTY_SEGMENTS;

		final String[] result = new String[segmentCount];
		int len = path.length();
		
		// strip off the leading slash if it exists
		int first = path.charAt(0) == '/' ? 1 : 0;
		// A UNC path starts with "//", so its first segment begins at index 2.
		if (first == 1 && len > 1 && path.charAt(1) == '/')
			first = 2;
		// "last" excludes a trailing slash, so the final segment never ends with '/'.
		int last = path.charAt(len - 1) != '/' ? len - 1 : len - 2;

		int next = first;
		for (int i = 0; i < segmentCount; i++) {
			int start = next;
			int end = path.indexOf('/', next);
			if (end == -1)
				result[i] = path.substring(start, last + 1);
			else
				result[i] = path.substring(start, end);
			next = end + 1;
		}
		return result;
	}
	
	private void parse(String pathPrefix, final String pathString) {
		if (pathString == null) {
			throw new RuntimeException();
		}
		
		this.prefix = pathPrefix;
		String parsePath = pathString;
		// Backslashes are accepted as separators
		if (pathString.indexOf('\\') != -1) { // quick check
			// Backslashes are replaced before the ':' search, so "c:\x" and "c:/x" parse the same
			// way.
			parsePath = pathString.replace('\\', '/');
		} 
		int pos = parsePath.indexOf(':');
		if (pos != -1) {
			// if prefix has already been set we throw away the new prefix
			if (pathPrefix == null) {
				// The prefix keeps the colon and takes everything up to the first ':'. Example:
				// "c:/test" gives prefix "c:" and the rest "/test".
				this.prefix = parsePath.substring(0, pos+1);
			}
			parsePath = parsePath.substring(pos + 1, parsePath.length());
		}
		parsePath = collapseSlashes(parsePath);

		int len = parsePath.length();

		// flags: leading separator if the path starts with '/',
		// UNC path if it starts with "//",
		// trailing separator if it ends with '/' (except for the bare UNC root "//")
		if (len < 2) {
			if (len == 1 && parsePath.charAt(0) == '/') {
				this.flags = 0x01;
			} else {
				this.flags = 0;
			}
		} else {
			boolean values[] = new boolean[3];
			values[0] = parsePath.charAt(0) == '/';
			values[1] = values[0] && parsePath.charAt(1) == '/';
			// The bare UNC root "//" is not marked as trailing. If it were, computeLength would
			// count three separators for it.
			values[2] = !(values[1] && len == 2) && parsePath.charAt(len - 1) == '/';
			this.flags = (values[0] ? 0x01 : 0);
			if (values[1]) {
				this.flags = this.flags | 0x02;
			}
			if (values[2]) {
				this.flags = this.flags | 0x04;
			}
		}
		
		this.segments = splitSegments(parsePath);
		//Own path instances should not contain dot segments
		if (!normalizeDots()) { // without dot segments the hash still has to be stored in the flags
            // Every path stores its hash in the flags, whether or not normalizeDots ran.
            this.flags = (this.flags & 0x07) | computeHash() << 3;
		}
	}
	
	/**
	 * Determine whether this path is an absolute path starting 
	 * with a slash.
	 * 
	 * @return true if this path is absolute.
	 */
	public boolean isAbsolute() {
		return (this.flags & 0x01) != 0;
	}
	
	/**
	 * Determine the number of leading segments common to both this 
	 * path and the given <code>otherPath</code>.
	 *  
	 * @param otherPath another path to compare to this one.
	 * @return number of leading segments equal to both paths.
	 * @throws RuntimeException if <code>otherPath</code> is null.
	 */
	public int commonPrefixLength(RelativePaths otherPath) {
		if (otherPath == null) {
			throw new RuntimeException();
		}
		int otherSegmentCount = otherPath.getSegmentCount();
		int commonPrefixLength = 0;
		int len = Math.min(this.segments.length, otherSegmentCount);
		for (int i = 0; i < len; i++) {
			// The loop stops at the shorter count, so getSegment never returns null here.
			if (!this.segments[i].equals(otherPath.getSegment(i))) {
				return commonPrefixLength;
			}
			commonPrefixLength++;
		}
		return commonPrefixLength;
	}
	
	/**
	 * Retrieve one segment of this path.
	 * 
	 * @param index index of the segment to retrieve
	 * @return segment at the given <code>index</code>, or null if there is none
	 */
	public String getSegment(int index) {
		// A negative index is not handled and throws ArrayIndexOutOfBoundsException.
		if (index >= this.segments.length) {
			return null;
		}
		return this.segments[index];
	}
	
	/**
	 * Retrieve number of segments of this path.
	 * 
	 * @return segment count.
	 */
	public int getSegmentCount() {
		return this.segments.length;
	}
	
	/**
	 * Return a platform specific string representation of this path.
	 *  
	 * @return a platform specific string representation of this path.
	 */
	public String toPlatformString() {
		int len = this.computeLength();
		if (len <= 0) {
			return "";
		}
		// Output uses the separator of the current platform, while the prefix is written
		// unchanged.
		char separator = File.separatorChar;
		char[] result = new char[len];
		int pos = 0;
		if (prefix != null) {
			int prefixLen = prefix.length(); 
			prefix.getChars(0, prefixLen, result, pos);
			pos += prefixLen;
		}
		if ((this.flags & 0x01) != 0) {
			result[pos++] = separator;
		}
		if ((this.flags & 0x02) != 0) {
			result[pos++] = separator;
		}
		int lastIdx = this.segments.length - 1;
		if (lastIdx >= 0) {
			for (int i = 0; i < lastIdx; i++) {
				int segLen = segments[i].length();
				segments[i].getChars(0, segLen, result, pos);
				pos += segLen;
				result[pos++] = separator;
			}
			int segLen = segments[lastIdx].length();
			segments[lastIdx].getChars(0, segLen, result, pos);
			pos += segLen;
		}
		if ((this.flags & 0x04) != 0) {
			result[pos++] = separator;
		}
		return new String(result);
	}
	
	
	/**
	 * Determine a relative path leading from <tt>fromRelativePath</tt> to
	 * <tt>toRelativePath</tt>. If the prefixes (i.e. drive letters) of both
	 * paths are different then <tt>toRelativePath</tt> in platform form is returned.
	 * 
	 * @param toRelativePath
	 *            path as string e.g. "./exercises/ex1.py"
	 * @param fromRelativePath
	 *            starting location
	 * @return a path leading from one to two
	 * @throws RuntimeException
	 *             if one of the arguments is <code>null</code>.
	 */
	public static String relativize(String toRelativePath, String fromRelativePath) {
		return relativize (new RelativePaths(toRelativePath),new RelativePaths(fromRelativePath));
	}
	
	/**
	 * Determine a relative path from <tt>relativeTo</tt> looking for
	 * the file specified in <tt>path</tt>. If <tt>relativeTo</tt> is <code>null</code> or
	 * the prefix (i.e. drive letter) of both paths are different then
	 * <tt>path</tt> is returned.
	 * 
	 * @param path
	 * @param relativeTo
	 * @return a path leading from one to two
	 * @throws RuntimeException if path is <code>null</code>.
	 */
	public static String relativize(RelativePaths path, RelativePaths relativeTo) {
		// Only the prefix and the segments are compared. The leading, UNC and trailing flags are
		// ignored.
		if (relativeTo == null || !samePrefix(path, relativeTo)) {
			return path.toPlatformString();
		}
		int commonPrefixLength = relativeTo.commonPrefixLength(path);
		StringBuffer result = new StringBuffer();
		// Example: from "a/b/c" to "a/d/e.txt", the common length is 1, which gives "../../d" +
		// separator + "e.txt". The ".." steps always use '/', and the later segments use
		// File.separatorChar. Identical paths give "".
		int dotDotCount = relativeTo.getSegmentCount() - commonPrefixLength;
		while (dotDotCount > 0) {
			result.append("..");
			result.append('/');
			dotDotCount--;
		}
		int count = path.getSegmentCount();
		char platformSeparator = File.separatorChar;
		for (int i = commonPrefixLength; i < count; i++) {
			if (i > commonPrefixLength) {
				result.append(platformSeparator);
			}
			result.append(path.getSegment(i));
		}
		return result.toString();
	}

	private static boolean samePrefix(RelativePaths path, RelativePaths relativeTo) {
		/*
		 * If both paths' prefixes are null, they have the same prefix. If both
		 * paths' prefixes are not null and equal, they have the same prefix.
		 * Otherwise they have different prefixes
		 */
		return (path.prefix == null) ? relativeTo.prefix == null : path.prefix.equals(relativeTo.prefix);
	}
	

}
