package com.vmware.tvs.vrealize.adapter.core.extensions.configurationfile;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Semaphore;

/**
 * Reads a {@link ConfigurationDocument} from, and writes it to, a
 * configuration file on disk.
 * 
 */
public class ConfigurationSerializer {
	// Mutex semaphore
	private static final Semaphore semaphore = new Semaphore(1, true);
	
	// Logger Factory
	private final AdapterLoggerFactory loggerFactory;
	
	// Logger
	private final Logger logger;

	// The name of the configuration file
	private String configurationFileName;

	/**
	 * The ConfigurationSerializer constructor.
	 * 
	 * @param loggerFactory
	 *            the active instance of an AdapterLoggerFactory
	 */
	public ConfigurationSerializer(AdapterLoggerFactory loggerFactory) {
		this.loggerFactory = loggerFactory;
		
		this.logger = this.loggerFactory.getLogger(ConfigurationSerializer.class);

		this.configurationFileName = "";
	}
	
	/**
	 * Serializes the {@link ConfigurationDocument} to the file specified.
	 * 
	 * @param configurationDocument
	 *            the document to write
	 * @param configurationFileName
	 *            the path and name of the file to write
	 */
	public void serialize(ConfigurationDocument configurationDocument, String configurationFileName) {
		try {
			// ensure only one serialize and deserialize operation can run at a time
			semaphore.acquireUninterruptibly();
			
			// set the name of the configuration file, under the lock so no other call changes it
			setConfigurationFileName(configurationFileName);
			
			serialize(configurationDocument);
		} finally {
			semaphore.release();
		}
	}

	/**
	 * Deserializes the {@link ConfigurationDocument} associated with the configuration file specified.
	 * 
	 * @param structure
	 *            the structure of the document
	 * @param configurationFileName
	 *            the path and name of the file to read
	 */
	public ConfigurationDocument deserialize(DocumentStructure structure, String configurationFileName) {
		try {
			// ensure only one serialize and deserialize operation can run at a time
			semaphore.acquireUninterruptibly();
			
			// set the name of the configuration file, under the lock so no other call changes it
			setConfigurationFileName(configurationFileName);
			
			ConfigurationDocument configurationDocument = new ConfigurationDocument(this.loggerFactory, structure);
			
			deserialize(configurationDocument);
			
			return configurationDocument;
		} finally {
			semaphore.release();
		}
	}

	/**
	 * Deserializes the provided {@link ConfigurationDocument} for the configuration file specified.
	 * 
	 * @param configurationDocument
	 *            the document to place the deserialized data into
	 * @param configurationFileName
	 *            the path and name of the file to read
	 */
	public void deserializeInto(ConfigurationDocument configurationDocument, String configurationFileName) {
		try {
			// ensure only one serialize and deserialize operation can run at a time
			semaphore.acquireUninterruptibly();
			
			// set the name of the configuration file, under the lock so no other call changes it
			setConfigurationFileName(configurationFileName);
			
			deserialize(configurationDocument);
		} finally {
			semaphore.release();
		}
	}
	
	/**
	 * Pads the given string to the provided maximum size
	 * 
	 * @param value
	 *            the param to pad
	 * @param maxLength
	 *            what the string length should be
	 * @return a string that has been padded to ensure that is matches the max
	 *         size for a column
	 */
	public static String pad(String value, int maxLength) {
		StringBuilder column = new StringBuilder();

		column.append(value);
		for (int i = value.length(); i < maxLength; i++) {
			column.append(" ");
		}

		return column.toString();
	}

	/**
	 * Sets the current configuration file name
	 * 
	 * @param configurationFileName the name of the configuration file
	 */
	private void setConfigurationFileName(String configurationFileName) {
		this.configurationFileName = configurationFileName;
	}

