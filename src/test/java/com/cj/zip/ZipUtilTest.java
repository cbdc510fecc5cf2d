/*
 * Calls ZipUtil.zipFile and zipFolder with a null first argument and absolute source paths, then
 * reads each zip back to compare entry names and text. These tests expect a null return on success
 * and a non-null outcome on failure. The static helpers entries and write are shared with
 * ZipTagTest. The rule gives each test a fresh temporary folder.
 */
package com.cj.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ZipUtil called as a servlet calls it, on absolute paths.
 */
public class ZipUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads a zip into entry name and text.
	 */
	static Map<String, String> entries(File zip) throws IOException {
		// Sorted by entry name, so failure messages list entries in a stable order.
		Map<String, String> result = new TreeMap<String, String>();
		ZipFile file = new ZipFile(zip);
		for (ZipEntry entry : Collections.list(file.entries())) {
			// The buffer is sized from the entry's recorded uncompressed size, and readFully fills
			// exactly that many bytes.
			byte[] data = new byte[(int) entry.getSize()];
			new DataInputStream(file.getInputStream(entry)).readFully(data);
			result.put(entry.getName(), new String(data, StandardCharsets.UTF_8));
		}
		file.close();
		return result;
	}

	/**
	 * Writes a file with the given text.
	 */
	static File write(File file, String text) throws IOException {
		// Creates missing parent folders so nested paths such as "sub/b.txt" can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void zipsOneFileUnderItsBareName() throws IOException {
		File source = write(new File(tmp.getRoot(), "in/upload.txt"), "hello");
		File target = new File(tmp.getRoot(), "out.zip");
		assertNull(ZipUtil.zipFile(null, source.getAbsolutePath(), target));
		assertEquals(Collections.singletonMap("upload.txt", "hello"), entries(target));
	}

	@Test
	public void zipsFolderWithSubfolder() throws IOException {
		File folder = new File(tmp.getRoot(), "docs");
		write(new File(folder, "a.txt"), "A");
		write(new File(folder, "sub/b.txt"), "B");
		// The expected map has no entry for this empty folder, so empty folders must add nothing
		// to the zip.
		new File(folder, "empty").mkdir();
		File target = new File(tmp.getRoot(), "out.zip");
		assertNull(ZipUtil.zipFolder(null, folder.getAbsolutePath(), target));
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("/docs/a.txt", "A");
		expected.put("/docs/sub/b.txt", "B");
		assertEquals(expected, entries(target));
	}

	@Test
	public void targetThatCannotBeOpenedGivesOutcome() throws IOException {
		File source = write(new File(tmp.getRoot(), "a.txt"), "A");
		// The missing folder is never created, so both calls must report an outcome instead of
		// writing the zip.
		File target = new File(tmp.getRoot(), "missing/out.zip");
		assertNotNull(ZipUtil.zipFile(null, source.getAbsolutePath(), target));
		assertNotNull(ZipUtil.zipFolder(null, tmp.getRoot().getAbsolutePath(), target));
	}
}
