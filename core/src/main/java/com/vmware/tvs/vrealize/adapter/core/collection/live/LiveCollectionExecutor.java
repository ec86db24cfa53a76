package com.vmware.tvs.vrealize.adapter.core.collection.live;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.threading.CollectionThread;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * LiveCollectionExecutor specifies the interface by which an adapter can perform asynchronous live collection.
 * (live collection methods are related to current metrics, events and relationships)
 *
 */
public class LiveCollectionExecutor {
   /**
    * Each kind of collection has its own CollectionThread, so a slow events collection does not
    * hold up current metrics or relationships.
    */
   LiveCollector collector;
   CollectionThread<ResourceCollection> currentMetrics;
   CollectionThread<ResourceCollection> relationships;
   CollectionThread<ResourceCollection> events;


   public LiveCollectionExecutor(AdapterLoggerFactory loggerFactory, LiveCollector collector) {
      this.collector = collector;
      this.currentMetrics = new CollectionThread<ResourceCollection>(loggerFactory, "Current Metrics");
      this.relationships = new CollectionThread<ResourceCollection>(loggerFactory, "Relationships");
      this.events = new CollectionThread<ResourceCollection>(loggerFactory, "Events");
   }

   /**
    * Fetches the current metrics from the collector on the calling thread.
    * @param adapterInstance The ResourceConfig for the Adapter instance
    * @param monitoredResources The ResourceCollection monitored by the adapter instance
    * @return current metrics
    *
    * @throws CollectionException if the collector fails
    * @throws InterruptedException if the collection is interrupted
    */
   public ResourceCollection getCurrentMetricsSynchronous(ResourceConfig adapterInstance,
         final ResourceCollection monitoredResources)
             throws CollectionException,
               InterruptedException {
      // Runs directly on the caller's thread with no timeout or isolation; collector exceptions
      // reach the caller unchanged.
      return collector.getCurrentMetrics(adapterInstance, monitoredResources);
   }

   /**
    * Fetches the relationships from the collector on the calling thread.
    * @param adapterInstance The ResourceConfig for the Adapter instance
    * @param monitoredResources The ResourceCollection monitored by the adapter instance
    * @return relationships
    *
    * @throws CollectionException if the collector fails
    * @throws InterruptedException if the collection is interrupted
    */
   public ResourceCollection getRelationshipsSynchronous(ResourceConfig adapterInstance,
         final ResourceCollection monitoredResources)
             throws CollectionException,
               InterruptedException {
      // Synchronous, with no timeout, on the caller's thread.
      return collector.getRelationships(adapterInstance, monitoredResources);
   }

   /**
    * Fetches the events from the collector on the calling thread.
    * @param adapterInstance The ResourceConfig for the Adapter instance
    * @param monitoredResources The ResourceCollection monitored by the adapter instance
    * @return events
    *
    * @throws CollectionException if the collector fails
    * @throws InterruptedException if the collection is interrupted
    */
   public ResourceCollection getEventsSynchronous(ResourceConfig adapterInstance,
         final ResourceCollection monitoredResources)
             throws CollectionException,
               InterruptedException {
      // Synchronous, with no timeout, on the caller's thread.
      return collector.getEvents(adapterInstance, monitoredResources);
   }

   /**
    * Runs the current metrics collection on the collection thread, with a timeout for completion.
    *
    * @param adapterInstance The ResourceConfig for the Adapter instance
    * @param monitoredResources The ResourceCollection monitored by the adapter instance
    * @param timeoutInSeconds Timeout for the get command
    * @param currentCollectionCycle The current collection cycle
    * @return current metrics
    */
   public ResourceCollection getCurrentMetricsAsync(ResourceConfig adapterInstance,
         final ResourceCollection monitoredResources,
         long timeoutInSeconds,
         int currentCollectionCycle) {
      // The task is handed to the "Current Metrics" thread. Timeout and failure handling, and the
      // value returned in those cases, are decided by CollectionThread.get.
      FutureTask<ResourceCollection> currentMetricsTask = new FutureTask<ResourceCollection>(
            new Callable<ResourceCollection>() {
               public ResourceCollection call() throws InterruptedException, CollectionException {
                  return collector.getCurrentMetrics(adapterInstance, monitoredResources);
               }
            });

      return currentMetrics.get(currentMetricsTask, timeoutInSeconds, currentCollectionCycle);
   }

   /**
    * Runs the relationships collection on the collection thread, with a timeout for completion.
    *
    * @param adapterInstance The ResourceConfig for the Adapter instance
    * @param monitoredResources The ResourceCollection monitored by the adapter instance
    * @param timeoutInSeconds	Timeout for the get command
    * @param currentCollectionCycle The current collection cycle
    * @return relationships
    */
   public ResourceCollection getRelationshipsAsync(ResourceConfig adapterInstance,
         final ResourceCollection monitoredResources,
         long timeoutInSeconds,
         int currentCollectionCycle) {
      // The task is handed to the "Relationships" thread; it is independent of the other two
      // threads.
      FutureTask<ResourceCollection> relationshipsTask = new FutureTask<ResourceCollection>(
            new Callable<ResourceCollection>() {

               public ResourceCollection call()
                     throws InterruptedException,
                        CollectionException {
                  return collector.getRelationships(adapterInstance, monitoredResources);
               }

            });
      return relationships.get(relationshipsTask, timeoutInSeconds, currentCollectionCycle);
   }

   /**
    * Runs the events collection on the collection thread, with a timeout for completion.
    * @param adapterInstance The ResourceConfig for the Adapter instance
    * @param monitoredResources The ResourceCollection monitored by the adapter instance
    * @param timeoutInSeconds Timeout for the get command
    * @param currentCollectionCycle The current collection cycle
    * @return events
    */
   public ResourceCollection getEventsAsync(ResourceConfig adapterInstance,
         final ResourceCollection monitoredResources,
         long timeoutInSeconds,
         int currentCollectionCycle) {
      // The task is handed to the "Events" thread; it is independent of the other two threads.
      FutureTask<ResourceCollection> eventsTask = new FutureTask<ResourceCollection>(
            new Callable<ResourceCollection>() {

               public ResourceCollection call()
                     throws InterruptedException,
                        CollectionException {
                  return collector.getEvents(adapterInstance, monitoredResources);
               }
            });
      return events.get(eventsTask, timeoutInSeconds, currentCollectionCycle);
   }

   /**
    * Whether to force updating the relationships for the list of available
    * resources.
    * @return whether relationships should be force updated
    */
   public boolean shouldForceUpdateRelationships() {
      // Delegates directly; no state is kept here.
      return this.collector.shouldForceUpdateRelationships();
   }

   public boolean isCurrentMetricsTaskRunning() {
      return this.currentMetrics.isRunning();
   }

   public boolean isRelationshipsTaskRunning() {
      return this.relationships.isRunning();
   }

   public boolean isEventsTaskRunning() {
      return this.events.isRunning();
   }

   /**
    * Terminates all three threads in turn; a failure in one terminate call skips the ones after
    * it.
    */
   public void stop() {
      this.currentMetrics.terminate();
      this.relationships.terminate();
      this.events.terminate();
   }

}
