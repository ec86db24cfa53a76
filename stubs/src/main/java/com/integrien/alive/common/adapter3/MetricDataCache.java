// Stand-in of the host's metric data cache of an adapter: not the real product. Data is kept per
// resource until flushCachedData delivers it into the adapter's current collect result.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetricDataCache {

   private final AdapterBase adapter;
   private final Map<ResourceConfig, List<MetricData>> cached = new LinkedHashMap<>();

   /** The two sizes the code passes (15, 1) do not change this stand-in's behaviour. */
   public MetricDataCache(AdapterBase adapter, int maxAgeMinutes, int flushIntervalMinutes) {
      this.adapter = adapter;
   }

   /**
    * Keeps the data for the resource. Refused (false) when there is no resource or data, or when
    * the resource already holds a value for the same key and timestamp.
    */
   public boolean cacheMetricData(ResourceConfig resource, MetricData data) {
      if (resource == null || data == null) {
         return false;
      }
      List<MetricData> list = cached.computeIfAbsent(resource, r -> new ArrayList<>());
      for (MetricData held : list) {
         if (held.getMetricKey().equals(data.getMetricKey()) && held.getTimestamp() == data.getTimestamp()) {
            return false;
         }
      }
      return list.add(data);
   }

   /** Delivers everything kept into the adapter's collect result and empties the cache. */
   public void flushCachedData() {
      CollectResult result = adapter.collectResult;
      for (Map.Entry<ResourceConfig, List<MetricData>> entry : cached.entrySet()) {
         ResourceCollectResult resourceResult = result.getResourceCollectResult(entry.getKey());
         for (MetricData data : entry.getValue()) {
            resourceResult.addMetricData(data);
         }
      }
      cached.clear();
   }
}
