package com.vmware.tvs.vrealize.adapter.core.extensions.configurationfile;

/**
 * Describes a single column of a {@link DocumentStructure}.
 *
 */
public class Column {
	// column name
	private String name;

	// column type
	private Type type;

	// flag indicating whether or not this column is part of the key
	private Boolean isPartOfKey;

	// column description
	private String description;

	// column index
	private Integer index;

	// the types available for a column
	public enum Type {
		/**
		 * Boolean cells hold the ROW_SELECTION marker for true and anything else, including blank,
		 * for false; Double cells that fail to parse read as 0.0.
		 */
		String, Double, Boolean
	}

	/**
	 * Column constructor
	 *
	 * @param name
	 *            Column name
	 * @param type
	 *            Column type
	 * @param isPartOfKey
	 *            boolean indicating whether or not this column is part of the
	 *            key
	 * @param description
	 *            Column description
	 * @param index
	 *            Column index
	 */
	public Column(String name, Type type, Boolean isPartOfKey, String description, Integer index) {
		this.name = name;
		this.type = type;
		this.isPartOfKey = isPartOfKey;
		this.description = description;
		// The index is the position used by Row.getValue, so it must match the column's place in
		// its DocumentStructure.
		this.index = index;
	}

	/**
	 *
	 * @return the column name
	 */
	public String getName() {
		return name;
	}

	/**
	 *
	 * @return the column type
	 */
	public Type getType() {
		return type;
	}

	/**
	 *
	 * @return the column description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 *
	 * @return True if the column is part of the key, false otherwise
	 */
	public Boolean isPartOfKey() {
		// Returns the boxed value as given; a null passed to the constructor makes callers that
		// unbox it throw.
		return isPartOfKey;
	}

	/**
	 *
	 * @return the column index
	 */
	public Integer getIndex() {
		return index;
	}
}
