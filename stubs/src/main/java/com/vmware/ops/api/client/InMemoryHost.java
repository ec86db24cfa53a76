// Stand-in of the host's Suite API server: not the real product; an in-memory host per server URL.
package com.vmware.ops.api.client;

import com.vmware.ops.api.model.adapter.AdapterInstanceInfoDto;
import com.vmware.ops.api.model.common.ApplicationVersion;
import com.vmware.ops.api.model.resource.ResourceDataCollectionStatus;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;
import com.vmware.ops.api.model.resource.ResourceKey;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.ops.api.model.resource.ResourceState;
import com.vmware.ops.api.model.resource.ResourceStatusState;
import com.vmware.ops.api.model.solution.license.SolutionLicense;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The host's resources (with identifiers and one status), their stat and property series, parent/child links,
 * users and their tokens, adapter instances and licences. Resources, stats and properties are put in here by
 * the host's collect and by a host program or test; the {@link Client} reads and changes them. A server runs at
 * a URL once {@link #at} started it there; clients of other URLs find no server.
 * New resources are STARTED with NO_DATA_RECEIVING; a stat or property makes them DATA_RECEIVING.
 */
public class InMemoryHost {

   public static final String LOCAL_URL = "https://localhost/suite-api/";

   private static final Map<String, InMemoryHost> HOSTS = new HashMap<>();

   private final Map<String, String> users = new HashMap<>();
   private final Set<String> tokens = new LinkedHashSet<>();
   private final Map<UUID, ResourceDto> resources = new LinkedHashMap<>();
   private final Map<UUID, Map<String, TreeMap<Long, Double>>> stats = new HashMap<>();
   private final Map<UUID, Map<String, TreeMap<Long, String>>> properties = new HashMap<>();
   /** child to its parents */
   private final Map<UUID, Set<UUID>> parents = new HashMap<>();
   private final List<AdapterInstanceInfoDto> adapterInstances = new ArrayList<>();
   private final List<SolutionLicense> solutionLicenses = new ArrayList<>();
   /**
    * A fixed version value in this stub, whereas a real Suite API server reports its own release.
    */
   private final ApplicationVersion version = new ApplicationVersion("in-memory host");

   /** The host at this server URL (a trailing '/' does not matter), started on first use. */
   public static synchronized InMemoryHost at(String url) {
      return HOSTS.computeIfAbsent(key(url), k -> new InMemoryHost());
   }

   /** The host running at this server URL, or null when none was started there. */
   public static synchronized InMemoryHost running(String url) {
      return HOSTS.get(key(url));
   }

   private static String key(String url) {
      return (url == null ? LOCAL_URL : url).replaceAll("/+$", "").toLowerCase();
   }

   public synchronized void addUser(String userName, String password) {
      users.put(userName, password);
   }

   /**
    * The resource of this adapter kind and kind with these identifying identifiers (or this name, when there
    * are none); it is created with a new UUID when the host has none.
    */
   public synchronized ResourceDto putResource(String adapterKind, String resourceKind, String name,
         Map<String, String> identifiers) {
      for (ResourceDto dto : resources.values()) {
         ResourceKey key = dto.getResourceKey();
         if (key.getAdapterKindKey().equals(adapterKind) && key.getResourceKindKey().equals(resourceKind)
               && (identifiers.isEmpty() ? key.getName().equals(name) : identifiers.equals(identifying(dto)))) {
            return dto;
         }
      }
      List<ResourceIdentifier> resourceIdentifiers = new ArrayList<>();
      identifiers.forEach((k, v) -> resourceIdentifiers.add(new ResourceIdentifier(k, v, true)));
      ResourceDto dto = new ResourceDto(UUID.randomUUID(), new ResourceKey(name, resourceKind, adapterKind,
            resourceIdentifiers));
      dto.getResourceStatusStates().add(new ResourceStatusState(null, ResourceState.STARTED,
            ResourceDataCollectionStatus.NO_DATA_RECEIVING));
      resources.put(dto.getIdentifier(), dto);
      return dto;
   }

   /** Sets the resource's state and data collection status, reported by the given adapter instance. */
   public synchronized void setStatus(ResourceDto resource, UUID adapterInstanceId, ResourceState state,
         ResourceDataCollectionStatus status) {
      resource.getResourceStatusStates().clear();
      resource.getResourceStatusStates().add(new ResourceStatusState(adapterInstanceId, state, status));
   }

   public synchronized void addStat(ResourceDto resource, String statKey, long timestamp, double value) {
      known(resource.getIdentifier());
      stats.computeIfAbsent(resource.getIdentifier(), k -> new HashMap<>())
            .computeIfAbsent(statKey, k -> new TreeMap<>()).put(timestamp, value);
      receiving(resource);
   }

   public synchronized void addProperty(ResourceDto resource, String propertyKey, long timestamp, String value) {
      known(resource.getIdentifier());
      properties.computeIfAbsent(resource.getIdentifier(), k -> new HashMap<>())
            .computeIfAbsent(propertyKey, k -> new TreeMap<>()).put(timestamp, value);
      receiving(resource);
   }

   public synchronized void addRelationship(ResourceDto parent, ResourceDto child) {
      known(parent.getIdentifier());
      known(child.getIdentifier());
      parents.computeIfAbsent(child.getIdentifier(), k -> new LinkedHashSet<>()).add(parent.getIdentifier());
   }

   public synchronized void removeRelationship(ResourceDto parent, ResourceDto child) {
      Set<UUID> parentIds = parents.get(child.getIdentifier());
      if (parentIds != null) {
         parentIds.remove(parent.getIdentifier());
      }
   }

   /** Registers the adapter instance whose own resource this is, with its collection interval. */
   public synchronized AdapterInstanceInfoDto addAdapterInstance(ResourceDto adapterInstanceResource,
         int monitoringIntervalMinutes) {
      AdapterInstanceInfoDto dto = new AdapterInstanceInfoDto();
      dto.setId(adapterInstanceResource.getIdentifier());
      dto.setCollectorId(1);
      dto.setResourceKey(adapterInstanceResource.getResourceKey());
      dto.setMonitoringIntervalMinutes(monitoringIntervalMinutes);
      adapterInstances.add(dto);
      return dto;
   }

   public synchronized List<AdapterInstanceInfoDto> getAdapterInstances() {
      return new ArrayList<>(adapterInstances);
   }

   /** The licences installed on the host; this stand-in installs none (no licence is ever seeded). */
   public synchronized List<SolutionLicense> getSolutionLicenses() {
      return new ArrayList<>(solutionLicenses);
   }

   public synchronized List<ResourceDto> getResources() {
      return new ArrayList<>(resources.values());
   }

   public synchronized List<ResourceDto> getParents(ResourceDto child) {
      return parents.getOrDefault(child.getIdentifier(), new LinkedHashSet<>()).stream()
            .map(resources::get).collect(Collectors.toList());
   }

   public synchronized List<ResourceDto> getChildren(ResourceDto parent) {
      return parents.entrySet().stream().filter(e -> e.getValue().contains(parent.getIdentifier()))
            .map(e -> resources.get(e.getKey())).collect(Collectors.toList());
   }

   /** The stat's samples by time (a copy; empty when there are none). */
   public synchronized SortedMap<Long, Double> getStats(ResourceDto resource, String statKey) {
      return new TreeMap<>(stats.getOrDefault(resource.getIdentifier(), new HashMap<>())
            .getOrDefault(statKey, new TreeMap<>()));
   }

   /** The newest sample of the stat, or null. */
   public synchronized Double getLatestStat(ResourceDto resource, String statKey) {
      TreeMap<Long, Double> series = stats.getOrDefault(resource.getIdentifier(), new HashMap<>()).get(statKey);
      return series == null ? null : series.lastEntry().getValue();
   }

   /** The newest sample of the property, or null. */
   public synchronized String getLatestProperty(ResourceDto resource, String propertyKey) {
      TreeMap<Long, String> series = properties.getOrDefault(resource.getIdentifier(), new HashMap<>())
            .get(propertyKey);
      return series == null ? null : series.lastEntry().getValue();
   }

   // ---- used by the client ----

   synchronized String login(String userName, String password) {
      if (userName == null || password == null || !password.equals(users.get(userName))) {
         throw new SecurityException("401 Unauthorized: wrong user name or password for user [" + userName + "]");
      }
      // A token issued here stays valid for the life of the host, since nothing expires or removes
      // it, unlike Suite API tokens, which expire.
      String token = UUID.randomUUID().toString();
      tokens.add(token);
      return token;
   }

   synchronized void check(String token) {
      if (token == null || !tokens.contains(token)) {
         throw new SecurityException("401 Unauthorized: no valid token");
      }
   }

   synchronized ApplicationVersion getVersion() {
      return version;
   }

   synchronized List<ResourceDto> lookup(ResourceQuery query) {
      List<ResourceDto> result = new ArrayList<>();
      for (ResourceDto dto : resources.values()) {
         ResourceKey key = dto.getResourceKey();
         ResourceStatusState status = dto.getResourceStatusStates().get(0);
         if (in(query.getAdapterKind(), key.getAdapterKindKey()) && in(query.getResourceKind(), key.getResourceKindKey())
               && (query.getName() == null || Arrays.stream(query.getName())
                     .anyMatch(n -> key.getName().toLowerCase().contains(n.toLowerCase())))
               && (query.getRegex() == null || Arrays.stream(query.getRegex())
                     .anyMatch(r -> Pattern.compile(r).matcher(key.getName()).matches()))
               && in(query.getResourceState(), status.getResourceState())
               && in(query.getResourceStatus(), status.getResourceStatus())
               && in(query.getAdapterInstanceId(), status.getAdapterInstanceId())
               && propertyMatches(dto, query) && statMatches(dto, query)) {
            result.add(dto);
         }
      }
      return result;
   }

   synchronized void deleteResource(UUID id) {
      known(id);
      resources.remove(id);
      stats.remove(id);
      properties.remove(id);
      parents.remove(id);
      parents.values().forEach(p -> p.remove(id));
      adapterInstances.removeIf(a -> id.equals(a.getId()));
   }

   synchronized Map<String, TreeMap<Long, Double>> statsOf(UUID id) {
      return stats.getOrDefault(id, new HashMap<>());
   }

   synchronized Map<String, TreeMap<Long, String>> propertiesOf(UUID id) {
      return properties.getOrDefault(id, new HashMap<>());
   }

   synchronized ResourceDto known(UUID id) {
      ResourceDto dto = resources.get(id);
      if (dto == null) {
         throw new IllegalArgumentException("404 Not Found: no resource with id " + id);
      }
      return dto;
   }

   synchronized void updateAdapterInstance(AdapterInstanceInfoDto update) {
      AdapterInstanceInfoDto dto = adapterInstances.stream().filter(a -> a.getId().equals(update.getId()))
            .findFirst().orElseThrow(() -> new IllegalArgumentException("404 Not Found: no adapter instance "
                  + update.getId()));
      dto.setMonitoringIntervalMinutes(update.getMonitoringIntervalMinutes());
   }

   private void receiving(ResourceDto resource) {
      ResourceStatusState status = resource.getResourceStatusStates().get(0);
      setStatus(resource, status.getAdapterInstanceId(), status.getResourceState(),
            ResourceDataCollectionStatus.DATA_RECEIVING);
   }

   private static Map<String, String> identifying(ResourceDto dto) {
      Map<String, String> result = new HashMap<>();
      for (ResourceIdentifier identifier : dto.getResourceKey().getResourceIdentifiers()) {
         if (identifier.isUniquelyIdentifying()) {
            result.put(identifier.getName(), identifier.getValue());
         }
      }
      return result;
   }

   private static <T> boolean in(T[] wanted, T value) {
      return wanted == null || Arrays.asList(wanted).contains(value);
   }

   private boolean propertyMatches(ResourceDto dto, ResourceQuery query) {
      if (query.getPropertyName() == null) {
         return true;
      }
      String value = getLatestProperty(dto, query.getPropertyName());
      return value != null && (query.getPropertyValue() == null || value.equalsIgnoreCase(query.getPropertyValue()));
   }

   private boolean statMatches(ResourceDto dto, ResourceQuery query) {
      if (query.getStatKey() == null) {
         return true;
      }
      Double value = getLatestStat(dto, query.getStatKey());
      if (value == null) {
         return false;
      }
      Double lower = query.getStatKeyLowerBound();
      Double upper = query.getStatKeyUpperBound();
      return query.isStatKeyInclusive()
            ? (lower == null || value >= lower) && (upper == null || value <= upper)
            : (lower == null || value > lower) && (upper == null || value < upper);
   }
}
