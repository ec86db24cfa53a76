// Stand-in of the host's collector driving an adapter instance: not the real product. It hands the
// adapter the resources it monitors, runs a collect into a fresh result, takes on what the result
// reports (state changes, new resource kinds, new and renamed resources) and lands the data in the
// in-memory Suite API host, so later queries see it.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.ops.api.client.InMemoryHost;
import com.vmware.ops.api.model.resource.ResourceDto;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdapterHost {

   private AdapterHost() {
   }

   /** The host monitors these resources of the adapter instance from now on. */
   public static void monitor(AdapterBase adapter, Collection<ResourceConfig> resources) {
      for (ResourceConfig resource : resources) {
         adapter.adapterCache.monitor(resource);
      }
   }

   /** The host holds this resource stopped (or in maintenance). */
   public static void stop(AdapterBase adapter, ResourceConfig resource) {
      adapter.adapterCache.monitor(resource);
      adapter.adapterCache.changeState(resource.getResourceKey(), DiscoveryResult.StateChangeEnum.STOP);
   }

   /**
    * One collect cycle: the adapter instance and the given resources are monitored, onCollect runs
    * on everything the host monitors, and its result is taken on and returned.
    */
   public static CollectResult collect(AdapterBase adapter, Collection<ResourceConfig> monitoringResources) {
      ResourceConfig instance = adapter.getAdapterInstResource();
      adapter.adapterCache.monitor(instance);
      monitor(adapter, monitoringResources);
      Collection<ResourceConfig> monitored = adapter.adapterCache.getMonitoringResources();
      monitored.remove(instance);

      CollectResult result = new CollectResult(instance);
      adapter.collectResult = result;
      adapter.onCollect(instance, monitored);

      DiscoveryResult discovery = result.getDiscoveryResult(false);
      if (discovery != null) {
         discovery.getStateChanges().forEach((key, change) -> adapter.adapterCache.changeState(key, change.getState()));
         discovery.getResourceKinds().keySet().forEach(adapter.adapterCache::knowKind);
         monitor(adapter, discovery.getResources());
         for (ResourceConfig renamed : discovery.getRenamedResources()) {
            ResourceConfig held = adapter.adapterCache.getMonitoringResource(renamed.getResourceKey());
            if (held != null) {
               held.setResourceName(renamed.getResourceName());
            }
         }
      }
      land(result, InMemoryHost.at(InMemoryHost.LOCAL_URL));
      return result;
   }

   /** Puts the reported resources, data and relationship changes into the Suite API host. */
   static void land(CollectResult result, InMemoryHost host) {
      for (ResourceCollectResult resourceResult : result.getResourceCollectResultMap().values()) {
         ResourceDto dto = put(host, resourceResult.getResource().getResourceKey());
         if (dto == null) {
            continue;
         }
         for (MetricData data : resourceResult.getMetricData()) {
            String key = data.getMetricKey().getMetric();
            if (data.getValue() != null && !data.getMetricKey().isProperty()) {
               host.addStat(dto, key, data.getTimestamp(), data.getValue());
            } else {
               String value = data.getStringValue() != null ? data.getStringValue() : String.valueOf(data.getValue());
               host.addProperty(dto, key, data.getTimestamp(), value);
            }
         }
      }
      DiscoveryResult discovery = result.getDiscoveryResult(false);
      if (discovery == null) {
         return;
      }
      for (ResourceConfig resource : discovery.getResources()) {
         put(host, resource.getResourceKey());
      }
      for (Relationships.RelationshipItem item : discovery.getRelationships().getRelationshipItems()) {
         ResourceDto parent = put(host, item.getParent());
         if (parent == null) {
            continue;
         }
         if (item.getOperation() == Relationships.Operation.SET) {
            for (ResourceDto child : host.getChildren(parent)) {
               if (child.getResourceKey().getAdapterKindKey().equals(item.getAdapterKind())) {
                  host.removeRelationship(parent, child);
               }
            }
         }
         for (ResourceKey childKey : item.getChildren()) {
            ResourceDto child = put(host, childKey);
            if (child == null) {
               continue;
            }
            if (item.getOperation() == Relationships.Operation.REMOVE) {
               host.removeRelationship(parent, child);
            } else {
               host.addRelationship(parent, child);
            }
         }
      }
   }

   private static ResourceDto put(InMemoryHost host, ResourceKey key) {
      if (key.getAdapterKind() == null || key.getResourceKind() == null || key.getResourceName() == null) {
         return null;
      }
      Map<String, String> identifying = new LinkedHashMap<>();
      List<ResourceIdentifierConfig> identifiers = key.getIdentifiers();
      for (ResourceIdentifierConfig identifier : identifiers) {
         if (identifier.isPartOfUniqueness()) {
            identifying.put(identifier.getKey(), identifier.getValue());
         }
      }
      return host.putResource(key.getAdapterKind(), key.getResourceKind(), key.getResourceName(), identifying);
   }
}
