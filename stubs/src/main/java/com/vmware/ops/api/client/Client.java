// Stand-in of the host's Suite API client: not the real product; it talks to the InMemoryHost of its server URL.
package com.vmware.ops.api.client;

import com.vmware.ops.api.model.adapter.AdapterInstanceInfoDto;
import com.vmware.ops.api.model.auth.AuthToken;
import com.vmware.ops.api.model.auth.UsernamePassword;
import com.vmware.ops.api.model.common.ApplicationVersion;
import com.vmware.ops.api.model.common.ListTypes;
import com.vmware.ops.api.model.common.NameValuePair;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.common.types.RelationshipType;
import com.vmware.ops.api.model.property.PropertiesQuery;
import com.vmware.ops.api.model.property.PropertyContent;
import com.vmware.ops.api.model.property.ResourcePropertyContents;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;
import com.vmware.ops.api.model.resource.ResourceIdentifiersMap;
import com.vmware.ops.api.model.resource.ResourceProperties;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.ops.api.model.solution.license.SolutionLicense;
import com.vmware.ops.api.model.stat.LatestStatQuery;
import com.vmware.ops.api.model.stat.ResourceStatContent;
import com.vmware.ops.api.model.stat.Stat;
import com.vmware.ops.api.model.stat.StatContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class Client {

   private final String serverUrl;
   private final String token;

   private Client(String serverUrl, String token) {
      this.serverUrl = serverUrl;
      this.token = token;
   }

   /** The host running at the server URL; where none runs, the connection is refused. */
   private InMemoryHost server() {
      // The stub opens no connection: it only looks the URL up among the in-memory hosts of this
      // JVM, where the real client sends HTTP requests to the server.
      InMemoryHost host = InMemoryHost.running(serverUrl);
      if (host == null) {
         throw new IllegalStateException("Connection refused: no server is running at " + serverUrl);
      }
      return host;
   }

   /** The host, once it took this client's token. */
   private InMemoryHost host() {
      InMemoryHost host = server();
      host.check(token);
      return host;
   }

   public UserAndAuthManagementClient userAndAuthManagementClient() {
      return new UserAndAuthManagementClient();
   }

   public ResourcesClient resourcesClient() {
      return new ResourcesClient();
   }

   public MetadataClient metadataClient() {
      return new MetadataClient();
   }

   public AdapterInstancesClient adapterInstancesClient() {
      return new AdapterInstancesClient();
   }

   public DeploymentClient deploymentClient() {
      return new DeploymentClient();
   }

   public ApiVersionsClient apiVersionsClient() {
      return new ApiVersionsClient();
   }

   private static <T> List<T> page(List<T> all, PageInfo pageInfo) {
      int from = Math.min(all.size(), pageInfo.getPage() * pageInfo.getPageSize());
      return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageInfo.getPageSize())));
   }

   private static boolean wanted(String[] keys, String key) {
      return keys == null || keys.length == 0 || Arrays.asList(keys).contains(key);
   }

   public class UserAndAuthManagementClient {

      public AuthToken acquireToken(UsernamePassword credentials) {
         return new AuthToken(server().login(credentials.getUsername(), credentials.getPassword()));
      }
   }

   public class ResourcesClient {

      public ResourceDto.ResourceDtoList lookupResources(ResourceQuery query, PageInfo pageInfo) {
         InMemoryHost host = host();
         return new ResourceDto.ResourceDtoList(page(host.lookup(query), pageInfo));
      }

      public ResourceProperties getResourceProperties(UUID id) {
         InMemoryHost host = host();
         host.known(id);
         List<NameValuePair> pairs = new ArrayList<>();
         host.propertiesOf(id).forEach((key, series) -> pairs.add(new NameValuePair(key, series.lastEntry().getValue())));
         return new ResourceProperties(pairs);
      }

      public ResourceDto.ResourceRelationDto getParents(UUID childId, PageInfo pageInfo) {
         InMemoryHost host = host();
         return new ResourceDto.ResourceRelationDto(page(host.getParents(host.known(childId)), pageInfo));
      }

      public ResourceDto.ResourceRelationDto getChildren(UUID parentId, PageInfo pageInfo) {
         InMemoryHost host = host();
         return new ResourceDto.ResourceRelationDto(page(host.getChildren(host.known(parentId)), pageInfo));
      }

      public ResourceDto.ResourceRelationDto getRelationships(UUID id, RelationshipType type, PageInfo pageInfo) {
         InMemoryHost host = host();
         ResourceDto dto = host.known(id);
         List<ResourceDto> related = new ArrayList<>();
         if (type != RelationshipType.CHILD) {
            related.addAll(host.getParents(dto));
         }
         if (type != RelationshipType.PARENT) {
            related.addAll(host.getChildren(dto));
         }
         return new ResourceDto.ResourceRelationDto(page(related, pageInfo));
      }

      public void addParentRelationships(UUID childId, ListTypes.UUIDList parentIds) {
         InMemoryHost host = host();
         for (UUID parentId : parentIds.getUuids()) {
            host.addRelationship(host.known(parentId), host.known(childId));
         }
      }

      public void addChildRelationships(UUID parentId, ListTypes.UUIDList childIds) {
         InMemoryHost host = host();
         for (UUID childId : childIds.getUuids()) {
            host.addRelationship(host.known(parentId), host.known(childId));
         }
      }

      public void deleteParentRelationships(UUID childId, UUID parentId) {
         InMemoryHost host = host();
         host.removeRelationship(host.known(parentId), host.known(childId));
      }

      public void deleteResource(UUID id) {
         InMemoryHost host = host();
         host.deleteResource(id);
      }

      /**
       * The newest sample of each asked stat; resources without any of them are left out. An asked
       * key group|rest also answers each stored group:instance|rest.
       */
      public Stat.ResourcesStats getLatestStats(LatestStatQuery query) {
         InMemoryHost host = host();
         List<Stat.ResourceStats> values = new ArrayList<>();
         for (UUID id : query.getResourceId()) {
            List<Stat> statList = new ArrayList<>();
            for (Map.Entry<String, TreeMap<Long, Double>> series : host.statsOf(id).entrySet()) {
               if (wanted(query.getStatKey(), series.getKey())
                     || wanted(query.getStatKey(), series.getKey().replaceFirst("^([^:|]*):[^|]*\\|", "$1|"))) {
                  Map.Entry<Long, Double> last = series.getValue().lastEntry();
                  statList.add(new Stat(series.getKey(), new long[] {last.getKey()},
                        new double[] {last.getValue()}, null));
               }
            }
            if (!statList.isEmpty()) {
               values.add(new Stat.ResourceStats(id, new Stat.Stats(statList)));
            }
         }
         return new Stat.ResourcesStats(values);
      }

      /** The newest sample of each asked property; resources without any of them are left out. */
      public ResourcePropertyContents.ResourcesPropertyContents queryLatestPropertiesOfResources(
            PropertiesQuery query) {
         InMemoryHost host = host();
         List<ResourcePropertyContents> values = new ArrayList<>();
         for (UUID id : query.getResourceIds()) {
            List<PropertyContent> contents = new ArrayList<>();
            for (Map.Entry<String, TreeMap<Long, String>> series : host.propertiesOf(id).entrySet()) {
               if (wanted(query.getPropertyKeys(), series.getKey())) {
                  Map.Entry<Long, String> last = series.getValue().lastEntry();
                  double[] data;
                  try {
                     data = new double[] {Double.parseDouble(last.getValue())};
                  } catch (NumberFormatException e) {
                     data = new double[0];
                  }
                  contents.add(new PropertyContent(series.getKey(), new long[] {last.getKey()},
                        new String[] {last.getValue()}, data));
               }
            }
            if (!contents.isEmpty()) {
               values.add(new ResourcePropertyContents(id, new ResourcePropertyContents.PropertyContents(contents)));
            }
         }
         return new ResourcePropertyContents.ResourcesPropertyContents(values);
      }

      /** Adds the samples to resources the host knows; the adapter kind and the flag change nothing here. */
      public void addStatsForResources(String adapterKind, ResourceStatContent.ResourcesStatContents contents,
            boolean disableAnalyticsProcessing) {
         InMemoryHost host = host();
         for (ResourceStatContent content : contents.getResourceStatContents()) {
            ResourceDto dto = host.known(content.getId());
            for (StatContent stat : content.getStatContents()) {
               for (int i = 0; i < stat.getData().length; i++) {
                  host.addStat(dto, stat.getStatKey(), stat.getTimestamps()[i], stat.getData()[i]);
               }
            }
         }
      }
   }

   public class MetadataClient {

      /** Resources of the kind whose identifiers hold all the given ones (and with this name, when given). */
      public ResourceDto.ResourceDtoList getResources(String adapterKind, String resourceKind, String name,
            ResourceIdentifiersMap identifiers, PageInfo pageInfo) {
         InMemoryHost host = host();
         ResourceQuery query = new ResourceQuery();
         query.setAdapterKind(new String[] {adapterKind});
         query.setResourceKind(new String[] {resourceKind});
         List<ResourceDto> matching = new ArrayList<>();
         for (ResourceDto dto : host.lookup(query)) {
            boolean all = name == null || name.equals(dto.getResourceKey().getName());
            for (Map.Entry<String, String> wanted : identifiers.getIdentifiers().entrySet()) {
               all &= dto.getResourceKey().getResourceIdentifiers().stream().anyMatch((ResourceIdentifier i) ->
                     i.getName().equals(wanted.getKey()) && i.getValue().equals(wanted.getValue()));
            }
            if (all) {
               matching.add(dto);
            }
         }
         return new ResourceDto.ResourceDtoList(page(matching, pageInfo));
      }
   }

   public class AdapterInstancesClient {

      public AdapterInstanceInfoDto.AdapterInstancesInfoDto list() {
         InMemoryHost host = host();
         return new AdapterInstanceInfoDto.AdapterInstancesInfoDto(host.getAdapterInstances());
      }

      public void updateAdapterInstance(AdapterInstanceInfoDto dto) {
         InMemoryHost host = host();
         host.updateAdapterInstance(dto);
      }
   }

   public class DeploymentClient {

      public SolutionLicense.SolutionLicenses getLicenseKeysForProduct() {
         InMemoryHost host = host();
         return new SolutionLicense.SolutionLicenses(host.getSolutionLicenses());
      }
   }

   public class ApiVersionsClient {

      public ApplicationVersion getCurrentVersion() {
         InMemoryHost host = host();
         return host.getVersion();
      }

      public boolean isServerAlive() {
         // The stub makes no network request: the server counts as alive only if an InMemoryHost
         // was started at this URL in the same JVM, whereas the real client asks the server over
         // HTTP.
         return InMemoryHost.running(serverUrl) != null;
      }
   }

   public static class ClientConfig {

      private final String serverUrl;
      private final String token;

      private ClientConfig(String serverUrl, String token) {
         this.serverUrl = serverUrl;
         this.token = token;
      }

      public static Builder builder() {
         return new Builder();
      }

      public Client newClient() {
         return new Client(serverUrl, token);
      }

      /** The transport settings (JSON, certificate checks) have no effect in memory. */
      public static class Builder {

         private String serverUrl;
         private String token;

         public Builder useJson() {
            return this;
         }

         public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
         }

         public Builder allowClientToCommunicateWithOlderServers(boolean allow) {
            return this;
         }

         public Builder verify(String verify) {
            return this;
         }

         public Builder ignoreHostName(boolean ignore) {
            return this;
         }

         public Builder useClusterTruststore(boolean use) {
            return this;
         }

         public Builder tokenAuth(String token) {
            this.token = token;
            return this;
         }

         public ClientConfig build() {
            return new ClientConfig(serverUrl, token);
         }
      }
   }
}
