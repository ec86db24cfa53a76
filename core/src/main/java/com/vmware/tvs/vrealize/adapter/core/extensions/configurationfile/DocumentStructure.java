package com.vmware.tvs.vrealize.adapter.core.extensions.configurationfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the structure of an instance of {@link ConfigurationDocument}
 * 
 * Once the columns for the document have been decided, new rows can be
 * accommodated. Each row is constructed from a list of String values, one
 * per column.
 * 
 *
 */
public class DocumentStructure {
	// column descriptors
	private List<Column> columns;

	/**
	 * DocumentStructure constructor
	 */
	public DocumentStructure() {
		columns = new ArrayList<>();
	}

	/**
	 * Adds a new identifier (key part) column to the document with an empty
	 * description
	 * 
	 * @param name
	 *            the column name
	 * @param type
	 *            the column type
	 */
	public void addIdentifier(String name, Column.Type type) {
		addColumn(name, type, true, "");
	}

	/**
	 * Adds a new identifier (key part) column to the document.
	 * 
	 * @param name
	 *            the column name
	 * @param type
	 *            the column type
	 * @param description
	 *            the column description
	 */
	public void addIdentifier(String name, Column.Type type, String description) {
		addColumn(name, type, true, description);
	}

	/**
	 * Adds a new configuration column to the document. This column will not be
	 * part of the identifiers/key.
	 * 
	 * @param name
	 *            the column name
	 * @param type
	 *            the column type
	 */
	public void addConfiguration(String name, Column.Type type) {
		addColumn(name, type, false, "");
	}

	/**
	 * Adds a new configuration column to the document. This column will not be
	 * part of the identifiers/key.
	 * 
	 * @param name
	 *            the column name
	 * @param type
	 *            the column type
	 * @param description
	 *            the column description
	 */
	public void addConfiguration(String name, Column.Type type, String description) {
		addColumn(name, type, false, description);
	}

	/**
	 * Adds a new column to the document at the next index.
	 * 
	 * @param name the column name
	 * @param type the column type
	 * @param isPartOfKey if true, then the column should be used as part of the key (i.e. considered an identifier)
	 * @param description the column description
	 */
	private void addColumn(String name, Column.Type type, boolean isPartOfKey, String description) {
		// The index is the current list size, so columns are numbered 0, 1, 2 in the order they
		// are added; add all columns before creating rows.
		columns.add(new Column(name, type, isPartOfKey, description, columns.size()));
	}

	/**
	 * A method to get column information
	 * 
	 * @param columnIndex
	 *            the index of the column to return
	 * @return the {@link Column} at the specified index
	 */
	public Column getColumn(int columnIndex) {
		return columns.get(columnIndex);
	}
	
	/**
	 * A method to get column information
	 * 
	 * @param columnName
	 *            the name of the column to return (case-insensitive)
	 * @return the {@link Column} if found, or null if not found
	 */
	public Column getColumnInfo(String columnName) {
		for(Column column : columns) {
			// Names are matched ignoring case, so two names differing only in case resolve to the
			// first one added.
			if (column.getName().equalsIgnoreCase(columnName)) {
				return column;
			}
		}
		return null;
	}

	/**
	 * Returns a list of columns in the document.
	 * 
	 * @return the columns
	 */
	public List<Column> getColumns() {
		// The live list is returned; changing it directly would bypass the index numbering kept by
		// addColumn.
		return columns;
	}

	/**
	 * Returns the number of columns in the structure.
	 * 
	 * @return the number of columns
	 */
	public Integer numberOfColumns() {
		return columns.size();
	}

}
