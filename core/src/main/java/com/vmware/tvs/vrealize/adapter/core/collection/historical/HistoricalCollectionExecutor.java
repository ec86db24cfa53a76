package com.vmware.tvs.vrealize.adapter.core.collection.historical;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.threading.CollectionThread;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * HistoricalCollectionExecutor specifies the interface by which an adapter can perform asynchronous historic collection.
 */
public class HistoricalCollectionExecutor {
   HistoricalCollector collector;
   CollectionThread<ResourceCollection> historicalMetrics;

   /**
    * The collector is shared by every call; the collection thread is named "Historical Metrics"
    * and is owned by this executor until stop().
    */
   public HistoricalCollectionExecutor(AdapterLoggerFactory loggerFactory, HistoricalCollector collector) {
      this.collector = collector;
      this.historicalMetrics = new CollectionThread<ResourceCollection>(loggerFactory, "Historical Metrics");
   }

   /**
    * Get the historical metrics from the collector on the calling thread.
    *
    * @param adapterInstance The ResourceConfig for the Adapter instance
    * @param monitoredResources The ResourceCollection monitored by the adapter instance
    * @param startTime The start time of the collection
    * @param endTime The end time of the collection
    * @return The historical metrics
    * @throws CollectionException if the collector fails
    * @throws InterruptedException if the collection is interrupted
    */
   public ResourceCollection getHistoricMetricsSynchronous(ResourceConfig adapterInstance,
         final ResourceCollection monitoredResources,
         final long startTime,
         final long endTime)
             throws CollectionException,
               InterruptedException {
      // Runs on the caller's thread with no timeout, so a collector that blocks also blocks the
      // caller.
      return collector.getHistoricMetrics(adapterInstance, monitoredResources, startTime, endTime);
   }

   /**
    * Runs the historical metrics collection on the collection thread, with a timeout for completion.
    *
    * @param adapterInstance The ResourceConfig for the Adapter instance
    * @param monitoredResources The ResourceCollection monitored by the adapter instance
    * @param startTime The start time of the collection
    * @param endTime The end time of the collection
    * @param timeoutInSeconds	Timeout for the get command
    * @param currentCollectionCycle The current collection cycle
    * @return The historical metrics
    */
   public ResourceCollection getHistoricMetricsAsync(ResourceConfig adapterInstance,
         final ResourceCollection monitoredResources,
         final long startTime,
         final long endTime,
         long timeoutInSeconds,
         int currentCollectionCycle) {
      // The collector call is wrapped so CollectionThread can run it and give up once
      // timeoutInSeconds has passed. The result, and what happens on timeout or failure, depend on
      // CollectionThread.get rather than on this method.
      FutureTask<ResourceCollection> historicMetricsTask = new FutureTask<ResourceCollection>(
            new Callable<ResourceCollection>() {

               public ResourceCollection call()
                     throws InterruptedException,
                        CollectionException {
                  // The captured arguments are used as passed; they are not copied before the task
                  // runs.
                  return collector.getHistoricMetrics(adapterInstance, monitoredResources, startTime, endTime);
               }
            });

      return historicalMetrics.get(historicMetricsTask, timeoutInSeconds, currentCollectionCycle);
   }

   public boolean isHistoricMetricsTaskRunning() {
      return this.historicalMetrics.isRunning();
   }

   /**
    * Terminates the historical thread; later async calls depend on how CollectionThread behaves
    * after termination.
    */
   public void stop() {
      this.historicalMetrics.terminate();
   }
}
