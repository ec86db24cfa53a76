// Stand-in of the host's open data importer: not the real product; it answers from the in-memory host.
package com.integrien.alive.common.adapter3.openapi;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.ResourceRelationship;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.adapter3.exception.OpenAPIException;
import com.vmware.ops.api.client.InMemoryHost;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

public class OpenDataImporter3 {

   /** The importer's integer resource ids, given out in the order resources are first seen. */
   private static final Map<UUID, Integer> IDS = new HashMap<>();

   private final InMemoryHost host;

   OpenDataImporter3(InMemoryHost host) {
      this.host = host;
   }

   /** The resource with its parents and children, as many levels up and down as asked. */
   public Collection<ResourceRelationship> getRelationships(ResourceKey resourceKey, int parentDepth, int childDepth) {
      return find(resourceKey).stream().map(dto -> tree(dto, parentDepth, childDepth)).collect(Collectors.toList());
   }

   /** The metric's data points from start to end (inclusive); this host keeps no thresholds. */
   public MetricDataResult getMetricDataAndDT(ResourceKey resourceKey, MetricKey metricKey, long startTime,
         long endTime, boolean dynamicThresholds, boolean hardThresholds) {
      List<ResourceDto> found = find(resourceKey);
      if (found.isEmpty()) {
         throw new IllegalArgumentException("Unknown resource " + resourceKey);
      }
      SortedMap<Long, Double> samples = host.getStats(found.get(0), metricKey.getMetric()).subMap(startTime, endTime + 1);
      return new MetricDataResult(new MetricDataResult.DPList(
            samples.keySet().stream().mapToLong(Long::longValue).toArray(),
            samples.values().stream().mapToDouble(Double::doubleValue).toArray()));
   }

   /** Resources of the kind named as searched ("regex:" then a pattern, or the name ignoring case), by id. */
   public Map<Integer, ResourceKey> lookupResource(String search, String adapterKind, String resourceKind)
         throws RemoteException, OpenAPIException {
      Pattern pattern;
      try {
         pattern = search.startsWith("regex:") ? Pattern.compile(search.substring("regex:".length()))
               : Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE);
      } catch (PatternSyntaxException e) {
         throw new OpenAPIException("Invalid search pattern [" + search + "]: " + e.getDescription());
      }
      Map<Integer, ResourceKey> result = new LinkedHashMap<>();
      for (ResourceDto dto : ofKind(adapterKind, resourceKind)) {
         if (pattern.matcher(dto.getResourceKey().getName()).matches()) {
            result.put(id(dto), keyOf(dto));
         }
      }
      return result;
   }

   /** For each wanted value, the resources of the kind whose latest value of the property is that value. */
   public Map<String, Collection<ResourceKey>> lookupResourceByProperty(String adapterKind, String resourceKind,
         MetricKey propertyKey, Set<String> values) {
      Map<String, Collection<ResourceKey>> result = new LinkedHashMap<>();
      for (ResourceDto dto : ofKind(adapterKind, resourceKind)) {
         String value = host.getLatestProperty(dto, propertyKey.getMetric());
         if (value != null && values.contains(value)) {
            result.computeIfAbsent(value, v -> new ArrayList<>()).add(keyOf(dto));
         }
      }
      return result;
   }

   private ResourceRelationship tree(ResourceDto dto, int parentDepth, int childDepth) {
      ResourceRelationship node = new ResourceRelationship(keyOf(dto));
      if (parentDepth > 0) {
         host.getParents(dto).forEach(parent -> node.getParents().add(tree(parent, parentDepth - 1, 0)));
      }
      if (childDepth > 0) {
         host.getChildren(dto).forEach(child -> node.getChildren().add(tree(child, 0, childDepth - 1)));
      }
      return node;
   }

   private List<ResourceDto> ofKind(String adapterKind, String resourceKind) {
      return host.getResources().stream().filter(dto -> dto.getResourceKey().getAdapterKindKey().equals(adapterKind)
            && dto.getResourceKey().getResourceKindKey().equals(resourceKind)).collect(Collectors.toList());
   }

   private List<ResourceDto> find(ResourceKey resourceKey) {
      return host.getResources().stream().filter(dto -> keyOf(dto).equals(resourceKey)).collect(Collectors.toList());
   }

   private static ResourceKey keyOf(ResourceDto dto) {
      List<ResourceIdentifierConfig> identifiers = new ArrayList<>();
      for (ResourceIdentifier identifier : dto.getResourceKey().getResourceIdentifiers()) {
         identifiers.add(new ResourceIdentifierConfig(identifier.getName(), identifier.getValue(),
               identifier.isUniquelyIdentifying()));
      }
      return new ResourceKey(dto.getResourceKey().getName(), dto.getResourceKey().getResourceKindKey(),
            dto.getResourceKey().getAdapterKindKey(), identifiers);
   }

   private static Integer id(ResourceDto dto) {
      synchronized (IDS) {
         return IDS.computeIfAbsent(dto.getIdentifier(), uuid -> IDS.size() + 1);
      }
   }
}
