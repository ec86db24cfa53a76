/*
 * Decides when the adapter must catch up on past data and which time window to fetch next. It
 * combines the settings from the historical properties file with a per-instance file that holds
 * the last collection time. Callers check historicalCollectionNeeded, take getStartTime and
 * getEndTime as the window, then call setLastCollectionTimeMillis to move the start of the next
 * window forward.
 */
package com.vmware.tvs.vrealize.adapter.core.collection.historical;

import com.vmware.tvs.vrealize.adapter.core.configuration.HistoricalPropertiesFile;
import com.vmware.tvs.vrealize.adapter.core.configuration.LastCollectionPropertiesFile;
import com.vmware.tvs.vrealize.adapter.core.helpers.TimeConverter;
import com.vmware.vrops.logging.AdapterLoggerFactory;

/**
 * Class used to query and return the appropriate times for historical collection. Reads in historical properties
 * file and generates a last collection properties file to keep track of historical settings and last collection
 * times.
 */
public class HistoricalCollectionManager {
   private final HistoricalPropertiesFile historicalPropertiesFile;
   private final LastCollectionPropertiesFile lastCollectionPropertiesFile;
   private final long collectionIntervalInMilliseconds;

   public HistoricalCollectionManager(AdapterLoggerFactory loggerFactory,
         int adapterInstanceId,
         String workDirectoryPath,
         String confDirectoryPath,
         int collectionIntervalInMinutes) {
      historicalPropertiesFile = new HistoricalPropertiesFile(loggerFactory, confDirectoryPath);
      collectionIntervalInMilliseconds = TimeConverter.minutesToMillis(collectionIntervalInMinutes);

      // Used only when the last-collection file does not yet exist: the hour count goes through
      // minutesToMillis and is multiplied by 60, so the default of 0 hours seeds the current time.
      long lastCollectionTimeInMilliseconds =
            System.currentTimeMillis() - TimeConverter.minutesToMillis(historicalPropertiesFile.getHoursOfDataToCollectOnInstall()) * 60;
      lastCollectionPropertiesFile =
            new LastCollectionPropertiesFile(loggerFactory, lastCollectionTimeInMilliseconds, adapterInstanceId,
                  workDirectoryPath);
   }

   public boolean historicalCollectionNeeded() {
      if (!historicalPropertiesFile.historicModeEnabled()) {
         return false;
      }

      // An unreadable or out-of-range stored time reads back as now, so the gap is 0 and the
      // result is false. With 2 allowed misses at a 5 minute interval, a 12 minute gap returns
      // true and exactly 10 minutes returns false.
      long timeSinceLastCollection = System.currentTimeMillis()
            - lastCollectionPropertiesFile.getLastCollectionTimeInMillis();
      long timeBeforeHistoricModeNeeded = historicalPropertiesFile.getMissedCollectionsBeforeHistoricMode()
            * collectionIntervalInMilliseconds;
      return timeSinceLastCollection > timeBeforeHistoricModeNeeded;
   }

   public long getStartTime() {
      return lastCollectionPropertiesFile.getLastCollectionTimeInMillis();
   }

   public long getEndTime() {
      long currentTime = System.currentTimeMillis();
      // The window is at most one chunk long and never runs past the present: with a 60 minute
      // chunk, a start 3 hours back ends 60 minutes later, while a start 20 minutes back ends now.
      long endOfChunk = getStartTime()
            + TimeConverter.minutesToMillis(historicalPropertiesFile.getHistoricalDataChunkSizeInMinutes());
      if (endOfChunk < currentTime) {
         return endOfChunk;
      }
      return currentTime;
   }

   public void setLastCollectionTimeMillis(long lastCollectionTimeMillis) {
      lastCollectionPropertiesFile.setLastCollectionTimeInMillis(lastCollectionTimeMillis);
   }
}
