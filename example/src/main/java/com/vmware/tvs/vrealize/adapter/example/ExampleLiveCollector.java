/*
 * Serves a live collect cycle from the samples: current metrics and events for each monitored
 * resource, and the whole resource tree for relationships. Each method asks the adapter for the
 * samples on its own call and keeps nothing between calls.
 */
package com.vmware.tvs.vrealize.adapter.example;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException;
import com.vmware.tvs.vrealize.adapter.core.collection.live.LiveCollector;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;

/**
 * Current values, events from alert rows and relationships from parent links of the samples file.
 */
public class ExampleLiveCollector implements LiveCollector {
   private final ExampleAdapter adapter;

   public ExampleLiveCollector(ExampleAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public ResourceCollection getCurrentMetrics(ResourceConfig adapterInstance, ResourceCollection monitoredResources)
         throws CollectionException {
      Samples samples = adapter.read();
      ResourceCollection collected = new ResourceCollection();
      for (Resource monitored : monitoredResources) {
         // A new Resource is built on the monitored one's config and filled here, leaving the
         // monitored collection untouched.
         Resource resource = new Resource(monitored.getResourceConfig());
         resource.addAllData(samples.currentValues(monitored));
         collected.add(resource);
      }
      return collected;
   }

   @Override
   public ResourceCollection getEvents(ResourceConfig adapterInstance, ResourceCollection monitoredResources)
         throws CollectionException {
      Samples samples = adapter.read();
      ResourceCollection collected = new ResourceCollection();
      for (Resource monitored : monitoredResources) {
         // Same shape as getCurrentMetrics, but the resource carries only the events from alert
         // rows.
         Resource resource = new Resource(monitored.getResourceConfig());
         resource.addAllEvents(samples.events(monitored));
         collected.add(resource);
      }
      return collected;
   }

   /** All resources of the file with their links, so removed links show as deleted ones. */
   @Override
   public ResourceCollection getRelationships(ResourceConfig adapterInstance, ResourceCollection monitoredResources)
         throws CollectionException {
      // monitoredResources is not consulted; the answer is the samples' tree regardless of what is
      // monitored.
      return adapter.read().resources();
   }

   @Override
   public boolean shouldForceUpdateRelationships() {
      return false;
   }
}
