// Stand-in of the host's knowledge of an adapter instance's resources: not the real product.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The resources the host monitors and those it holds stopped (or in maintenance), by key, and the
 * resource kinds it knows, keyed "adapterKind::resourceKind".
 */
public class AdapterCache {

   private final Map<ResourceKey, ResourceConfig> monitoring = new LinkedHashMap<>();
   private final Map<ResourceKey, ResourceConfig> stopped = new LinkedHashMap<>();
   private final Set<String> kinds = new HashSet<>();
   private int nextResourceId = 1000;

   public ResourceConfig getMonitoringResource(ResourceKey key) {
      return monitoring.get(key);
   }

   public Collection<ResourceConfig> getMonitoringResources() {
      return new ArrayList<>(monitoring.values());
   }

   public ResourceConfig getStoppedResource(ResourceKey key) {
      return stopped.get(key);
   }

   /** Known, monitored or stopped. */
   public boolean isKnown(ResourceKey key) {
      return monitoring.containsKey(key) || stopped.containsKey(key);
   }

   public boolean isKnownKind(String adapterKind, String resourceKind) {
      return kinds.contains(adapterKind + "::" + resourceKind);
   }

   /** The host knows this kind ("adapterKind::resourceKind") from now on. */
   void knowKind(String kind) {
      kinds.add(kind);
   }

   /** Monitors the resource (giving it an id when it has none) unless the host holds it stopped. */
   public ResourceConfig monitor(ResourceConfig resource) {
      if (resource.getResourceId() == null) {
         resource.setResourceId(nextResourceId++);
      }
      knowKind(resource.getAdapterKind() + "::" + resource.getResourceKind());
      if (!stopped.containsKey(resource.getResourceKey())) {
         monitoring.put(resource.getResourceKey(), resource);
      }
      return resource;
   }

   /** Applies a state change the adapter reported for a known resource. */
   public void changeState(ResourceKey key, DiscoveryResult.StateChangeEnum state) {
      ResourceConfig resource = monitoring.containsKey(key) ? monitoring.get(key) : stopped.get(key);
      if (resource == null) {
         return;
      }
      monitoring.remove(key);
      stopped.remove(key);
      switch (state) {
         case STOP:
         case START_MAINTENANCE:
            stopped.put(key, resource);
            break;
         case START:
         case STOP_MAINTENANCE:
            monitoring.put(key, resource);
            break;
         default:
            // NOTEXIST: the host forgets the resource.
            break;
      }
   }
}
