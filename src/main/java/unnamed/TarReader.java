/*
 * Indexes an in-memory tar archive once at construction, mapping each non-empty file path to its
 * content offset and size. Callers read content from getArchive at those offsets; the array is
 * kept by reference.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public class TarReader {

	private Hashtable offsets = new Hashtable();
	private Hashtable sizes = new Hashtable();
	private byte[] archive = null;

	public TarReader(byte[] data) throws IOException {
		if (data == null) {
			throw new NullPointerException();
		}
		archive = data;
		readEntries();
	}

	public int getOffset(String filename) {
		return ((Integer) offsets.get(filename)).intValue();
	}

	public int getSize(String filename) {
		return ((Integer) sizes.get(filename)).intValue();
	}

	public byte[] getArchive() {
		return archive;
	}

	private void readEntries() throws IOException {
		byte[] buf = new byte[512];
		int off = 0;
		for (;;) {
			if ((off + 512) <= archive.length) {
				System.arraycopy(archive, off, buf, 0, 512);
				off += 512;
			} else {
				throw new RuntimeException("Failed to read header from buffer: not enough data.");
			}
			boolean eot = true;
			for (int i = 0; i < 512; ++i) {
				if (buf[i] != 0) {
					eot = false;
					break;
				}
			}
			// An all-zero 512-byte header ends the archive.
			if (eot) {
				break;
			}
			FileEntry e = new FileEntry(buf);
			// Directories and empty files are left out of the index.
			if (e.directory || e.size == 0) {
				continue;
			}
			offsets.put(e.path, new Integer(off));
			sizes.put(e.path, new Integer(e.size));
			// Content is padded to whole 512-byte blocks. For example, size 700 skips 2 blocks,
			// which is 1024 bytes.
			for (int i = 0; i < e.size; i += 512) {
				if ((off + 512) <= archive.length) {
					off += 512;
				} else {
					throw new RuntimeException("Failed to read file content: not enough data.");
				}
			}
		}
	}

}
