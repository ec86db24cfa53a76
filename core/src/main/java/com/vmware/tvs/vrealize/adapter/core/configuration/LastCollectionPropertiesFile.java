/*
 * Keeps the last collection time of one adapter instance in its own file, named from the instance
 * id, for example lastcollection_42.properties under the work directory. The time passed to the
 * constructor is stored only when that file does not yet exist. Each set writes through to disk at
 * once.
 */
package com.vmware.tvs.vrealize.adapter.core.configuration;

import com.vmware.vrops.logging.AdapterLoggerFactory;

/**
 * Properties file tracking the last collection time of an adapter instance.
 */
public class LastCollectionPropertiesFile extends PropertiesFile {
   private static final String LAST_COLLECTION_PROPERTIES_FILE_PATH_START = "lastcollection_";
   private static final String LAST_COLLECTION_PROPERTIES_FILE_PATH_END = ".properties";

   private static final String LAST_COLLECTION_PROPERTIES_FILE_DESCRIPTION = "Last Collection Time";

   private static final String LAST_COLLECTION_TIME = "lastCollectionTime";

   public LastCollectionPropertiesFile(AdapterLoggerFactory loggerFactory,
         long lastCollectionTimeMillis,
         int adapterInstanceId,
         String workDirectoryPath) {
      // workDirectoryPath is concatenated without a separator, so it must already end with one.
      super(loggerFactory,
            workDirectoryPath
                  + LAST_COLLECTION_PROPERTIES_FILE_PATH_START
                  + adapterInstanceId
                  + LAST_COLLECTION_PROPERTIES_FILE_PATH_END,
            LAST_COLLECTION_PROPERTIES_FILE_DESCRIPTION);

      if (!isFile()) {
         setLastCollectionTimeInMillis(lastCollectionTimeMillis);
         write();
      }
   }

   public long getLastCollectionTimeInMillis() {
      read();
      long currentTime = System.currentTimeMillis();
      long lastCollectionTimeMillis;
      try {
         lastCollectionTimeMillis = Long.parseLong(getProperty(LAST_COLLECTION_TIME));
      } catch (NumberFormatException exception) {
         return currentTime;
      }
      // Values that are not positive, or not earlier than the current time, are replaced by now,
      // as are unparsable ones; a stored time in the future, for example, reads back as now.
      if (lastCollectionTimeMillis > 0 && lastCollectionTimeMillis < currentTime) {
         return lastCollectionTimeMillis;
      }
      return currentTime;
   }

   public void setLastCollectionTimeInMillis(long lastCollectionTimeMillis) {
      setProperty(LAST_COLLECTION_TIME, String.valueOf(lastCollectionTimeMillis));
      write();
   }
}
