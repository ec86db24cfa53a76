// Stand-in of the host's result of one collect of an adapter instance: not the real product.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;

import java.util.LinkedHashMap;
import java.util.Map;

public class CollectResult {

   private final ResourceConfig adapterInstResource;
   private final Map<ResourceKey, ResourceCollectResult> resourceCollectResults = new LinkedHashMap<>();
   private DiscoveryResult discoveryResult;

   public CollectResult(ResourceConfig adapterInstResource) {
      this.adapterInstResource = adapterInstResource;
   }

   public Map<ResourceKey, ResourceCollectResult> getResourceCollectResultMap() {
      return resourceCollectResults;
   }

   public ResourceCollectResult getResourceCollectResult(ResourceConfig resource) {
      return resourceCollectResults.computeIfAbsent(resource.getResourceKey(), key -> new ResourceCollectResult(resource));
   }

   /** The discovery result of this collect; created first when asked to, else null until then. */
   public DiscoveryResult getDiscoveryResult(boolean create) {
      if (discoveryResult == null && create) {
         discoveryResult = new DiscoveryResult(adapterInstResource);
      }
      return discoveryResult;
   }

   public DiscoveryResult getDiscoveryResult() {
      return getDiscoveryResult(false);
   }
}