	/**
	 * Writes the configuration file contents to disk.
	 * 
	 * @param configurationDocument the {@link ConfigurationDocument} to serialize
	 */
	private void serialize(ConfigurationDocument configurationDocument) {
		String output = "";

		// File to use to write the configuration file
		File file = new File(this.configurationFileName);

		// FileOutputStream used to write to the file
		FileOutputStream fileOutputStream = null;
		
		// Attempt to create the FileOutputStream
		try {
			fileOutputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			logger.error(String.format(Locale.US, "FileNotFoundException encountered when attempting to create a new FileOutputStream."));
			logger.debug(String.format(Locale.US, "Stack trace:"), e);
			
			return;
		}

		// get the header for this default configuration file
		output += getFileHeader(configurationDocument.getStructure());

		// For each column in the document, determine the maximum column lengths
		// for the column for every row in the configurationDocument
		List<Integer> maxColumnLengths = new ArrayList<>();

		// track the max lengths for the columns
		for (Column column : configurationDocument.getStructure().getColumns()) {
			Integer maxLength = column.getName().length();
			for (Row row : configurationDocument.getRows()) {
				// value of this column in the row
				String columnValue = row.getString(column.getName());

				if (columnValue.isEmpty() || columnValue.length() <= maxLength) {
					continue;
				}
				// the value is longer than anything seen so far in this column
				maxLength = columnValue.length();
			}
			maxColumnLengths.add(maxLength);
		}

		output += getColumnHeader(configurationDocument.getStructure(), maxColumnLengths);

		// for each configuration entry, format the output
		int counter = 1;
		for (String key : configurationDocument.getSortedKeys()) {
			Row entry = configurationDocument.getEntry(key);

			if (entry == null) {
				continue;
			}

			output += toString(entry, maxColumnLengths);

			// this is not the last entry, so we need to break to line up with comments
			if (counter < configurationDocument.size()) {
				output += String.format(Locale.US, " %s", ConfigurationFileConstants.LINE_SEPARATOR);
			}

			counter++;
		}

		// Write to the file
		try {
			fileOutputStream.write(output.getBytes());
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			logger.error(String.format(Locale.US, "IOException encountered when attempting to write to the file [%s].", this.configurationFileName));
			logger.debug(String.format(Locale.US, "Stack trace:"), e);
			
			try {
				fileOutputStream.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Reads the configuration file from disk and populates the
	 * {@link ConfigurationDocument}.
	 * 
	 * @param configurationDocument the {@link ConfigurationDocument} to serialize into
	 */
	private void deserialize(ConfigurationDocument configurationDocument) {
		// File to use to read the configuration file
		File file = new File(this.configurationFileName);

		// Clear out the current entries if any
		configurationDocument.clear();

		// Verify that all is as expected before doing I/O operations
		if (!file.isFile()) {
			logger.error(String.format(Locale.US, "No configuration file [%s] was found.", this.configurationFileName));
			return;
		}

		if (!file.canRead()) {
			logger.error(String.format(Locale.US, "Unable to read configuration file [%s].", this.configurationFileName));
			return;
		}

		if (!file.canWrite()) {
			logger.error(String.format(Locale.US, "Unable to write to configuration file [%s].", this.configurationFileName));
			return;
		}

		Scanner scanner;
		int counter = 0;

		try {
			// Scanner used to read the file
			scanner = new Scanner(file);
		} catch (FileNotFoundException e) {
			logger.error(
					String.format(Locale.US, "Error encountered while attempting to create a scanner to read [%s].",
							this.configurationFileName),
					e);
			logger.debug(String.format(Locale.US, "Stack trace:"), e);

			return;
		}

		// read all the lines from the file
		while (scanner.hasNext()) {
			// get the next line and trim leading and trailing whitespace
			String line = scanner.nextLine().trim();

			// Increment the counter
			counter++;

			// handle inline comments (all characters up to the comment
			// character will be added to the entry to add)
			if (line.contains(ConfigurationFileConstants.COMMENT_CHAR)) {
				line = line.substring(0, line.indexOf(ConfigurationFileConstants.COMMENT_CHAR));
			}

			// skip empty lines
			if (line.isEmpty()) {
				continue;
			}

			try {
				Row entry = new Row(configurationDocument.getStructure(), line);
				configurationDocument.addEntry(entry);
			} catch (Exception e) {
				// report on the parse error and continue to the next line
				logger.error(String.format(Locale.US, "Parse error on line [%s]: %s", counter,
						e.getLocalizedMessage()), e);
				logger.debug(String.format(Locale.US, "Stack trace:"), e);
			}
		}

		scanner.close();
	}

	/**
	 * Produces a header for the configuration file and populates it with helpful information
	 * about the columns available and the expected data types for each column present.
	 * 
	 * @param structure the {@link DocumentStructure} for the configuration document
	 * @return the header for the configuration file as a string
	 */
	private String getFileHeader(DocumentStructure structure) {
		String header = "";
		
		String columnNames = "";
		
		int maxColumnNameLength = 0;
		
		String lineSeparator = ConfigurationFileConstants.LINE_SEPARATOR;

		header += String.format(Locale.US, "%s%s", ConfigurationFileConstants.COMMENT_CHAR, lineSeparator);
		header += String.format(Locale.US, "%s Columns:%s", ConfigurationFileConstants.COMMENT_CHAR, lineSeparator);

		for (Column column : structure.getColumns()) {
			columnNames += " " + column.getName() + " " + ConfigurationFileConstants.COLUMN_SEPARATOR;
			
			if(column.getName().length() > maxColumnNameLength) {
				maxColumnNameLength = column.getName().length();
			}
		}
		if (!columnNames.equals("")) {
			columnNames = columnNames.substring(0, columnNames.length() - 1);
		}

		header += String.format(Locale.US, "%s%s%s", ConfigurationFileConstants.COMMENT_CHAR, columnNames, lineSeparator);
		header += String.format(Locale.US, "%s%s", ConfigurationFileConstants.COMMENT_CHAR, lineSeparator);
		
		for (Column column : structure.getColumns()) {
			String columnInfo = "Column " + pad(column.getName(), maxColumnNameLength) + " :: ";
	
			switch (column.getType()) {
				case Boolean:
					columnInfo += String.format(Locale.US, "Boolean :: ");
					break;
				case Double:
					columnInfo += "Double  :: ";
					break;
				case String:
					columnInfo += "String  :: ";
					break;
				default:
					break;
			}
	
			if (column.isPartOfKey()) {
				columnInfo += "Identifier (Do Not Edit) ";
			} else {
				columnInfo += "User Configurable Field ";
	
				if (column.getType() == Column.Type.Boolean) {
					columnInfo += String.format("(use '%s' for true/enabled, blank for false/disabled)",
							ConfigurationFileConstants.ROW_SELECTION);
				}
			}

			header += String.format(Locale.US, "%s %s%s", ConfigurationFileConstants.COMMENT_CHAR, columnInfo, lineSeparator);
	
			if (column.getDescription() != null && !"".equals(column.getDescription())) {
				header += String.format(Locale.US, "%s   * %s%s", ConfigurationFileConstants.COMMENT_CHAR, column.getDescription(), lineSeparator);
			}
	
			header += String.format(Locale.US, "%s%s", ConfigurationFileConstants.COMMENT_CHAR, lineSeparator);
		}

		header += String.format(Locale.US, "%s%s", ConfigurationFileConstants.COMMENT_CHAR, lineSeparator);
		
		return header;
	}

	/**
	 * Produces a header row that explains the contents of the configuration 
	 * file to the user.
	 * 
	 * @param structure the definitions for a configuration document
	 * @param maxColumnSizes the maximum row sizes determined by evaluating the configuration document
	 * @return a Header row that explains the contents of the configuration file
	 */
	private String getColumnHeader(DocumentStructure structure, List<Integer> maxColumnSizes) {
		if (maxColumnSizes.size() != structure.numberOfColumns()) {
			throw new IllegalArgumentException("Wrong number of columns in argument");
		}

		// the string builder to store the header
		StringBuilder columnHeader = new StringBuilder();

		// a length counter
		int totalLength = 0;

		// add the line
		columnHeader.append(String.format(Locale.US, "%s%s", ConfigurationFileConstants.COMMENT_CHAR,
				ConfigurationFileConstants.LINE_SEPARATOR));

		// start with the start-of-line comment character
		columnHeader.append(String.format(Locale.US, "%s", ConfigurationFileConstants.COMMENT_CHAR));

		// start the column headers with the first column
		for (int i = 0; i < structure.numberOfColumns(); i++) {
			// column name
			String columnString = structure.getColumn(i).getName();
			// max length determined by looking at the entries
			int maxLength = maxColumnSizes.get(i);

			if (i > 0) {
				// get a space separator since this is not the first column
				columnHeader.append(" ");
				
				// update the length counter
				totalLength += 1;
			}
			
			// update the length counter
			totalLength += maxLength;

			// add the name padded to be as wide as the widest member of the
			// column in the configuration document
			columnHeader.append(pad(columnString, maxLength));

			if (i < structure.numberOfColumns() - 1) {
				// add the column separator and pad on the side, but only for
				// interior separators (i.e. not the one after the last column)
				columnHeader.append(" " + ConfigurationFileConstants.COLUMN_SEPARATOR);
				
				// update the length counter
				totalLength += 2;
			}
		}

		// add the line
		columnHeader.append(String.format(Locale.US, "%s", ConfigurationFileConstants.LINE_SEPARATOR));
		columnHeader.append(String.format(Locale.US, "%s", ConfigurationFileConstants.COMMENT_CHAR));

		for (int i = 0; i < totalLength; i++) {
			columnHeader.append("-");
		}

		columnHeader.append(String.format(Locale.US, "%s", ConfigurationFileConstants.LINE_SEPARATOR));

		// return the header
		return columnHeader.toString();
	}

	/**
	 * Formats the configuration entry for serialization.  This will ensure that all configuration file
	 * entries in the string output are using the same columns.  This method 
	 * will not add a newline after the string representation.
	 * 
	 * @param entry the row to format
	 * @return the entry printed as a string
	 */
	private String toString(Row entry) {
		List<Integer> lengths = new ArrayList<Integer>();

		for (Column column : entry.getStructure().getColumns()) {
			lengths.add(entry.getValue(column.getIndex()).length());
		}

		return this.toString(entry, lengths);
	}

	/**
	 * Formats the configuration entry for serialization.  This will ensure that all configuration file
	 * entries in the string output are using the same columns.  This method 
	 * will not add a newline after the string representation.
	 * 
	 * @param entry the row to format
	 * @param maxLengthPerColumn a list which holds the max length per column
	 * @return the entry printed as a string
	 */
	private String toString(Row entry, List<Integer> maxLengthPerColumn) {
		DocumentStructure documentStructure = entry.getStructure();

		if (maxLengthPerColumn.size() != documentStructure.numberOfColumns()) {
			throw new IllegalArgumentException("Wrong number of columns in argument");
		}

		StringBuilder row = new StringBuilder();

		for (int i = 0; i < documentStructure.numberOfColumns(); i++) {
			String value = entry.getValue(i);
			int maxLength = maxLengthPerColumn.get(i);

			// every column except for the last one should include the column separator
			row.append(" ").append(pad(value, maxLength));
			
			if (i < documentStructure.numberOfColumns() - 1) {
				row.append(" " + ConfigurationFileConstants.COLUMN_SEPARATOR);
			}
		}

		return row.toString();
	}
}
