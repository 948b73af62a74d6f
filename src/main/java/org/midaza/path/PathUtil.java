/*
 * Builds Path helpers: an input stream whose skip seeks the channel, string forms of paths made
 * relative to the working directory through URIs, and file identity hashes taken from the JDK's
 * internal FileKey. The relative-path methods relativize against the given base and then strip
 * baseURI's path, because toUri turns a relative path into an absolute URI under the working
 * directory without normalizing its parent steps.
 */
package org.midaza.path;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import sun.nio.ch.ChannelInputStream;
import sun.nio.ch.FileKey;

public class PathUtil {

	/**
	 * Read once at class load, so later changes to user.dir are not seen; it must match what toUri
	 * resolves relative paths against.
	 */
	private static URI baseURI = Paths.get(System.getProperty("user.dir")).toUri();
	
	private static class SeekableInputStream extends ChannelInputStream {
		public SeekableInputStream(SeekableByteChannel ch) {
			super(ch);
		}
		/**
		 * Skips by moving the channel position, so no bytes are read or buffered.
		 */
		@Override
		public long skip(long n) throws IOException {
			if (n <= 0L)
				return 0L;
			SeekableByteChannel sbc = (SeekableByteChannel) ch;
			long position = sbc.position();
			// Guards position + n against overflow, e.g. position 10 and n = Long.MAX_VALUE takes
			// the else branch and returns Long.MAX_VALUE - 10.
			if (n <= Long.MAX_VALUE - position) {
				sbc.position(position + n);
				return n;
			} else {
				// Skipping would overflow, clamp at the maximum position
				sbc.position(Long.MAX_VALUE);
				return Long.MAX_VALUE - position;
			}
		}
	}
	
	public static InputStream newInputStream(Path path) throws IOException {
		SeekableByteChannel sbc = Files.newByteChannel(path);
		return new SeekableInputStream(sbc);
	}
	
	/**
	 * Converts Path to a String representation relative to current working dir.
	 * @param path   Path to convert.
	 * @return String representation (relative or absolute path).  
	 */
	public static String toString(Path path) {
		String str = path.toString();
		// U+FFFD marks bytes that could not be decoded, so the URI path is used instead of the raw
		// string.
		if (str.indexOf('\ufffd') >= 0) {
			// Invalid sequence found converting bytes to String, 
			// create usable string
			URI uri = path.toUri();
			if (path.isAbsolute()) {
				str = uri.getPath();
			} else {
				str = baseURI.relativize(uri).getPath();
				// Remove trailing slash
				if (str.endsWith("/"))
					str = str.substring(0, str.length() - 1);
			}
			// With a backslash separator the URI path looks like "/C:/x", so the leading slash is
			// dropped and slashes are converted.
			if ("\\".equals(path.getFileSystem().getSeparator()) && str.length() > 0) {
				if (str.charAt(0) == '/')
					str = str.substring(1);
				str = str.replace('/', '\\');
			}
		} 
		return str;
	}
	
	/**
	 * Gets the relative filepath to the base path.  If the base path is identical
	 * to filepath, returns "".
	 * @param base      Base path.
	 * @param filepath  Add'l path to adjust.
	 * @return Relative filepath without trailing slash.
	 */
	public static String getRelativeFilePath(Path base, Path filepath) {
		// E.g. base /a and filepath /a/b/c relativize to b/c, toUri gives the working dir plus
		// b/c, and stripping baseURI's path leaves "b/c"; a sibling /d keeps its "../d".
		URI filepathURI = base.relativize(filepath).toUri();
		String relFilepath = filepathURI.getPath().substring(baseURI.getPath().length());
		// Remove trailing slash
		if (relFilepath.endsWith("/"))
			relFilepath = relFilepath.substring(0, relFilepath.length() - 1);
		return relFilepath;
	}
	
	/**
	 * Gets the relative directory filepath with trailing slash.
	 * @param base         Base path.
	 * @param dirfilepath  Directory path to adjust.
	 * @return Relative directory path with trailing slash, or "" if empty.
	 */
	public static String getRelativeDirPath(Path base, Path dirfilepath) {
		URI filepathURI = base.relativize(dirfilepath).toUri();
		String relFilepath = filepathURI.getPath().substring(baseURI.getPath().length());
		// Add trailing slash
		if (!"".equals(relFilepath) && !relFilepath.endsWith("/"))
			relFilepath += "/";
		return relFilepath;
	}
	
	public static class FileKeyException extends Exception {
		public FileKeyException(String s) { super(s); }
	}

	public static int getFileKeyHash(Path p) throws FileKeyException {
		FileKey fileKey = getFileKey(p);
		long st_ino = 0L;
		boolean success = false;
		try {
			// Reads the private st_ino field by reflection; if it is absent or inaccessible, the
			// catch falls back to hashCode.
			Field f = FileKey.class.getDeclaredField("st_ino");
			f.setAccessible(true);
			st_ino = f.getLong(fileKey);
			success = true;
		} catch (Exception ignoreAll) {
			// Inode not accessible, fall back to the FileKey hash code
		}
		// Folds the 64-bit inode into an int by XORing its high and low halves.
		return success ? (int) (st_ino ^ (st_ino >>> 32)) : fileKey.hashCode();
	}

	public static int getFileKeyHashCode(Path p) throws FileKeyException {
		return getFileKey(p).hashCode();
	}

	private static FileKey getFileKey(Path p) throws FileKeyException {
		File f = p.toFile();
		// The stream is only needed for its descriptor and is closed once the key is made; an
		// IOException is rethrown without its cause.
		try (final FileInputStream is = new FileInputStream(f)) {
			FileDescriptor fd = is.getFD();
			return FileKey.create(fd);
		} catch (IOException ex) {
			throw new FileKeyException("Error creating file descriptor: " + f);
		}
	}
	
}
