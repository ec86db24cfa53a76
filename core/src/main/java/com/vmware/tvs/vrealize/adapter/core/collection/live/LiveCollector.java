package com.vmware.tvs.vrealize.adapter.core.collection.live;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;

/**
 * Interface for collecting metrics, events and relationships for the list of
 * available resources.
 */
public interface LiveCollector {

   /**
    * Returns the current metrics for each resource in the ResourceCollection.
    *
    * @return A ResourceCollection with current metrics
    * @throws CollectionException if the collection fails
    * @throws InterruptedException if the collection is interrupted
    */
   public ResourceCollection getCurrentMetrics(ResourceConfig adapterInstance, ResourceCollection monitoredResources)
         throws CollectionException, InterruptedException;

   /**
    * Returns the events for each resource in the ResourceCollection.
    *
    * @return A ResourceCollection with events
    * @throws CollectionException if the collection fails
    * @throws InterruptedException if the collection is interrupted
    */
   public ResourceCollection getEvents(ResourceConfig adapterInstance, ResourceCollection monitoredResources)
         throws CollectionException, InterruptedException;

   /**
    * Returns the relationships for each resource in the ResourceCollection.
    *
    * @return A ResourceCollection with the relationships
    * @throws CollectionException if the collection fails
    * @throws InterruptedException if the collection is interrupted
    */
   public ResourceCollection getRelationships(ResourceConfig adapterInstance, ResourceCollection monitoredResources)
         throws CollectionException, InterruptedException;

   /**
    * Checks whether to force updating the relationships.
    *
    * @return whether relationships should be updated
    */
   public boolean shouldForceUpdateRelationships();

}
