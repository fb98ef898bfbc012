/*
 * Stores each cache entry as one file under a root directory and keeps an in-memory index of every
 * file's header. A file holds a magic number, key, tag, content type, server time, ttl, headers
 * and data length, followed by the raw data bytes. initialize must run before use, since it
 * creates the directory or loads the index from the files already there; get, put and remove then
 * keep the index, its recorded sizes and the files in step. Every Cache method is synchronized on
 * the instance.
 */
package com.galdara.taxi.common.network.cache;

import android.content.Context;
import android.util.Log;

import com.galdara.taxi.common.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit.client.Header;

/**
 * Cache implementation that caches files directly onto the hard disk in the specified
 * directory.
 *
 * @see Cache
 */
public class DiskBasedCache implements Cache {

	private static final String TAG = "YP: DiskBasedCache";

	private final File rootDirectory;

	/**
	 * Maps key to header, in insertion order; get consults it before touching disk, so a file not
	 * in the index is never read.
	 */
	private final Map<String, Metadata> metadata = new LinkedHashMap<>(16, 0.5f);

	/**
	 * Sum of whole file lengths, headers included, for every indexed entry.
	 */
	private long totalSize = 0;

	public DiskBasedCache(File rootDirectory) {
		this.rootDirectory = rootDirectory;
	}

	public DiskBasedCache(Context context) {
		// Uses the app's external files directory when one is available, otherwise its internal
		// files directory, with a "cache" subfolder either way.
		this(new File((context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir()), "cache"));
	}

	public File getRootDirectory() {
		return rootDirectory;
	}

	public long getTotalSize() {
		return totalSize;
	}

	@Override
	public synchronized void initialize() {
		// A newly made directory has nothing to load; if it cannot be made, initialize throws.
		if (!rootDirectory.exists()) {
			if (!rootDirectory.mkdirs()) {
				throw new RuntimeException("Cache dir not found");
			}
			return;
		}

		File[] files = rootDirectory.listFiles();
		if (files == null || files.length <= 0) {
			return;
		}

		for (File file : files) {
			Metadata metadata = null;
			try {
				metadata = Metadata.read(file);
				this.metadata.put(metadata.key, metadata);
				totalSize += metadata.total;
			} catch (IOException e) {
				// Files that are unreadable or lack the magic header are deleted during startup.
				if (file != null) file.delete();
			}
		}
	}

	@Override
	public synchronized void close() {
		metadata.clear();
		totalSize = 0;
	}

	@Override
	public synchronized Entry get(String key) {
		Entry entry = null;

		Metadata metadata = this.metadata.get(key);
		if (metadata != null) {
			File file = getFileForKey(key);
			FileInputStream input = null;
			try {
				input = new FileInputStream(file);
				// total minus content is the header length, so a 500-byte file with 420 data bytes
				// skips 80 bytes to reach the data.
				input.skip(metadata.total - metadata.content);
				entry = metadata.toEntry(IoUtils.read(input, metadata.content));
			} catch (IOException e) {
				// A file that cannot be read is dropped from index and disk, and get returns null.
				remove(key);
			} finally {
				IoUtils.closeQuietly(input);
			}
		}

		return entry;
	}

	@Override
	public synchronized void put(String key, Entry entry) {
		File file = getFileForKey(key);
		try {
			Metadata newValue = new Metadata(key, entry);
			newValue.write(file, entry.data);
			// The real size is only known once the file is written, so total stays -1 until here.
			newValue.total = (int) file.length();
			Metadata oldValue = metadata.put(key, newValue);
			// Adds only the difference: replacing a 300-byte file with a 500-byte one raises
			// totalSize by 200.
			totalSize += newValue.total - (oldValue != null ? oldValue.total : 0);
		} catch (IOException e) {
			// A failed write removes the partial file; an index entry left from an earlier put
			// stays until get fails on it and removes it.
			if (file.exists()) file.delete();
		}
	}

