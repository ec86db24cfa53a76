package com.vmware.tvs.vrealize.adapter.core.extensions.configurationfile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * A single row of the configuration file
 * 
 */
public class Row implements Comparable<Row> {
	// A list of field values (Strings) for the configuration row
	private List<String> configurationFieldValues;

	// Each configuration entry is associated with a structure (DocumentStructure)
	private DocumentStructure documentStructure;

	// The configuration file key for this entry
	private String key;

	/**
	 * The Row constructor that accepts values for each of the columns of the
	 * configuration file.
	 * 
	 * @param documentStructure
	 *            the structure of the document for this row (number and types
	 *            of columns)
	 * @param values
	 *            a List of values supplied as Strings. Number must match the
	 *            number of columns defined in the documentStructure object
	 * @throws IllegalArgumentException
	 *             thrown if the number of values does not match the number of
	 *             columns
	 */
	public Row(DocumentStructure documentStructure, List<String> values) throws InstantiationException, IllegalArgumentException {
		this.documentStructure = documentStructure;

		// If the caller supplied us with a bunch of values, we must
		// check them against the documentStructure supplied
		if (values.size() == documentStructure.numberOfColumns()) {
			// The list is kept as given, not copied; the caller's later changes show up in this
			// row.
			configurationFieldValues = values;
		} else {
			throw new IllegalArgumentException("Wrong number of arguments to Row().  Found " + values.size()
					+ ", expected " + documentStructure.numberOfColumns());
		}
	}

	/**
	 * Creates a Row from a line in a file.
	 * 
	 * This will remove all leading and trailing whitespace from column values.
	 * 
	 * @param documentStructure
	 * @param line
	 * @throws ParseException
	 *             thrown if the line does not contain the correct number of
	 *             columns or a key column is empty
	 */
	public Row(DocumentStructure documentStructure, String line) throws InstantiationException, ParseException {
		this.documentStructure = documentStructure;

		configurationFieldValues = new ArrayList<>();

		// ensure that each field has at least one character (or whitespace)
		// so that empty fields, including trailing ones, survive the split
		String lineWithAtLeastOneCharPerField = line.replaceAll(ConfigurationFileConstants.ESCAPED_COLUMN_SEPARATOR, "\\| ");

		// split the line into its columns
		String[] split = lineWithAtLeastOneCharPerField.split(ConfigurationFileConstants.ESCAPED_COLUMN_SEPARATOR);

		// verify the size of the split matches the size of the DocumentStructure columns
		if (split.length != documentStructure.numberOfColumns()) {
			// Offset 0 is used because no position within the line is tracked.
			throw new ParseException(
					String.format(Locale.US, "Expected to find <%s> columns, found <%s> instead.",
							documentStructure.numberOfColumns(), split.length),
					0);
		}

		// now trim any leading or trailing whitespace for each column
		// (i.e. not on interior whitespace)
		for (int i = 0; i < documentStructure.numberOfColumns(); i++) {
			// trim the whitespace
			String column = split[i].trim();

			// check if this is empty and part of the key
			if (column.isEmpty() && documentStructure.getColumn(i).isPartOfKey()) {
				// empty entry that is part of the key, throw an exception with
				// the associated info
				throw new ParseException(String.format(Locale.US,
						"Configuration key for column " + documentStructure.getColumn(i).getName() + " is empty."), 0);
			}

			// Non-key columns may be empty; only key columns are required to have a value.
			configurationFieldValues.add(column);
		}
	}

	/**
	 * Returns the row key for this object. This is based off of the values for
	 * the columns defined as part of the key in the configuration file
	 * structure.
	 * 
	 * Modifications require editing this method directly or sub-classing this
	 * Row class.
	 * 
	 * @return the key for the configuration row
	 */
	public String getKey() {
		// The key is computed once and cached, which is only correct because the values are not
		// changed after construction.
		if (key == null) {
			key = "";
			for (Column column : documentStructure.getColumns()) {
				if (column.isPartOfKey()) {
					// Each key value is followed by the separator, e.g. key columns "host" and
					// "port" with values "a" and "1" give "a|1|", matching createKey.
					key += this.getString(column.getName()) + ConfigurationFileConstants.COLUMN_SEPARATOR;
				}
			}
		}

		return key;
	}
	
	/**
	 * Generates a valid configuration file key using the passed String values.
	 * 
	 * @param keyValues the values to use to generate a key
	 * @return the String representing the key
	 */
	public static String createKey(String[] keyValues) {
		String key = "";

		for (String value : keyValues) {
			// Produces the same form as getKey, e.g. {"a","1"} gives "a|1|"; an empty array gives
			// an empty key.
			key += (value + ConfigurationFileConstants.COLUMN_SEPARATOR);
		}

		return key;
	}

	@Override
	public int compareTo(Row other) {
		// Rows order by their key strings, so comparison is lexical, e.g. "10|" sorts before "9|".
		return new CompareToBuilder().append(this.getKey(), other.getKey()).toComparison();
	}

	/**
	 * Returns the value of the entry at columnIndex
	 * 
	 * @param columnIndex
	 *            the zero-based column index
	 * @return the value found at columnIndex, or an empty string if there is no such column
	 */
	public String getValue(int columnIndex) {
		// Out of range indexes return an empty string instead of throwing.
		if (columnIndex < 0 || columnIndex >= this.configurationFieldValues.size()) {
			return "";
		}

		return this.configurationFieldValues.get(columnIndex);
	}

	/**
	 * Returns the value of the entry at the given column name.
	 * 
	 * @param column
	 *            the name of the column
	 * @return the value as a string
	 * @throws IllegalArgumentException
	 *             if there is no such column header
	 */
	public String getString(String column) {
		Column info = this.documentStructure.getColumnInfo(column);

		if (info == null) {
			throw new IllegalArgumentException("Invalid column name: " + column);
		} else if (info.getType() == Column.Type.String) {
			// Both branches return the raw text, so any column type can be read as a string.
			return getValue(info.getIndex());
		} else {
			return getValue(info.getIndex());
		}
	}

	/**
	 * Returns the value of the entry at the given column name.
	 * 
	 * @param column
	 *            the name of the column
	 * @return the value as a Double
	 */
	public Double getDouble(String column) {
		Column info = this.documentStructure.getColumnInfo(column);

		if (info == null) {
			throw new IllegalArgumentException("Invalid column name: " + column);
		} else if (info.getType() == Column.Type.Double) {
			try {
				// Parsing uses Double.parseDouble, which is locale independent, so a decimal comma
				// like "1,5" fails and falls back to 0.0.
				return Double.parseDouble(getValue(info.getIndex()));
			} catch (NumberFormatException e) {
				// unable to parse the value as a double, return 0.0
			}
		}
		
		// Also returned when the column is not of type Double, so 0.0 cannot be told apart from a
		// real zero.
		return 0.0;
	}

	/**
	 * Returns the value of the entry at the given column name.
	 * 
	 * @param column
	 *            the name of the column
	 * @return the value as a boolean
	 */
	public Boolean getBoolean(String column) {
		Column info = this.documentStructure.getColumnInfo(column);

		if (info == null) {
			throw new IllegalArgumentException("Invalid column name: " + column);
		} else if (info.getType() == Column.Type.Boolean) {
			// Matching is exact and case sensitive; "x" or "true" read as false.
			return getValue(info.getIndex()).equals(ConfigurationFileConstants.ROW_SELECTION);
		}

		return false;
	}

	/**
	 * Gets the structure of this row
	 * 
	 * @return the structure of this row
	 */
	public DocumentStructure getStructure() {
		return documentStructure;
	}
}
