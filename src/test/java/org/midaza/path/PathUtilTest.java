/*
 * Checks PathUtil on real files: skipping in its input stream, turning paths into slash-separated
 * strings relative to a working or base folder, and file key hashes that identify a file across
 * hard links. Each test works in its own temporary folder, except the display-name test, which
 * creates and deletes a folder under target.
 */
package org.midaza.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.midaza.path.PathUtil.FileKeyException;

/**************************************************************************
 * PathUtilTest checks the path helpers on files in a temporary folder.
 **************************************************************************
 */

public class PathUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void skipMovesTheChannelPosition() throws Exception {
		Path file = tmp.newFile().toPath();
		// Each byte holds its own index, so a read value shows the stream position: after skipping
		// 10, the next read returns 10.
		byte[] bytes = new byte[100];

		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;

		Files.write(file, bytes);

		try (InputStream in = PathUtil.newInputStream(file)) {
			assertEquals(10L, in.skip(10L));
			assertEquals(10, in.read());
			// Skipping zero or a negative count returns 0 and leaves the position alone, so the
			// next read returns 11.
			assertEquals(0L, in.skip(0L));
			assertEquals(0L, in.skip(-5L));
			assertEquals(11, in.read());
		}
	}

	@Test
	public void toStringIsRelativeToTheWorkingDirectory() throws Exception {
		assertEquals("a/b", PathUtil.toString(Paths.get("a", "b")));

		// An undecodable name is shown through its URI, without the directory's trailing slash
		Path dir = Files.createDirectories(Paths.get("target", "undecoded-\ufffd"));

		try {
			assertEquals("target/undecoded-\ufffd", PathUtil.toString(dir));
		} finally {
			Files.delete(dir);
		}
	}

	@Test
	public void relativePathsToTheBase() throws Exception {
		Path base = tmp.getRoot().toPath();
		Path dir = Files.createDirectories(base.resolve("a"));
		Path file = Files.createFile(dir.resolve("b.txt"));

		// File paths carry no trailing slash and directory paths do. The base relative to itself
		// is empty.
		assertEquals("a/b.txt", PathUtil.getRelativeFilePath(base, file));
		assertEquals("a", PathUtil.getRelativeFilePath(base, dir));
		assertEquals("", PathUtil.getRelativeFilePath(base, base));
		assertEquals("a/", PathUtil.getRelativeDirPath(base, dir));
		assertEquals("", PathUtil.getRelativeDirPath(base, base));

		// Paths outside the base take parent steps
		assertEquals("../a/b.txt", PathUtil.getRelativeFilePath(base.resolve("c"), file));
		assertEquals("../", PathUtil.getRelativeDirPath(dir, base));
	}

	/**
	 * The missing file in the last call must throw FileKeyException for the test to pass, so all
	 * earlier assertions have to hold first.
	 */
	@Test(expected = FileKeyException.class)
	public void fileKeyHashIdentifiesTheFile() throws Exception {
		Path file = tmp.newFile("one").toPath();
		Path link = Files.createLink(tmp.getRoot().toPath().resolve("link"), file);
		Path other = tmp.newFile("two").toPath();

		// A hard link shares the file's key, so both its hash and its hash code match; a different
		// file gives different values.
		assertEquals(PathUtil.getFileKeyHash(file), PathUtil.getFileKeyHash(link));
		assertNotEquals(PathUtil.getFileKeyHash(file), PathUtil.getFileKeyHash(other));
		assertEquals(PathUtil.getFileKeyHashCode(file), PathUtil.getFileKeyHashCode(link));
		assertNotEquals(PathUtil.getFileKeyHashCode(file), PathUtil.getFileKeyHashCode(other));
		PathUtil.getFileKeyHash(tmp.getRoot().toPath().resolve("missing"));
	}
}
