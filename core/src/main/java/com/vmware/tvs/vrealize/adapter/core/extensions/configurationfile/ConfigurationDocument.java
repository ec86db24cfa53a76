package com.vmware.tvs.vrealize.adapter.core.extensions.configurationfile;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An in-memory representation of the configuration file.  This
 * class handles reading the file from, and writing the file to, disk.
 * 
 */
public class ConfigurationDocument {
	// Logger
	private final Logger logger;

	// A mapping of configuration file keys to configuration file entries/rows
	private Map<String, Row> configurationEntries;

	// The DocumentStructure associated with this file
	private DocumentStructure structure;
	
	// The configuration serializer
	private ConfigurationSerializer serializer;

	/**
	 * The ConfigurationDocument constructor.
	 * 
	 * @param loggerFactory
	 *            the active instance of an AdapterLoggerFactory
	 * @param structure
	 *            the structure for this file
	 */
	public ConfigurationDocument(AdapterLoggerFactory loggerFactory, DocumentStructure structure) {
		logger = loggerFactory.getLogger(ConfigurationDocument.class);

		this.structure = structure;

		configurationEntries = new HashMap<>();
		
		serializer = new ConfigurationSerializer(loggerFactory);
	}

	/**
	 * Reads the configuration file content into memory. This replaces any
	 * entries already in memory.
	 */
	public void read(String fileName) {
		serializer.deserializeInto(this, fileName);
	}

	/**
	 * Writes the configuration file contents to disk.
	 */
	public void write(String fileName) {
		serializer.serialize(this, fileName);
	}

	/**
	 * Adds a new entry to this document with the column values supplied. The
	 * supplied values must respect the document's structure.
	 * 
	 * This will NOT overwrite any existing values in the document.
	 * 
	 * @param columnValues
	 *            the values for this entry
	 */
	public void addEntry(String... columnValues) {
		try {
			// Arrays.asList wraps the varargs array without copying, so the Row keeps the caller's
			// array as its backing list.
			Row entry = new Row(structure, Arrays.asList(columnValues));
			
			addEntry(entry);
		} catch (InstantiationException e) {
			// A wrong value count surfaces as IllegalArgumentException from Row, which is not
			// caught here and reaches the caller.
			logger.error(e.getLocalizedMessage());
			logger.debug("Stack trace:", e);
		}
	}

	/**
	 * Adds a new entry to this document. The supplied entry's structure must
	 * match the structure for this document.
	 * 
	 * This will NOT overwrite any existing values in the document.
	 * 
	 * @param entry
	 *            the new entry
	 */
	public void addEntry(Row entry) {
		// The first entry for a key wins; while reading a file, later duplicate lines are logged
		// and dropped.
		if (configurationEntries.containsKey(entry.getKey())) {
			logger.debug(String.format(Locale.US,
					"The configuration already contains an entry for entry key %s.  Using the original values.",
					entry.getKey()));
		} else {
			configurationEntries.put(entry.getKey(), entry);
		}
	}

	/**
	 * Updates an existing entry to this document with the column values
	 * supplied. The supplied values must respect the document's structure.
	 * 
	 * @param columnValues
	 *            the values for this entry
	 */
	public void updateEntry(String... columnValues) {
		try {
			// Same rules as addEntry: only InstantiationException is caught, a wrong value count
			// propagates.
			Row entry = new Row(structure, Arrays.asList(columnValues));
			
			updateEntry(entry);
		} catch (InstantiationException e) {
			logger.error(e.getLocalizedMessage());
			logger.debug("Stack trace:", e);
		}
	}

	/**
	 * Adds or replaces an entry in this document. The supplied entry's
	 * structure must match the structure for this document.
	 * 
	 * @param entry
	 *            the new entry
	 */
	public void updateEntry(Row entry) {
		// Unlike addEntry, this replaces any existing entry with the same key.
		configurationEntries.put(entry.getKey(), entry);
	}

	/**
	 * Returns whether or not configuration data exists for the specified row
	 * identifier in this config.
	 * 
	 * @param keyValues
	 *            the values used to construct the entry key
	 * @return true if the entry is in the configuration file, false otherwise.
	 */
	boolean containsEntry(String... keyValues) {
		// Key values must be given in the same order as the key columns appear in the structure,
		// since createKey just joins them.
		String key = Row.createKey(keyValues);

		return (configurationEntries.get(key) != null);
	}

	/**
	 * Returns whether or not configuration data exists for the specified key in
	 * this config.
	 * 
	 * @param key
	 *            the key for the entry
	 * @return true if an entry for the key is in the configuration file, false
	 *         otherwise.
	 */
	boolean containsEntry(String key) {
		// The key must already be in Row.getKey form, each key value followed by the separator,
		// e.g. "a|b|".
		return (configurationEntries.get(key) != null);
	}

	/**
	 * Returns the configuration entry for the provided identifiers.
	 * 
	 * @param keyValues
	 *            an array of values. These will be used to construct a key for
	 *            lookup
	 * @return the requested entry
	 */
	public Row getEntry(String... keyValues) {
		String key = Row.createKey(keyValues);

		Row entry = configurationEntries.get(key);

		if (entry == null) {
			// A miss is only logged; callers must handle the null return.
			logger.warn("Could not find configuration entry for key " + key);
		}

		return entry;
	}

	/**
	 * Returns the configuration entry for the provided key.
	 * 
	 * @param key
	 *            the key for the entry of interest
	 * @return the requested entry
	 */
	public Row getEntry(String key) {
		Row entry = configurationEntries.get(key);

		if (entry == null) {
			logger.warn("Could not find configuration entry for key " + key);
		}

		return entry;
	}

	/**
	 * Provides the collection of configuration file keys.
	 * 
	 * @return the configuration file keys (unsorted)
	 */
	public Collection<String> getKeys() {
		// This is a live view of the map, so it reflects later adds and clears.
		return configurationEntries.keySet();
	}

	/**
	 * Provides a sorted copy of the configuration file keys.
	 * 
	 * @return the configuration file keys
	 */
	public List<String> getSortedKeys() {
		List<String> sortedKeys = new ArrayList<>(getKeys());

		Collections.sort(sortedKeys);

		return sortedKeys;
	}

	/**
	 * Provides the collection containing the configuration entries (rows)
	 * for this configuration file.
	 * 
	 * @return the configuration file entries (rows)
	 */
	public Collection<Row> getRows() {
		// Live view in map order, not sorted; use getSortedKeys for a stable order.
		return configurationEntries.values();
	}

	/**
	 * Provides the number of rows in this configuration file.
	 * 
	 * @return the size of this document
	 */
	public int size() {
		return configurationEntries.size();
	}

	/**
	 * Provides the structure for this configuration document.
	 * 
	 * @return the document structure
	 */
	public DocumentStructure getStructure() {
		return structure;
	}

	/**
	 * Clears out the configuration entries
	 */
	public void clear() {
		configurationEntries.clear();
	}
}
