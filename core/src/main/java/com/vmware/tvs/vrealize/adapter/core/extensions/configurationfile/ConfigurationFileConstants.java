package com.vmware.tvs.vrealize.adapter.core.extensions.configurationfile;

public class ConfigurationFileConstants {
	
	// column separator
	public static final String COLUMN_SEPARATOR = "|";
	
	// column separator escaped for use in regular expressions
	public static final String ESCAPED_COLUMN_SEPARATOR = "\\|";
	
	// value indicating true/enabled in a Boolean column
	public static final String ROW_SELECTION = "X";

	// comment character
	public static final String COMMENT_CHAR = "#";

	/**
	 * Platform dependent, so files written on one system may use a different line ending than
	 * another.
	 */
	public static final String LINE_SEPARATOR = 
			System.getProperty("line.separator");
	
}