	@Override
	public synchronized void invalidate(String key, boolean fullExpire) {
		if (fullExpire) {
			remove(key);
		} else {
			Metadata metadata = this.metadata.get(key);
			if (metadata != null) {
				// Changes only the in-memory header; the file keeps its old ttl, so a later
				// initialize reads that ttl back.
				metadata.ttl = 0;
			}
		}
	}

	@Override
	public synchronized void remove(String key) {
		Metadata removed = metadata.remove(key);
		if (removed != null) {
			totalSize -= removed.total;
		}
		// The file is deleted even when the key was not in the index.
		boolean deleted = getFileForKey(key).delete();
		if (!deleted) {
			Log.d(TAG, String.format("Could not delete cache entry for key=%s, filename=%s", key, getFilenameForKey(key)));
		}
	}

	@Override
	public synchronized void clear() {
		File[] files = rootDirectory.listFiles();
		if (files != null && files.length > 0) {
			for (File file : files) {
				file.delete();
			}
		}
		close();
	}

	private String getFilenameForKey(String key) {
		// Hashes the two halves separately: "abcd" gives "ab" (3105) and "cd" (3169), so the file
		// is 31053169.cache; an odd length puts the extra character in the second half.
		int firstHalfLength = key.intern().length() / 2;
		String localFilename = String.valueOf(key.substring(0, firstHalfLength).hashCode());
		localFilename += String.valueOf(key.substring(firstHalfLength).hashCode());
		return localFilename + ".cache";
	}

	private File getFileForKey(String key) {
		return new File(rootDirectory, getFilenameForKey(key));
	}

	static class Metadata {

		private static final int MAGIC = 0x20140623;

		public String key;

		public String tag;

		public String contentType;

		public long serverTime;

		public long ttl;

		public List<Header> headers;

		public int content;

		public int total;

		private Metadata() {
		}

		public Metadata(String key, Entry entry) {
			this.key = key;
			this.tag = entry.tag;
			this.contentType = entry.contentType;
			this.serverTime = entry.serverTime;
			this.ttl = entry.ttl;
			this.headers = entry.headers;
			this.content = entry.data.length;
			this.total = -1;
		}

		public static Metadata read(File file) throws IOException {
			FileInputStream input = null;
			try {
				input = new FileInputStream(file);
				Metadata metadata = new Metadata();
				if (MAGIC != IoUtils.readInt(input)) {
					throw new IOException();
				}
				metadata.key = IoUtils.readString(input);
				metadata.tag = IoUtils.readString(input);
				metadata.contentType = IoUtils.readString(input);
				metadata.serverTime = IoUtils.readLong(input);
				metadata.ttl = IoUtils.readLong(input);
				metadata.headers = IoUtils.readHeaders(input);
				metadata.content = IoUtils.readInt(input);
				// total covers header and data, which lets get compute where the data begins.
				metadata.total = (int) file.length();
				return metadata;
			} finally {
				IoUtils.closeQuietly(input);
			}
		}

		public Entry toEntry(byte[] data) {
			Entry entry = new Entry();
			entry.data = data;
			entry.tag = tag;
			entry.contentType = contentType;
			entry.serverTime = serverTime;
			entry.ttl = ttl;
			entry.headers = headers;
			return entry;
		}

		public void write(File file, byte[] data) throws IOException {
			FileOutputStream output = null;
			try {
				// Opened without append, so a rewrite for the same key replaces the whole file.
				output = new FileOutputStream(file, false);
				IoUtils.writeInt(output, MAGIC);
				IoUtils.writeString(output, key);
				IoUtils.writeString(output, tag);
				IoUtils.writeString(output, contentType);
				IoUtils.writeLong(output, serverTime);
				IoUtils.writeLong(output, ttl);
				IoUtils.writeHeaders(output, headers);
				IoUtils.writeInt(output, content);
				output.write(data);
			} finally {
				IoUtils.closeQuietly(output);
			}
		}
	}
}
