package com.galdara.taxi.common.network.cache;

import java.util.Collections;
import java.util.List;

import retrofit.client.Header;

public interface Cache {

	/**
	 * Retrieves an entry from the cache.
	 *
	 * @param key Cache key
	 *
	 * @return An {@link Entry} or null in the event of a cache miss
	 */
	public Entry get(String key);

	/**
	 * Adds or replaces an entry to the cache.
	 *
	 * @param key Cache key
	 * @param entry Data to store and metadata for cache coherency, TTL, etc.
	 */
	public void put(String key, Entry entry);

	/**
	 * Performs any potentially long-running actions needed to initialize the cache.
	 */
	public void initialize();

	/**
	 * Invalidates an entry in the cache.
	 *
	 * @param key Cache key
	 * @param fullExpire True to fully expire the entry, false to soft expire
	 */
	public void invalidate(String key, boolean fullExpire);

	/**
	 * Removes an entry from the cache.
	 *
	 * @param key Cache key
	 */
	public void remove(String key);

	/**
	 * Empties the cache.
	 */
	public void clear();

	/**
	 * Drops the in-memory state of the cache.
	 */
	public void close();

	/**
	 * Data and metadata for an entry returned by the cache.
	 */
	public static class Entry {
		/** The data returned from cache. */
		public byte[] data;

		/** ETag or other entity tag for cache coherency. */
		public String tag;

		/** Content type of the cached response. */
		public String contentType;

		/** Date of this response as reported by the server. */
		public long serverTime;

		/** TTL after which this entry will be considered expired. */
		public long ttl;

		/** HTTP headers associated with this response. */
		public List<Header> headers = Collections.emptyList();

		/**
		 * @return True if the entry is expired
		 */
		public boolean isExpired() {
			// ttl is an absolute epoch-millisecond deadline, not a duration. A ttl of 0 therefore
			// always counts as expired.
			return this.ttl < System.currentTimeMillis();
		}

		/**
		 * @return True if a refresh is needed from the original data source
		 */
		public boolean refreshNeeded() {
			// This always returns false, so no entry ever asks for a refresh through this check.
			return false;
		}

	}

}
