/*
 * Declares the one callback that supplies historical metrics for a start and end time;
 * HistoricalCollectionExecutor invokes it either on the calling thread or on its collection
 * thread.
 */
package com.vmware.tvs.vrealize.adapter.core.collection.historical;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;

/**
 * This interface is the collector of historical metrics.
 */
public interface HistoricalCollector {
   public ResourceCollection getHistoricMetrics(ResourceConfig adapterInstance,
         ResourceCollection monitoredResources,
         long startTime,
         long endTime) throws CollectionException, InterruptedException;
}
