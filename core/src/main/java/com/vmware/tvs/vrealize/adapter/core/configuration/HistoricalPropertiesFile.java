/*
 * Supplies the historical collection settings, creating historical.properties in the configuration
 * directory with defaults when that file does not exist. Each getter rereads the file before
 * parsing, so edits take effect on the next call. An integer setting that cannot be parsed falls
 * back to its default.
 */
package com.vmware.tvs.vrealize.adapter.core.configuration;

import com.vmware.vrops.logging.AdapterLoggerFactory;

/**
 * Properties file holding the settings for historical collection.
 */
public class HistoricalPropertiesFile extends PropertiesFile {
   private static final String HISTORICAL_PROPERTIES_FILE_PATH = "historical.properties";
   private static final String HISTORICAL_PROPERTIES_FILE_DESCRIPTION = "Historical Collection Properties";

   private static final String HISTORIC_MODE_ENABLED = "historicModeEnabled";
   private static final String HOURS_OF_DATA_TO_COLLECT_ON_INSTALL = "hoursOfDataToCollectOnInstall";
   private static final String HISTORICAL_DATA_CHUNK_SIZE_IN_MINUTES = "historicalDataChunkSizeInMinutes";
   private static final String MISSED_COLLECTIONS_BEFORE_HISTORIC_MODE = "missedCollectionsBeforeHistoricMode";

   private static final String HISTORIC_MODE_ENABLED_DEFAULT = "false";
   private static final String HOURS_OF_DATA_TO_COLLECT_ON_INSTALL_DEFAULT = "0";
   private static final String HISTORICAL_DATA_CHUNK_SIZE_IN_MINUTES_DEFAULT = "60";
   private static final String MISSED_COLLECTIONS_BEFORE_HISTORIC_MODE_DEFAULT = "2";

   public HistoricalPropertiesFile(AdapterLoggerFactory loggerFactory, String confDirectory) {
      // The directory string is joined straight onto the file name, so it must end with a path
      // separator.
      super(loggerFactory, confDirectory + HISTORICAL_PROPERTIES_FILE_PATH, HISTORICAL_PROPERTIES_FILE_DESCRIPTION);

      // When the file is missing, the defaults are set in memory and written out; if the write
      // fails, the in-memory values still serve later calls, because a failed read leaves them
      // unchanged.
      if (!isFile()) {
         setProperty(HISTORIC_MODE_ENABLED, HISTORIC_MODE_ENABLED_DEFAULT);
         setProperty(HOURS_OF_DATA_TO_COLLECT_ON_INSTALL, HOURS_OF_DATA_TO_COLLECT_ON_INSTALL_DEFAULT);
         setProperty(HISTORICAL_DATA_CHUNK_SIZE_IN_MINUTES, HISTORICAL_DATA_CHUNK_SIZE_IN_MINUTES_DEFAULT);
         setProperty(MISSED_COLLECTIONS_BEFORE_HISTORIC_MODE, MISSED_COLLECTIONS_BEFORE_HISTORIC_MODE_DEFAULT);
         write();
      }
   }

   public boolean historicModeEnabled() {
      // Any value other than true (ignoring case), including a missing key read back as an empty
      // string, leaves historic mode disabled.
      read();
      return Boolean.parseBoolean(getProperty(HISTORIC_MODE_ENABLED));
   }

   public int getHoursOfDataToCollectOnInstall() {
      read();
      try {
         // A missing key yields an empty string, which parseInt rejects, so the default of 0 is
         // returned.
         return Integer.parseInt(getProperty(HOURS_OF_DATA_TO_COLLECT_ON_INSTALL));
      } catch (NumberFormatException exception) {
         return Integer.parseInt(HOURS_OF_DATA_TO_COLLECT_ON_INSTALL_DEFAULT);
      }
   }

   public int getHistoricalDataChunkSizeInMinutes() {
      read();
      try {
         return Integer.parseInt(getProperty(HISTORICAL_DATA_CHUNK_SIZE_IN_MINUTES));
      } catch (NumberFormatException exception) {
         return Integer.parseInt(HISTORICAL_DATA_CHUNK_SIZE_IN_MINUTES_DEFAULT);
      }
   }

   public int getMissedCollectionsBeforeHistoricMode() {
      read();
      try {
         return Integer.parseInt(getProperty(MISSED_COLLECTIONS_BEFORE_HISTORIC_MODE));
      } catch (NumberFormatException exception) {
         return Integer.parseInt(MISSED_COLLECTIONS_BEFORE_HISTORIC_MODE_DEFAULT);
      }
   }

}
