/*
 * Wraps a Suite API Client, authenticated once in the constructor, to query resources, stats and
 * properties and to create or remove parent-child relationships between adapter Resource objects
 * and server-side ResourceDto records. Most lookups funnel through getResources, which queries
 * each distinct name separately via innerGetResources and pages until a page comes back with fewer
 * than 5000 entries. Relationship methods first find the server records for a local Resource with
 * resourceDtosForResource, which narrows name matches with compareKeys. They then call addParent
 * and mirror the link on the local Resource. The shared client field is null when token
 * acquisition fails, and most methods then either throw on first use or fall back to empty
 * results. Numeric lookups return Double.MIN_VALUE and several relationship lookups return an
 * empty ResourceDto to mean "not found".
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.model.adapter.AdapterInstanceInfoDto;
import com.vmware.ops.api.model.auth.AuthToken;
import com.vmware.ops.api.model.auth.UsernamePassword;
import com.vmware.ops.api.model.common.ApplicationVersion;
import com.vmware.ops.api.model.common.ListTypes;
import com.vmware.ops.api.model.common.NameValuePair;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.property.PropertiesQuery;
import com.vmware.ops.api.model.property.PropertyContent;
import com.vmware.ops.api.model.property.ResourcePropertyContents;
import com.vmware.ops.api.model.resource.ResourceDataCollectionStatus;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;
import com.vmware.ops.api.model.resource.ResourceIdentifiersMap;
import com.vmware.ops.api.model.resource.ResourceProperties;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.ops.api.model.resource.ResourceState;
import com.vmware.ops.api.model.solution.license.SolutionLicense;
import com.vmware.ops.api.model.stat.LatestStatQuery;
import com.vmware.ops.api.model.stat.Stat;
import com.vmware.tvs.vrealize.adapter.core.configuration.Constants;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.helpers.LogFormat;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Every catch in this class names java.lang.Exception explicitly because the nested class
 * Exception declared below shadows it, so an unqualified Exception inside this class means
 * SuiteAPIClient.Exception. Each instance keeps the single client built by its constructor for all
 * later calls.
 */
@SuppressWarnings("unused")
public class SuiteAPIClient {

   /**
    * Assigned exactly once in the constructor and null when building the builder, acquiring the
    * token or creating the token client threw. Only getResourceDtoByPropertyValue and
    * getEpopsAgentsByPropertyNameAndPropertyValue test it for null before use.
    */
   private final Client client;
   private final Logger logger;

   
   /**
    * Used by addVmParentByNamesOrAnyIp for its name-based query; it holds the same text as
    * VIRTUAL_MACHINE_RESOURCE_KIND, which the same method uses for its IP-based queries.
    */
   private final String VMWARE_ADAPTER_VIRTUAL_MACHINE_RESOURCE_KIND_NAME = "VirtualMachine";
   /**
    * Parsed once per instance; parentVmIsPoweredOn passes its getMetric() value as the stat key
    * when reading each parent VM.
    */
   private final MetricKey VIRTUAL_MACHINE_POWERED_ON_METRIC_KEY = MetricKey.parseMetricKey("sys|poweredOn");
   private final String VIRTUAL_MACHINE_RESOURCE_KIND = "VirtualMachine";


    /**
     * An instance field filled from a static helper, so every client carries its own copy of the
     * same three keys; addVmParentByNamesOrAnyIp tries them in list order for each resolved
     * address.
     */
    private final List<String> VIRTUAL_MACHINE_IP_PROPERTY_METRIC_KEYS = makeIpPropertiesKeys();

    /**
     * Builds the list of VM property keys that are checked for IP address values.
     * @return the property keys to check
     */
    private static List<String> makeIpPropertiesKeys() {
        // The guest summary key is added first, so it is tried before the per-port keys. The
        // nested loops then add one key per port and property name; with ports 4000 and 4001 and
        // the single name ip_address the result is [summary|guest|ipAddress, net:4000|ip_address,
        // net:4001|ip_address].
        List<String> result = new ArrayList<>();
        result.add("summary|guest|ipAddress");

        for (Integer port:Arrays.asList(4000, 4001)) {
            for(String propertyName: Arrays.asList("ip_address")) {
                result.add(String.format("net:%d|%s", port, propertyName));
            }
        }

        return result;
    }

    /**
    *
    * @param loggerFactory
    * @param suiteAPICredential
    */
   public SuiteAPIClient(AdapterLoggerFactory loggerFactory, SuiteAPICredential suiteAPICredential) {
      // The logger is assigned before anything else so the failure path below can log.
      this.logger = loggerFactory.getLogger(this.getClass());
      logger.debug("Acquiring Suite API token for user " + LogFormat.repr(suiteAPICredential.username));
      Client tempClient = null;
      // A null username or password becomes an empty string, so a missing credential reaches the
      // server as an empty value instead of failing with a NullPointerException while the request
      // is built.
      String username = suiteAPICredential.username == null ? "" : suiteAPICredential.username;
      String password = suiteAPICredential.password == null ? "" : suiteAPICredential.password;
      try {
         // The same builder is used twice: first without token auth, to obtain a token, and then
         // with tokenAuth, to build the client this instance keeps. The reflective FIPS call in
         // getClientConfigBuilder can throw here, and the exception lands in the catch below.
         Client.ClientConfig.Builder builder = getClientConfigBuilder(suiteAPICredential);
         // Acquire a token
         UsernamePassword credentials = new UsernamePassword();
         credentials.setUsername(username);
         credentials.setPassword(password);
         // The client built here is used only for this one acquireToken call and is not kept.
         AuthToken token = builder.build().newClient().userAndAuthManagementClient().acquireToken(credentials);
         // Create a client using token authentication
         logger.debug("Suite API token acquired; creating token-authenticated client");
         // Adding token auth to the builder that already holds the URL and certificate settings
         // means the kept client shares those settings.
         tempClient = builder.tokenAuth(token.getToken()).build().newClient();
         logger.debug("Token-authentication client created");
      } catch(java.lang.Exception e ) {
         logger.error("Encountered an exception when creating " +
                 "suite-api client with message [" + e.getMessage() + "].");
         logger.debug("Stack trace:", e);
      }
      // Assignment goes through tempClient because a final field must be assigned exactly once,
      // and the catch path must also leave it assigned.
      client = tempClient;
   }

   /**
    * Both branches return a builder set for JSON, the credential URL and no hostname checks; they
    * differ in certificate handling. In FIPS mode verification is on, older servers are allowed
    * and the cluster truststore is enabled; otherwise verification is off.
    */
   private Client.ClientConfig.Builder getClientConfigBuilder(SuiteAPICredential suiteAPICredential)
           throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
      //In FIPS mode the cluster truststore is used; useClusterTruststore is called via reflection
      Method useClusterTruststore;
      if(Constants.FIPS_MODE_ENABLED) {
         logger.debug("FIPS mode detected. Using cluster truststore.");
         // Looked up by reflection, so this compiles against builders that lack the method; if the
         // method is absent at runtime, getMethod throws NoSuchMethodException, which the
         // constructor catches, and client stays null.
         useClusterTruststore = Client.ClientConfig.Builder.class.getMethod("useClusterTruststore", boolean.class);
         Client.ClientConfig.Builder builder = Client.ClientConfig.builder()
                 .useJson()
                 .serverUrl(suiteAPICredential.url)
                 .allowClientToCommunicateWithOlderServers(true)
                 .verify("true")
                 .ignoreHostName(true);
         // invoke returns Object, so the cast restores the builder type; an exception thrown
         // inside useClusterTruststore arrives wrapped in InvocationTargetException.
         return (Client.ClientConfig.Builder) useClusterTruststore.invoke(builder, true);
      } else {
         logger.debug("Non-FIPS mode detected.");
         return Client.ClientConfig.builder()
                 .useJson()
                 .serverUrl(suiteAPICredential.url)
                 .verify("false")
                 .ignoreHostName(true);
      }
   }

   /**
    * May return null when construction failed, so callers should test the result before use.
    */
   public Client getClient() {
      return client;
   }

   /**
    * Gets all of the Aria Operations solution licenses.
    *
    * If the licenses can not be retrieved it will return an empty list and not throw an exception.
    *
    * @return the solution licenses, never null
    */
   public List<SolutionLicense> getvROpsSolutionLicenses() {
        // A null license list from the server becomes an empty list. Any exception, including a
        // NullPointerException from a null client, also yields an empty list; this is how the
        // never-null promise is kept.
        List<SolutionLicense> solutionLicenses;
        try {
            solutionLicenses = client.deploymentClient().getLicenseKeysForProduct().getSolutionLicenses();
            if (solutionLicenses == null) {
                solutionLicenses = new ArrayList<>();
            }
        } catch (java.lang.Exception ex) {
            logger.info("Could not grab Aria Operations license info with a 6.1 Suite-API call");
            solutionLicenses = new ArrayList<>();
        }
        return solutionLicenses;
    }

    /**
     * Sets the adapter default collection interval to a given number of minutes if it doesn't already equal that value.
     * If the collection interval value passed in is the same as the current default value then no update call will be made.
     * Errors are printed in the log; only unchecked exceptions may propagate.
     *
     * @param adapterInstanceResourceConfig the resource config for the adapter instance
     * @param defaultCollectionIntervalInMinutes the default collection interval in minutes
     */
   public void setDefaultCollectionInterval( ResourceConfig adapterInstanceResourceConfig, int defaultCollectionIntervalInMinutes) {
        // The lookup lists every adapter instance and returns the first whose key matches the
        // config by compareKeys; null means no match, and the method then returns without an
        // update.
        AdapterInstanceInfoDto dto = null;
        try {
           dto = this.getAdapterInstanceInfoDto(adapterInstanceResourceConfig);
        } catch(java.lang.Exception ex) {
           // The message is logged at warn level and the stack trace at debug level; dto stays
           // null and the null check below ends the method.
           logger.warn("Could not get adapter instance dto from client." + ex.getMessage());
           logger.debug(ex.getMessage(), ex);
           if(ex instanceof InterruptedException) {
              throw ex;
           }
        }
        if (dto == null) {
            return;
        }
        // Example: with a current interval of 5, a request for 5 returns here without a server
        // call, while a request for 10 goes on to the update.
        if (dto.getMonitoringIntervalMinutes() == defaultCollectionIntervalInMinutes) {
            return;
        }

        // Only the collector id, id, credential instance id, resource key and the new interval are
        // copied into the update payload; every other field of the fetched dto keeps its default
        // in newDto.
        AdapterInstanceInfoDto newDto = new AdapterInstanceInfoDto();
        newDto.setCollectorId(dto.getCollectorId());
        newDto.setId(dto.getId());
        newDto.setCredentialInstanceId(dto.getCredentialInstanceId());
        newDto.setResourceKey(dto.getResourceKey());
        //Set the default collection interval to the desired interval
        newDto.setMonitoringIntervalMinutes(defaultCollectionIntervalInMinutes);
        // A failed update is logged and swallowed like the lookup above, so the caller cannot tell
        // from the method whether the interval changed.
        try {
           this.client.adapterInstancesClient().updateAdapterInstance(newDto);
        } catch (java.lang.Exception ex) {
           logger.warn("Could not set the default collection interval to " + defaultCollectionIntervalInMinutes + ". " + ex.getMessage());
           logger.debug(ex.getMessage(), ex);
           if(ex instanceof InterruptedException) {
              throw ex;
           }
        }
    }

   /**
    * Fetches every VirtualMachine resource across all adapter kinds, then collects, for each VM,
    * the values of all properties whose key contains mac_address. One properties call is made per
    * VM.
    */
   public Map<Resource, Set<String>> getMacAddressesPerVm() {
      return getPropertyValuesPerResource(getResources(null, Collections.singletonList(VIRTUAL_MACHINE_RESOURCE_KIND),
                                                       null, null, null, null), "mac_address");
   };

    /**
     * Find a VM using any one of a list of names (intended to be one VM name and possibly
     * resolved IPv4 addresses) and assign the given child object. Priority is placed on resolving
     * by name. If a VM cannot be resolved by name then DNS resolution will be attempted.
     *
     * @param names candidate names of the VM
     * @param child Resource object to manufacture into a child
     * @return VM object that found
     * @throws Exception if the VM occurs less than once or more than once or if child assignment
     * fails
     */
    public ResourceDto addVmParentByNamesOrAnyIp(List<String> names, Resource child) throws Exception {
        // Check for bad input
        if (names.isEmpty()) {
            // Raised as the nested SuiteAPIClient.Exception, like the other throws in this method.
            throw new Exception("No names given!");
        }
        logger.debug(
            "Attempting to add parent-child relationship between parent VM with possible names "
                + LogFormat.reprs(names) + " and child resource with name "
                + LogFormat.repr(child.getResourceName()));
        // Get a list of VMs that match these names
        List<ResourceDto> resourceDtos =
            this.getResources(Collections.emptyList(),
                    Collections.singletonList(VMWARE_ADAPTER_VIRTUAL_MACHINE_RESOURCE_KIND_NAME),
                    names, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        int vmCount = resourceDtos.size();
        logger.debug("Found " + vmCount + " matching VirtualMachine resources");
        // More than one VM counts as ambiguous and ends the whole call; no IP fallback is tried in
        // that case.
        if (vmCount > 1) {
            throw new Exception(vmCount + " VirtualMachine objects were found with names "
                + LogFormat.reprs(names) + "; expected 1");
        }
        // If a VM matched by name, returned it
        if (vmCount == 1) {
            logger.debug(
                "Found 1 matching VirtualMachine object by name; attempting to form relationship");
            ResourceDto dto = resourceDtos.get(0);
            // addGeneralParentRelationship finds the child's own server records and links only the
            // first; a false result becomes an exception here instead of falling through to the IP
            // lookup.
            if (addGeneralParentRelationship(dto, child)) {
                logger.debug("Relationship formed successfully");
                return dto;
            } else {
                throw new Exception("Call to addGeneralChildRelationship failed");
            }
        }
        // If no VM matched by name then try looking up by IP
        logger.debug("No matching VMs found by name; attempting to form relationship by IP lookup");
        // Convert the given names to lowercase to ensure unique names
        Set<String> dnsNames = names.stream().map(String::toLowerCase)
            .collect(Collectors.toCollection(TreeSet::new));

        // Resolve names into IPv4 addresses
        logger.debug("Resolving DNS names to IPs: " + LogFormat.reprs(dnsNames));
        Set<String> addresses = new TreeSet<>();
        // A name may resolve to several addresses, and a name that cannot be resolved is skipped
        // instead of failing the call.
        for (String name : dnsNames) {
            logger.debug("Attempting to resolve host name " + LogFormat.repr(name));
            InetAddress[] addressesForName;
            try {
                addressesForName = InetAddress.getAllByName(name);
            } catch (UnknownHostException e) {
                logger.debug("Failed to resolve host name " + LogFormat.repr(name) + "; skipping",
                    e);
                continue;
            }
            logger.debug("Host name " + LogFormat.repr(name) + " resolved to IP addresses: "
                + LogFormat.reprs(Arrays.stream(addressesForName).map(InetAddress::getHostAddress)
                    .collect(Collectors.toList())));
            for (InetAddress address : addressesForName) {
                // Only IPv4 results are kept, so a name that resolves to IPv6 addresses alone adds
                // nothing.
                if (address instanceof Inet4Address) {
                    addresses.add(address.getHostAddress());
                } else {
                    logger.debug("Not considering IPv6 address " + address.getHostAddress()
                        + "; only IPv4 addresses are supported for now");
                }
            }
        }
        logger.debug("Resolved DNS names to unique IPs: " + LogFormat.reprs(addresses));

        // Try using each IP to find a matching VM and add the VM as a parent
        for (String address : addresses) {
            for (String propertyName : this.VIRTUAL_MACHINE_IP_PROPERTY_METRIC_KEYS) {
                String description = "VM parent by IP " + address + " and VM property name "
                    + LogFormat.repr(propertyName);
                logger.debug("Attempting to add " + description);
                ResourceQuery query = new ResourceQuery();
                String resourceKindName = this.VIRTUAL_MACHINE_RESOURCE_KIND;
                query.setResourceKind(new String[] {resourceKindName});
                query.setPropertyName(propertyName);
                query.setPropertyValue(address);
                ResourceDto dto;
                try {
                    // addParentByResourceQuery pages through all matches and links the child only
                    // when exactly one resource matches; otherwise it returns an empty
                    // ResourceDto.
                    dto = addParentByResourceQuery(query, child);
                } catch (java.lang.Exception e) {
                    logger.debug("Failed to add " + description, e);
                    continue;
                }
                // The key and kind checks tell a miss from a hit, because addParentByResourceQuery
                // signals a miss with an empty ResourceDto instead of null.
                if (dto != null && dto.getResourceKey() != null
                    && dto.getResourceKey().getResourceKindKey().equalsIgnoreCase("VirtualMachine")) {
                    logger.debug("Successfully added " + description + "; returning");
                    return dto;
                } else {
                    logger.debug("Failed to add " + description);
                    continue;
                }
            }
        }
        // If no VM matched by IP then give up
        throw new Exception("Failed to add VM parent by name or IP address!");
    }

    /**
     *
     * @param names
     * @param child
     * @deprecated Use {@link #addVmParentByNamesOrAnyIp(List, Resource)} instead
     * @return
     */
   @Deprecated
   public ResourceDto addVmParentByNamesWithIpLookup(List<String> names, Resource child) {

      // Queries VirtualMachine resources by the given names, matching each whole name ignoring
      // case; the IP fallback below runs only when none match.
      List<ResourceDto> resourceDtos = getResources(new ArrayList<String>(), Collections.singletonList("VirtualMachine"),
                                            names, new ArrayList<ResourceState>(), new ArrayList<ResourceDataCollectionStatus>(), new ArrayList<UUID>());

      if (resourceDtos.size() == 0) {
         for (String name : names) {
            InetAddress address = null;
            try {
               // getByName yields one address per name, unlike the getAllByName call in
               // addVmParentByNamesOrAnyIp, so only that address is tried.
               address = InetAddress.getByName(name);
            }
            catch (UnknownHostException e) {
               continue;
            }

            String ip = address.getHostAddress();

            ResourceDto resource = null;
            try {
               resource = addVmParentByIp(ip, child);
            }
            catch (java.lang.Exception e){
               continue;
            }
            // The first name whose address yields a VirtualMachine parent returns at once; a
            // failure moves on to the next name.
            if (resource != null && resource.getResourceKey() != null
                      &&  resource.getResourceKey().getResourceKindKey().equalsIgnoreCase("VirtualMachine")){
               return resource;
            }

         }

      }
      // If we are unable to establish a relationship (zero or multiple VMs matching the names) return
      // an empty ResourceDto
      if (resourceDtos.size() != 1) {

         // After a failed IP fallback this logs a count of 0, because resourceDtos still holds the
         // empty result of the name query.
         logger.info("[" + resourceDtos.size() + "] VirtualMachine objects were found with names [" + StringUtils.join(names, ", ") + "], not returning any to caller.");

         return new ResourceDto();
      }
      // The single match is returned whatever addGeneralParentRelationship reports.
      addGeneralParentRelationship(resourceDtos.get(0),child);

      return resourceDtos.get(0);

   }

   /**
    * Adds the VirtualMachine with the given IPv4 address as a parent of the child.
    */
   @Deprecated
   public ResourceDto addVmParentByIp(String ip, Resource child){
      ResourceQuery resourceQuery = new ResourceQuery();
      String[] resourceKindsArray = new String[]{"VirtualMachine"};
      resourceQuery.setResourceKind(resourceKindsArray);
      // Matches the guest summary IP property by exact value; the result is whatever
      // addParentByResourceQuery returns, which is an empty ResourceDto unless exactly one VM
      // matches.
      resourceQuery.setPropertyName("summary|guest|ipAddress");
      resourceQuery.setPropertyValue(ip);
      return addParentByResourceQuery(resourceQuery, child);

   }

   /**
    * Adds the VirtualMachine with the given IPv6 address as a parent of the child.
    */
   @Deprecated
   public ResourceDto addVmParentByIpv6(String ip, Resource child) {
      ResourceQuery resourceQuery = new ResourceQuery();
      String[] resourceKindsArray = new String[]{"VirtualMachine"};
      resourceQuery.setResourceKind(resourceKindsArray);
      // Only the net:4000 property is searched for IPv6, so the address must appear there in the
      // same text form.
      resourceQuery.setPropertyName("net:4000|ipv6_address");
      resourceQuery.setPropertyValue(ip);
      logger.info("Search for VM with IPv6 address: " + ip);
      return addParentByResourceQuery(resourceQuery, child);

   }

   /**
    * Searches the five operating-system resource kinds for one whose ip property equals the given
    * value and, if exactly one matches, makes it the child's parent.
    */
   public ResourceDto addEpopsAgentParentByIp(String ip, Resource child){
      ResourceQuery resourceQuery = new ResourceQuery();
      String[] resourceKindsArray = new String[]{"AIX", "HPUX", "Linux", "Solaris", "Windows"};
      resourceQuery.setResourceKind(resourceKindsArray);
      resourceQuery.setPropertyName("ip");
      resourceQuery.setPropertyValue(ip);
      return addParentByResourceQuery(resourceQuery, child);
   }

   /**
    * Uses the same name lookup as the first stage of addVmParentByNamesWithIpLookup but has no IP
    * fallback; zero or several matches give an empty ResourceDto, and a single match is returned
    * whatever the linking step reports.
    */
   public ResourceDto addVmParentByNames(List<String> hostNames, Resource child){

      List<ResourceDto> resourceDtos = getResources(new ArrayList<String>(), Collections.singletonList("VirtualMachine"),
                                            hostNames, new ArrayList<ResourceState>(), new ArrayList<ResourceDataCollectionStatus>(), new ArrayList<UUID>());
      // If we are unable to establish a relationship (zero or multiple VMs matching the names) return
      // an empty ResourceDto
      if (resourceDtos.size() != 1) {

         logger.info("[" + resourceDtos.size() + "] VirtualMachine objects were found with names [" + StringUtils.join(hostNames, ", ") + "], not returning any to caller.");

         return new ResourceDto();
      }
      addGeneralParentRelationship(resourceDtos.get(0),child);

      return resourceDtos.get(0);
   }

   /**
    * Works like addEpopsAgentParentByIp but matches the name property. A null or empty host name
    * returns an empty ResourceDto without a server query.
    */
   public ResourceDto addEpopsAgentParentByName(String hostName, Resource child){
      if (hostName == null || hostName.length() == 0){
         logger.debug("Not adding EP Ops Agent parent because name is null or empty.");
         return new ResourceDto();
      }
      ResourceQuery resourceQuery = new ResourceQuery();
      String[] resourceKindsArray = new String[]{"AIX", "HPUX", "Linux", "Solaris", "Windows"};
      resourceQuery.setResourceKind(resourceKindsArray);
      resourceQuery.setPropertyName("name");
      resourceQuery.setPropertyValue(hostName);
      return addParentByResourceQuery(resourceQuery, child);
   }

    /**
     * Unlike the VM lookups this can link several parents: every HostSystem with a property whose
     * key contains ip_address and whose value equals ip becomes a parent, and all of them are
     * returned. It makes one full HostSystem listing plus one properties call per host, and
     * exceptions from the properties calls reach the caller.
     */
    public Set<ResourceDto> addHostParentsByIp(String ip, Resource child) {
        logger.debug("Attempting to find a host system with IP [" + ip + "].");
        Set<ResourceDto> hosts = new HashSet<ResourceDto>();

        logger.debug("Retrieving all host systems.");
        List<ResourceDto> hostResources = this.getResources(null, Collections.singletonList("HostSystem"), null,
                                                            null, null, null);
        logger.debug("Found [" + hostResources.size() + "] hosts.");

        for (ResourceDto host : hostResources) {
            if (this.hostHasMatchingIp(host, ip)) {
                logger.debug("Found a matching IP. Attempting to create a relationship.");
                // The host dto is turned into a Resource so addParentToChild can look up both
                // sides again by name and key; its false result, meaning no matching records, is
                // ignored and the host is still added to the returned set.
                this.addParentToChild(child, this.convertResourceDtoToResource(host));
                hosts.add(host);
            }
        }

        return hosts;
    }

    /**
     * The comparison uses exact, case-sensitive String.equals, so different text forms of the same
     * address do not match.
     */
    private boolean hostHasMatchingIp(ResourceDto host, String ip) {
        logger.debug("Looking for IP addresses on [" + host.getResourceKey().getName() + "]");
        Set<String> ipAddressesForHost = this.getIpAddressesForHost(host);
        logger.debug("Found [" + ipAddressesForHost.size() + "] IP addresses on [" + host.getResourceKey().getName() + "]: " + ipAddressesForHost);

        for (String ipAddressForHost : ipAddressesForHost) {
            if (ipAddressForHost.equals(ip)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects every property whose key contains ip_address anywhere in it, and the set drops
     * repeated values.
     */
    private Set<String> getIpAddressesForHost(ResourceDto host) {
        Set<String> ipAddresses = new HashSet<String>();

        ResourceProperties hostProperties = this.client.resourcesClient().getResourceProperties(host.getIdentifier());

        for (NameValuePair property : hostProperties.getResourceProperties()) {
            if (property.getKey().contains("ip_address")) {
                ipAddresses.add(property.getValue());
            }
        }

        return ipAddresses;
    }

    /**
     * Shared by the IP and name lookups: it runs the query and, only when exactly one resource
     * matches, links that resource as the child's parent and returns it.
     */
    private ResourceDto addParentByResourceQuery(ResourceQuery resourceQuery, Resource child) {

      ArrayList<ResourceDto> resourceDtos = new ArrayList<ResourceDto>();
      // Pages of two are requested until a page returns fewer than two, so every match is
      // collected. Example: three matches arrive as pages of 2 and 1, the loop stops, and the
      // count of 3 leads to an empty ResourceDto.
      PageInfo pageInfo = new PageInfo(0, 2, 2);
      ResourceDto.ResourceDtoList resourceDtoList;
      do {
         resourceDtoList = this.client.resourcesClient().lookupResources(resourceQuery, pageInfo);
         resourceDtos.addAll(resourceDtoList.getResourceList());
         pageInfo.setPage(pageInfo.getPage() + 1);
      } while (resourceDtoList.getResourceList().size() == 2);
      if (resourceDtos.size() != 1) {
         String resourceKinds = "";
         // Builds a comma-separated kind list for the log line, then trims the trailing separator
         // with substring.
         for (String resourceKind : resourceQuery.getResourceKind()) {
            resourceKinds += resourceKind + ", ";
         }
         logger.info("[" + resourceDtos.size() + "] objects of kind(s) " + resourceKinds.substring(0, resourceKinds.length() - 2) + " were found with property " + resourceQuery.getPropertyName() + "[" + resourceQuery.getPropertyValue() + "], not returning any to caller.");

         return new ResourceDto();
      }
      ResourceDto parent = resourceDtos.get(0);

      // The parent is returned even if addGeneralParentRelationship reports false, so callers
      // cannot use the return value to confirm the link.
      addGeneralParentRelationship(parent, child);

      return parent;
   }

   /**
    * Finds exactly one child resource of the given kind by property, then links it under every
    * server record that matches the local parent across all adapter kinds, because null is passed.
    * Each link also adds the child to the local parent, once per matching parent record. Any
    * exception, including finding no parent records, returns false, and links made before it stay
    * in place.
    */
   public boolean addChildRelationship(Resource parent, String childResourceKind, String propertyName, String propertyValue) {
      ResourceDto prospectiveChildDto = getResourceDtoByPropertyValue(childResourceKind, propertyName, propertyValue);
      if (prospectiveChildDto == null) {
         logger.debug("Unable to find exactly one " + childResourceKind + " resource with " + propertyName + " of " + propertyValue + ". No relationship to add.");
         return false;
      }
      try {
         for (ResourceDto parentResourceDto : this.resourceDtosForResource(parent, null)) {
            addParent(prospectiveChildDto, parentResourceDto);
            parent.addChild(convertResourceDtoToResource(prospectiveChildDto));
         }
      } catch (java.lang.Exception e) {
         logger.warn("Encountered exception with message: [" + e.getMessage() + "]");
         logger.debug("Encountered exception with message: [" + e.getMessage() + "]", e);
         return false;
      }
      return true;
   }

   /**
    * The reverse of addChildRelationship: the single resource found by property becomes a parent
    * of every server record matching the local child, and it is added to the child's local parents
    * once per record.
    */
   public boolean addParentRelationship(Resource child, String parentResourceKind, String propertyName, String propertyValue) {
      ResourceDto prospectiveParentDto = getResourceDtoByPropertyValue(parentResourceKind, propertyName, propertyValue);
      if (prospectiveParentDto == null) {
         logger.debug("Unable to find exactly one " + parentResourceKind + " resource with " + propertyName + " of " + propertyValue + ". No relationship to add.");
         return false;
      }
      try {
         for (ResourceDto childResourceDto : this.resourceDtosForResource(child, null)) {
            addParent(childResourceDto, prospectiveParentDto);
            child.addParent(convertResourceDtoToResource(prospectiveParentDto));
         }
      } catch (java.lang.Exception e) {
         logger.warn("Encountered exception with message: [" + e.getMessage() + "]");
         logger.debug("Encountered exception with message: [" + e.getMessage() + "]", e);
         return false;
      }
      return true;
   }

   /**
    * Only the first server record matching the child is linked, because the loop returns during
    * its first pass. The child's records are searched within the child's own adapter kind, and a
    * failed search throws NoMatchingDtosException, which the catch below turns into false.
    */
   public boolean addGeneralParentRelationship(ResourceDto prospectiveParent, Resource child) {

      try {
         for (ResourceDto childResourceDto : this.resourceDtosForResource(child)) {
            logger.info("Adding [" + prospectiveParent.getResourceKey().getName() + "] as a parent of [" + child.getResourceName() + "].  Parent ResourceKey: [" + prospectiveParent.getResourceKey() + "].");
            this.addParent(childResourceDto, prospectiveParent);
            child.addParent(this.convertResourceDtoToResource(prospectiveParent));
            return true;
         }

         logger.info("A ResourceDto matching the Resource passed in was not returned by the SuiteAPI.  Kind: [" + child.getResourceKind() + "], name: ["+child.getResourceName()+"].");
         return false;
      } catch (java.lang.Exception e) {
         logger.warn("Encountered exception with message: [" + e.getMessage() + "]");
         logger.debug("Encountered exception with message: [" + e.getMessage() + "]", e);
         return false;
      }
   }

   /**
    * The child dto is converted once, before the loop. Each server record matching the parent,
    * across all adapter kinds, gets a link, and the same child Resource is added locally once per
    * record.
    */
   public boolean addGeneralChildRelationship(Resource parent, ResourceDto prospectiveChild) {

      try {
         Resource childResource = this.convertResourceDtoToResource(prospectiveChild);
         for (ResourceDto parentResourceDto : this.resourceDtosForResource(parent, null)) {
            logger.info("Adding [" + prospectiveChild.getResourceKey().getName() + "] as a child of [" + parent.getResourceName() + "].  Child ResourceKey: [" + prospectiveChild.getResourceKey() + "].");
            this.addParent(prospectiveChild, parentResourceDto);
            parent.addChild(childResource);
         }
      } catch (java.lang.Exception e) {
         logger.warn("Encountered exception with message: [" + e.getMessage() + "]");
         logger.debug("Encountered exception with message: [" + e.getMessage() + "]", e);
         return false;
      }
      return true;
   }

   /**
    * Links every matching child record to every matching parent record, each side searched within
    * its own adapter kind. Example: two child records and one parent record give two addParent
    * calls. Only NoMatchingDtosException is caught; other client errors reach the caller.
    */
   public boolean addParentToChild(Resource child, Resource parent) {
      try {
         for (ResourceDto childResourceDto : this.resourceDtosForResource(child)) {
             for (ResourceDto parentResourceDto : this.resourceDtosForResource(parent)) {
                 this.addParent(childResourceDto, parentResourceDto);
                 this.logger.info("Successfully added parent with key [" + parent.getResourceKey() + "] to child with key [" + child.getResourceKey() + "].");
             }
         }
      }
      catch (NoMatchingDtosException e) {

         return false;
      }

      return true;
   }

    /**
     * Sends a one-element UUID set, so each call names exactly one parent for the child.
     */
    public void addParent(ResourceDto child, ResourceDto parent) {
        ListTypes.UUIDList uuidList = new ListTypes.UUIDList(new HashSet<>(Arrays.asList(parent.getIdentifier())));
        this.client.resourcesClient().addParentRelationships(child.getIdentifier(), uuidList);
    }

   /**
    * Children without an identifier are skipped and the HashSet drops repeated UUIDs; if none
    * remain, an empty list is still sent.
    */
   public void addChildren(ResourceDto parent, List<ResourceDto> children) {
      ArrayList<UUID> childrenUUIDs = new ArrayList<UUID>();
      for (ResourceDto child : children) {
         // If the identifier isn't present then don't pass any uuid through
         if (child.getIdentifier() == null) {
            continue;
         }
         childrenUUIDs.add(child.getIdentifier());
      }
      ListTypes.UUIDList uuidList = new ListTypes.UUIDList(new HashSet<UUID>(childrenUUIDs));
      client.resourcesClient().addChildRelationships(parent.getIdentifier(), uuidList);
   }

   /**
    * Finds a ResourceDto by its adapterKind, resourceKind, and resourceIdentifiers
    *
    * @param adapterKind resource's adapter kind
    * @param resourceKind resource's kind
    * @param identifiers resource's identifiers
    * @return List representing all of the Resources matching these criteria.
    */
   public List<ResourceDto> findResourcesWithIdentifiers(String adapterKind, String resourceKind, HashMap<String, String> identifiers) {

      ArrayList<ResourceDto> output = new ArrayList<ResourceDto>();
      ResourceQuery resourceQuery = new ResourceQuery();
      resourceQuery.setAdapterKind(Collections.singletonList(adapterKind).toArray(new String[1]));
      resourceQuery.setResourceKind(Collections.singletonList(resourceKind).toArray(new String[1]));
      ResourceIdentifiersMap resourceIdentifiersMap = new ResourceIdentifiersMap(identifiers);
      PageInfo pageInfo = new PageInfo(0, 5000, 5000);
      ResourceDto.ResourceDtoList resourceDtoList;
      do {
         // The identifier map is passed to metadataClient().getResources together with the two
         // kinds; pages are fetched until one holds fewer than 5000 entries.
         resourceDtoList = this.client.metadataClient().getResources(adapterKind, resourceKind, null, resourceIdentifiersMap, pageInfo);
         output.addAll(resourceDtoList.getResourceList());
        pageInfo.setPage(pageInfo.getPage() + 1);
      } while (resourceDtoList.getResourceList().size() == 5000);
      return output;
   }

   /**
    * Counts by fetching every matching resource and taking the list size, so the cost grows with
    * the number of resources. innerGetResources swallows errors, so after a failure the count
    * covers only the resources read before it.
    */
   public int getResourceCount(List<String> resourceKinds) {
      String kindOrKinds = resourceKinds.size() == 1 ? "kind" : "kinds";
      int count = getResources(new ArrayList<String>(), resourceKinds, new ArrayList<String>(),
                               new ArrayList<ResourceState>(), new ArrayList<ResourceDataCollectionStatus>(),
                               new ArrayList<UUID>()).size();

      logger.info("[" + count + "] resources of " + kindOrKinds + " [" + StringUtils.join(resourceKinds, ", ") + "] found across all cluster nodes.");

      return count;
   }

   /**
    * Same as the one-argument form, but it also filters by data collection status.
    */
   public int getResourceCount(List<String> resourceKinds, List<ResourceDataCollectionStatus> statuses) {
      String kindOrKinds = resourceKinds.size() == 1 ? "kind" : "kinds";
      int count = getResources(new ArrayList<String>(), resourceKinds, new ArrayList<String>(),
                               new ArrayList<ResourceState>(), statuses,
                               new ArrayList<UUID>()).size();
      logger.info("[" + count + "] resources of " + kindOrKinds + " ["
                  + StringUtils.join(resourceKinds, ", ") + "] and status(s) ["
                  + StringUtils.join(statuses, ", ") + "] found across all cluster nodes.");
      return count;
   }

   /**
    * Overload that matches names with the case-insensitive whole-name regex.
    */
   public List<ResourceDto> getResources(List<String> adapterKinds,
                                            List<String> resourceKinds,
                                            List<String> resourceNames,
                                            List<ResourceState> resourceStates,
                                            List<ResourceDataCollectionStatus> resourceStatuses,
                                            List<UUID> adapterInstanceUUIDs) {
      return getResources(adapterKinds, resourceKinds, resourceNames, resourceStates,
                          resourceStatuses, adapterInstanceUUIDs, true);
   }

   /**
    * The HashSet removes only exact duplicates: names that differ in case are queried separately
    * and can each return the same resource, so the result may hold it twice. The per-name results
    * come in HashSet iteration order, which is unspecified. A null or empty name list runs a
    * single query with no name filter.
    */
   public List<ResourceDto> getResources(List<String> adapterKinds,
                                            List<String> resourceKinds,
                                            List<String> resourceNames,
                                            List<ResourceState> resourceStates,
                                            List<ResourceDataCollectionStatus> resourceStatuses,
                                            List<UUID> adapterInstanceUUIDs, boolean useNameRegex) {
      if (resourceNames != null && resourceNames.size() > 0) {
         List<ResourceDto> resourceDtos = new ArrayList<ResourceDto>();
         HashSet<String> uniqueResourceNames = new HashSet<String>(resourceNames);
         for (String name : uniqueResourceNames) {
            List<ResourceDto> vmDtos = innerGetResources(adapterKinds, resourceKinds, name,
                                                         resourceStates, resourceStatuses,
                                                         adapterInstanceUUIDs, useNameRegex);
            resourceDtos.addAll(vmDtos);
         }
         return resourceDtos;
      }
      else {
         return innerGetResources(adapterKinds, resourceKinds, null, resourceStates, resourceStatuses,
                                  adapterInstanceUUIDs, useNameRegex);
      }
   }

   /**
    * Gets ResourceDtos matching the arguments from the ResourcesClient.
    *
    * @param adapterKinds adapter kinds of types of resources to get.
    * @param resourceKinds resource kinds of types of resources to get.
    * @param resourceName resource name to get.
    * @return a List of the ResourceDtos matching the provided arguments. If an exception is encountered,
    * the resources gathered up to that point are returned.
    */
   private List<ResourceDto> innerGetResources(List<String> adapterKinds, List<String> resourceKinds,
                                               String resourceName,
                                               List<ResourceState> resourceStates,
                                               List<ResourceDataCollectionStatus> resourceStatuses,
                                               List<UUID> adapterInstanceUUIDs, boolean useNameRegex) {
      logger.debug("Entered innerGetResources().");
      // Used only in log text: a null kind list prints "kinds", while zero or one kind prints
      // "kind".
      String kindOrKinds = (resourceKinds != null && resourceKinds.size() <= 1) ? "kind" : "kinds";
      ArrayList<ResourceDto> resources = new ArrayList<ResourceDto>();
      try {
         ResourceQuery resourceQuery = new ResourceQuery();
         // Each filter is set only when its list is non-null and non-empty, so null and empty both
         // mean no restriction.
         if (adapterKinds != null && adapterKinds.size() > 0) {
            for (String kind : adapterKinds) {
               logger.debug("Adding adapter kind to query: [" + kind + "]");
            }
            resourceQuery.setAdapterKind(adapterKinds.toArray(new String[adapterKinds.size()]));
         }
         if (resourceKinds != null && resourceKinds.size() > 0) {
            for (String kind : resourceKinds) {
               logger.debug("Adding resource kind to query: [" + kind + "]");
            }
            resourceQuery.setResourceKind(resourceKinds.toArray(new String[resourceKinds.size()]));
         }

         // Only one of the two name filters is applied: the regex built by escapeResourceNames or
         // the plain name field. A blank name sets neither.
         if(useNameRegex && resourceName != null && !resourceName.trim().isEmpty()){
            String[] resourceNamesArray = escapeResourceNames(Collections.singletonList(resourceName));
            for (String name : resourceNamesArray) {
               logger.debug("Adding resource name to query with regex: [" + name + "]");
            }
            resourceQuery.setRegex(resourceNamesArray);
         }
         if(!useNameRegex && resourceName != null && !resourceName.trim().isEmpty()){
            logger.debug("Adding resource name to query: [" + resourceName + "]");
            resourceQuery.setName(new String[]{resourceName});
         }
         if (resourceStates != null && resourceStates.size() > 0) {
            for (ResourceState resourceState : resourceStates) {
               logger.debug("Adding resource state to query: [" + resourceState.name() + "]");
            }
            resourceQuery.setResourceState(resourceStates.toArray(new ResourceState[resourceStates.size()]));
         }
         if (resourceStatuses != null && resourceStatuses.size() > 0) {
            for (ResourceDataCollectionStatus resourceStatus : resourceStatuses) {
               logger.debug("Adding resource status to query: [" + resourceStatus.name() + "]");
            }
            resourceQuery.setResourceStatus(resourceStatuses.toArray(new ResourceDataCollectionStatus[resourceStatuses.size()]));
         }
         if (adapterInstanceUUIDs != null && adapterInstanceUUIDs.size() > 0) {
            for (UUID uuid : adapterInstanceUUIDs) {
               logger.debug("Adding adapter instance uuid to query: [" + uuid.toString() + "]");
            }
            resourceQuery.setAdapterInstanceId(adapterInstanceUUIDs.toArray(new UUID[adapterInstanceUUIDs.size()]));
         }

         PageInfo pageInfo = new PageInfo(0, 5000, 5000);
         ResourceDto.ResourceDtoList resourceDtoList;
         do{
            logger.debug("Retrieving page [" + pageInfo.getPage() + "] of resources of " + kindOrKinds + " [" + StringUtils.join(resourceKinds, ", ") + "] found across all cluster nodes.");
             resourceDtoList = this.client.resourcesClient().lookupResources(resourceQuery, pageInfo);
            // Whatever the server matched, only resources whose key name equals the requested name
            // ignoring case are kept. Example: server hits db1 and db10 for the name DB1 leave
            // only db1.
            if (resourceName != null && !resourceName.trim().isEmpty()) {
               for (ResourceDto resource : resourceDtoList.getResourceList()) {
                  if (resourceName.equalsIgnoreCase(resource.getResourceKey().getName())) {
                     resources.add(resource);
                  }
               }
            }
            else {
               resources.addAll(resourceDtoList.getResourceList());
            }
           // Moves to the next page. The loop stops once a page holds fewer than 5000 entries, so
           // exactly 5000 results cost one extra request that returns none.
           pageInfo.setPage(pageInfo.getPage() + 1);
         } while (resourceDtoList.getResourceList().size() == 5000);
      } catch (java.lang.Exception exception) {
         logger.error("Encountered an exception in getResources() with message [" + exception.getMessage() + "].");
         logger.debug("Stack trace:", exception);
      }
      logger.debug("Exiting innerGetResources().");
      return resources;
   }

   /**
    * Example: web.01 becomes (?i)^\Qweb.01\E$, so the dot is taken literally and only the whole
    * name matches, ignoring case.
    */
   private String[] escapeResourceNames(List<String> resourceNames) {
      String[] resourceNamesArray = new String[resourceNames.size()];
      for (int i = 0; i < resourceNamesArray.length; i++) {
         //Performs a regex escape and surrounds with "^name$" to ensure only exact matches are returned
         //Additionally, must have a case-insensitive flag defined using "(?i)" for case-sensitive strings.
         resourceNamesArray[i] = "(?i)^" + Pattern.quote(resourceNames.get(i)) + "$";
      }
      return resourceNamesArray;
   }

   /**
    * Get a ResourceDto by specifying the resource kind along with a single name-value property pair
    * @param resourceKind resource kind to check for
    * @param propertyName property name on the Resource
    * @param value value on the Resource
    * @return ResourceDto matching the properties if exactly one exists, null otherwise.
    */
   private ResourceDto getResourceDtoByPropertyValue(String resourceKind, String propertyName, String value) {
      if (client == null) {
         return null;
      }

      ResourceQuery resourceQuery = new ResourceQuery();
      resourceQuery.setResourceKind(new String[] {resourceKind});
      resourceQuery.setPropertyName(propertyName);
      resourceQuery.setPropertyValue(value);
      // A single page of two is enough to tell zero, one and more than one apart without fetching
      // every match.
      PageInfo pageInfo = new PageInfo(0, 2, 2);
      List<ResourceDto> resourceDtos = this.client.resourcesClient().lookupResources(resourceQuery, pageInfo).getResourceList();
      if (resourceDtos.size() == 0) {
         logger.info("No matching " + resourceKind + " resource objects were found with " + propertyName + " [" + value + "], not returning any to caller.");
         return null;
      } else if (resourceDtos.size() > 1) {
         logger.info("More than one matching " + resourceKind + " resource objects was found with " + propertyName + " [" + value + "], not returning any to caller.");
         return null;
      } else {
         return resourceDtos.get(0);
      }
   }

   /**
    * Returns null when there is no client. Only the first page is requested, unlike the lookups
    * that loop over pages.
    */
   public List<ResourceDto> getEpopsAgentsByPropertyNameAndPropertyValue(String propertyName, String value) {
      if (client == null) {
         return null;
      }

      ResourceQuery resourceQuery = new ResourceQuery();
      String[] resourceKindsArray = new String[]{"AIX", "HPUX", "Linux", "Solaris", "Windows"};
      resourceQuery.setResourceKind(resourceKindsArray);
      resourceQuery.setPropertyName(propertyName);
      resourceQuery.setPropertyValue(value);
      logger.debug("Gathering EPOps Agents with property ["+propertyName+"] and value ["+value+"]");
      PageInfo pageInfo = new PageInfo(0, 5000, 5000);
      return this.client.resourcesClient().lookupResources(resourceQuery, pageInfo).getResourceList();
   }

   /**
    * Calls apiVersionsClient directly, so this throws a NullPointerException when the client is
    * null.
    */
   public ApplicationVersion getApplicationVersion() {
      return this.client.apiVersionsClient().getCurrentVersion();
   }

   /**
    * Same direct call: a null client throws instead of returning false.
    */
   public boolean isServerAlive() {
      return this.client.apiVersionsClient().isServerAlive();
   }

   /**
    * Finds ResourceDtos by a given resourceKind and resourceName for all adapter kinds
    */
   @Deprecated
   public List<ResourceDto> getResource(String resourceKind, String resourceName) {
      // Matches the whole name ignoring case, across all adapter kinds.
      return getResources(new ArrayList<String>(), Collections.singletonList(resourceKind),
                          Collections.singletonList(resourceName), new ArrayList<ResourceState>(),
                          new ArrayList<ResourceDataCollectionStatus>(), new ArrayList<UUID>());
   }

   /**
    * Gets all of the parents of the resource with the given UUID.
    *
    */
   public List<ResourceDto> getParentResources(UUID childUUID) {
      // Pages through the parents until a page holds fewer than 5000 entries.
      ArrayList<ResourceDto> output = new ArrayList<ResourceDto>();
      PageInfo pageInfo = new PageInfo(0, 5000, 5000);
      ResourceDto.ResourceRelationDto parents;
      do {
         parents = this.client.resourcesClient().getParents(childUUID, pageInfo);
         output.addAll(parents.getResourceList());
        pageInfo.setPage(pageInfo.getPage() + 1);
      } while (parents.getResourceList().size() == 5000);
      return output;
   }

   /**
    * Child counterpart of getParentResources, with the same paging rule.
    */
   public List<ResourceDto> getChildResources(UUID parentUUID) {
      ArrayList<ResourceDto> output = new ArrayList<ResourceDto>();
      PageInfo pageInfo = new PageInfo(0, 5000, 5000);
      ResourceDto.ResourceRelationDto children;
      do {
         children = this.client.resourcesClient().getChildren(parentUUID, pageInfo);
         output.addAll(children.getResourceList());
        pageInfo.setPage(pageInfo.getPage() + 1);
      } while (children.getResourceList().size() == 5000);
      return output;
   }

   /**
    * Requires exactly one server resource with the same adapter kind, kind and name; the resource
    * key itself is not compared. Zero or several matches give an empty list after a warning.
    */
   public List<Resource> getChildResourcesOfResource(Resource resource) {
      List<ResourceDto> resourceDtos = getResources(
         Collections.singletonList(resource.getAdapterKind()),
         Collections.singletonList(resource.getResourceKind()),
         Collections.singletonList(resource.getResourceName()),
         new ArrayList<ResourceState>(),
         new ArrayList<ResourceDataCollectionStatus>(),
         new ArrayList<UUID>());
      if (resourceDtos.size() != 1) {
         logger.warn("[" + resourceDtos.size() +
                    "] resources were found via SuiteAPI that match the provided resource with key [" +
                    resource.getResourceKey() +
                    "].  Not continuing to find child resources.");
         return new ArrayList<>();
      }
      return convertResourceDtosToResources(getChildResources(resourceDtos.get(0).getIdentifier()));
   }

   /**
    * Gets the value of the metric using the provided resource UUID and metric key
    * @param resourceUUID
    * @param statKeys
    * @return
    */
   public String getStringStatForResource(UUID resourceUUID, List<String> statKeys) {
      // getLatestStats returns an empty list on error, which takes the != 1 branch and yields an
      // empty string. Otherwise the first stat that has values supplies the result, and stats
      // without values are skipped.
      List<Stat.ResourceStats> list = getLatestStats(Collections.singletonList(resourceUUID), statKeys);
      if (list.size() != 1) {
         return "";
      } else {
         List<Stat> stats = list.get(0).getStats().getStatList();

         for (Stat stat : stats) {
            if (stat.getValues() != null) {
               // Only return the first value in this String array to avoid having to loop through and concatenate
               // all values
               return stat.getValues()[0];
            }
         }
      }
      return "";
   }

   /**
    * Gets the value of the metric using the provided resource UUID and metric key
    * @param resourceUUID
    * @param statKeys
    * @return
    */
   public Double getDoubleStatForResource(UUID resourceUUID, List<String> statKeys) {
      // Double.MIN_VALUE, the smallest positive double and not a negative number, marks "no
      // value", so a real metric equal to it cannot be told apart. The first stat with a data
      // array supplies its first element.
      List<Stat.ResourceStats> list = getLatestStats(Collections.singletonList(resourceUUID), statKeys);
      if (list.size() != 1) {
         return Double.MIN_VALUE;
      } else {
         List<Stat> stats = list.get(0).getStats().getStatList();

         for (Stat stat : stats) {
            if (stat.getData() != null) {
               // Only return the first value in this array to avoid having to loop through and concatenate
               // all values
               return stat.getData()[0];
            }
         }
      }
      return Double.MIN_VALUE;
   }

   /**
    * Adds up the values of a SINGLE metric for all resources of a given adapter and resource kind
    * @param adapterType
    * @param resourceKind
    * @param metricKey
    * @return
    */
   public Double getSumOfMetricFromAllResources(String adapterType,
                                                String resourceKind,
                                                String metricKey,
                                                List<ResourceDataCollectionStatus> statuses) {
      List<Stat.ResourceStats> listOfStats;
      List<UUID> uuids = new ArrayList<UUID>();
      Boolean valueEncountered = false;
      Double sum = 0.0;

      // Need to get all resources of the given adapter and resource kind
      List<ResourceDto> adapterInstances = getResources(Collections.singletonList(adapterType),
                                                           Collections.singletonList(resourceKind),
                                                           new ArrayList<String>(),
                                                           new ArrayList<ResourceState>(),
                                                           statuses,
                                                           new ArrayList<UUID>());

      // Finding no matching resources returns the sentinel instead of 0.0.
      if (adapterInstances.isEmpty()) {
         logger.info("No resources of adapterType [" + adapterType + "] and resourceKind [" + resourceKind + "] found using SuiteAPI");
         return Double.MIN_VALUE;
      }

      for (ResourceDto adapterInstance : adapterInstances) {
         uuids.add(adapterInstance.getIdentifier());
      }
      // Process retrieved stat metrics
      listOfStats = getLatestStats(uuids, Collections.singletonList(metricKey));

      // Every data point of every returned stat is added. Example: resource A with data [2.0] and
      // resource B with [3.0, 1.0] sum to 6.0.
      for (Stat.ResourceStats resourcesStats : listOfStats) {
         for (Stat stat : resourcesStats.getStats().getStatList()) {
            for (double value : stat.getData()) {
               valueEncountered = true;
               sum += value;
            }
         }
      }

      // valueEncountered tells "no values" apart from a real sum of 0.0, which is returned
      // unchanged.
      if (valueEncountered == false) {
         logger.info("No metric values [" + metricKey + "] found in all resources of adapterType [" + adapterType + "] and resourceKind [" + resourceKind + "] using SuiteAPI");

         return Double.MIN_VALUE;
      }
      return sum;
   }

   /**
    * Gets the latest stats
    * @param uuids
    * @param statKeysList
    * @return
    */
   public List<Stat.ResourceStats> getLatestStats(List<UUID> uuids, List<String> statKeysList) {
      // The lists are turned into arrays before the try, so a null list throws here and is not
      // caught below.
      UUID[] resourceUUIDs = uuids.toArray(new UUID[uuids.size()]);
      String[] statKeys = statKeysList.toArray(new String[statKeysList.size()]);
      LatestStatQuery latestStatQuery = new LatestStatQuery();
      latestStatQuery.setResourceId(resourceUUIDs);
      latestStatQuery.setStatKey(statKeys);
      Stat.ResourcesStats result;
      try {
         result = client.resourcesClient().getLatestStats(latestStatQuery);

      } catch (java.lang.Exception e) {
         // The log line lists every queried UUID and key, so a failed query over many resources
         // writes a long line.
         logger.warn(
            "Error querying suite api with query: Resource IDs: " + Arrays.stream(latestStatQuery.getResourceId())
               .map(uuid -> uuid.toString()).collect(Collectors.joining(",")) + " Stats keys: " + Arrays.stream(
               latestStatQuery.getStatKey()).collect(Collectors.joining(",")));
         logger.debug("Error querying suite api. ", e);
         return new ArrayList<>();
      }
      List<Stat.ResourceStats> listOfStats;
      // A null result or value list becomes an empty list, so callers never receive null.
      if (result != null && result.getValues() != null) {
         listOfStats = result.getValues();
      } else {
         listOfStats = new ArrayList<>();
      }
      return listOfStats;
   }

   /**
    * Adds up the values(data[]) of a SINGLE property for all resources of a given adapter and resource kind
    * @param adapterType
    * @param resourceKind
    * @param propertyKey
    * @return
    */
   public Double getSumOfPropertyFromAllResources(String adapterType, String resourceKind, String propertyKey,
                                                List<ResourceDataCollectionStatus> statuses) {
      List<ResourcePropertyContents> listOfProperties;
      List<UUID> uuids = new ArrayList<UUID>();
      Boolean valueEncountered = false;
      Double sum = 0.0;

      // Need to get all resources of the given adapter and resource kind
      List<ResourceDto> adapterInstances = getResources(Collections.singletonList(adapterType),
                                                        Collections.singletonList(resourceKind),
                                                        new ArrayList<String>(),
                                                        new ArrayList<ResourceState>(),
                                                        statuses,
                                                        new ArrayList<UUID>());

      // Works like getSumOfMetricFromAllResources but reads the data arrays of the latest property
      // contents; the same Double.MIN_VALUE sentinel is returned when there are no resources and
      // when there are no values.
      if (adapterInstances.isEmpty()) {
         logger.info("No resources of adapterType [" + adapterType + "] and resourceKind [" + resourceKind + "] found using SuiteAPI");
         return Double.MIN_VALUE;
      }

      for (ResourceDto adapterInstance : adapterInstances) {
         uuids.add(adapterInstance.getIdentifier());
      }
      // Process retrieved property metrics
      listOfProperties = getLatestProperties(uuids, Collections.singletonList(propertyKey));

      for (ResourcePropertyContents resourcesProperties : listOfProperties) {
         for (PropertyContent property : resourcesProperties.getProperties().getPropertyContents()) {
            for (double value : property.getData()) {
               valueEncountered = true;
               sum += value;
            }
         }
      }

      if (valueEncountered == false) {
         logger.info("No metric values [" + propertyKey + "] found in all resources of adapterType [" + adapterType + "] and resourceKind [" + resourceKind + "] using SuiteAPI");

         return Double.MIN_VALUE;
      }
      return sum;
   }

   /**
    * Same error and null handling as getLatestStats, applied to a latest-properties query.
    */
   public List<ResourcePropertyContents> getLatestProperties(List<UUID> uuids, List<String> propertyKeysList) {
      UUID[] resourceUUIDs = uuids.toArray(new UUID[uuids.size()]);
      String[] propertyKeys = propertyKeysList.toArray(new String[propertyKeysList.size()]);
      PropertiesQuery propertiesQuery = new PropertiesQuery();
      propertiesQuery.setResourceIds(resourceUUIDs);
      propertiesQuery.setPropertyKeys(propertyKeys);
      ResourcePropertyContents.ResourcesPropertyContents result;
      try {
         result = client.resourcesClient().queryLatestPropertiesOfResources(propertiesQuery);

      } catch (java.lang.Exception e) {
         logger.warn("Error querying suite api with query: Resource IDs: " + Arrays.stream(propertiesQuery.getResourceIds())
                .map(UUID::toString).collect(Collectors.joining(",")) + " Stats keys: " + String.join(",", propertiesQuery.getPropertyKeys()));
         logger.debug("Error querying suite api. ", e);
         return new ArrayList<>();
      }
      List<ResourcePropertyContents> listOfProperties;
      if (result != null && result.getValues() != null) {
         listOfProperties = result.getValues();
      } else {
         listOfProperties = new ArrayList<>();
      }
      return listOfProperties;
   }

   /**
    * Gets all Parents of the given child resource kind with the given child name that match
    * a specific parent resource kind
    */
   public List<ResourceDto> getParentsOfType(String childResourceKind, String childName,
      String parentResourceKind) {
      // The child name match is exact and ignores case, across all adapter kinds. Each matching
      // child's parents are fetched separately and filtered by kind ignoring case, so a parent
      // shared by two matching children appears twice.
      ArrayList<ResourceDto> output = new ArrayList<ResourceDto>();
      for (ResourceDto childDto : getResources(new ArrayList<String>(),
                                               Collections.singletonList(childResourceKind),
                                               Collections.singletonList(childName),
                                               new ArrayList<ResourceState>(),
                                               new ArrayList<ResourceDataCollectionStatus>(),
                                               new ArrayList<UUID>())) {
         for (ResourceDto parentDto : getParentResources(childDto.getIdentifier())) {
            if (parentDto.getResourceKey().getResourceKindKey().equalsIgnoreCase(parentResourceKind)) {
               output.add(parentDto);
            }
         }
      }
      return output;
   }

   /**
    * Gets all Children of the given parent resource kind with the given parent name that match
    * a specific child resource kind
    */
   public List<ResourceDto> getChildrenOfType(String parentResourceKind, String parentName,
      String childResourceKind) {
      // Same pattern as getParentsOfType in the other direction: a child shared by two matching
      // parents appears twice.
      ArrayList<ResourceDto> output = new ArrayList<ResourceDto>();
      for (ResourceDto parentDto : getResources(new ArrayList<String>(),
                                                Collections.singletonList(parentResourceKind),
                                                Collections.singletonList(parentName),
                                                new ArrayList<ResourceState>(),
                                                new ArrayList<ResourceDataCollectionStatus>(),
                                                new ArrayList<UUID>())) {
         for (ResourceDto childDto : getChildResources(parentDto.getIdentifier())) {
            if (childDto.getResourceKey().getResourceKindKey().equalsIgnoreCase(childResourceKind)) {
               output.add(childDto);
            }
         }
      }
      return output;
   }

   /**
    * Keeps the input order, with one Resource per dto.
    */
   public List<Resource> convertResourceDtosToResources(List<ResourceDto> input) {
      List<Resource> output = new ArrayList<Resource>();
      for (ResourceDto entry : input) {
         output.add(convertResourceDtoToResource(entry));
      }
      return output;
   }

   public Resource convertResourceDtoToResource(ResourceDto input) {
      return new Resource(input);
   }

   /**
    * Removes the parent-to-child relationship between the two resources if it exists, otherwise do nothing.
    *
    * @param child the child resource in the relationship.
    * @param parent the parent resource in the relationship.
    */
   public void removeParentRelationship(ResourceDto child, ResourceDto parent) {
      // Errors are logged and swallowed, so the caller sees no difference between a missing
      // relationship and a failed call.
      try {
         this.client.resourcesClient().deleteParentRelationships(child.getIdentifier(), parent.getIdentifier());
      } catch (java.lang.Exception e) {
         logger.error("Encountered an exception when attempting to remove the child to parent relationship resources with respective keys [" + child.getResourceKey() + "] and [" + parent.getResourceKey() + "].  Message: [" + e.getMessage() + "].");
      }
   }

   /**
    * Checks whether there is an existing parent VirtualMachine that is powered on, pertaining to this resource object.
    *
    * @param resource The user's Resource object to which the vcops ResourceDto is connected.
    * @return
    */
   public boolean parentVmIsPoweredOn(Resource resource) {
      // Parents are checked in order, and the first parent VM with a readable poweredOn value
      // decides; any non-zero value counts as powered on. When there is no parent VM, or none has
      // a readable value, the method returns true.
      for (ResourceDto parent : this.getParentsOfType(resource.getResourceKind(), resource.getResourceName(), "VirtualMachine")) {
         double poweredOnMetric = this.getDoubleStatForResource(parent.getIdentifier(), Collections.singletonList(this.VIRTUAL_MACHINE_POWERED_ON_METRIC_KEY.getMetric()));
         if (poweredOnMetric == Double.MIN_VALUE) {
            logger.warn("The value of [" + this.VIRTUAL_MACHINE_POWERED_ON_METRIC_KEY.getMetric() + "] for [" + parent.getResourceKey().getName() + "] was not retrievable at this time.");
         } else {
            return poweredOnMetric != 0;
         }
      }
      return true;
   }

   /**
    * Gets the values of a certain property based on the partial match of {@code propertyName} for some resources.
    * Returns a Map mapping each input {@link ResourceDto} to a {@code Set<String>} representing the collection
    * of values matched for the specified {@code propertyName} pertaining to that {@link Resource}
    *
    * @param resources the Resources to get the property values for.
    * @param propertyName the partial match for the property name to get values for.
    * @return the Map mapping each Resource to a set of values matched for the specified propertyName.
    */
   public Map<Resource, Set<String>> getPropertyValuesPerResource(List<ResourceDto> resources, String propertyName) {
      logger.debug("Get property values (" + propertyName + ") for [" + resources.size() + "] resources");

      // A resource whose properties call fails is left out of the map, while one with no matching
      // keys maps to an empty set. Keys are matched by substring, so mac_address matches any key
      // that contains it.
      Map<Resource, Set<String>> propertyValuesPerResource = new HashMap<>();
      for (ResourceDto resourceDto : resources) {
         logger.debug("For [" + resourceDto.getResourceKey().getName() + "]:");
         ResourceProperties resourceProperties;
         try {
            resourceProperties = this.client.resourcesClient().getResourceProperties(resourceDto.getIdentifier());
         } catch (java.lang.Exception e) {
            logger.warn("Encountered error when trying to find properties for resource " + resourceDto.getResourceKey().toString() + ": " + e.getMessage());
            logger.debug(e, e);
            continue;
         }

         Set<String> propertyValues = new HashSet<>();
         for (NameValuePair nameValuePair : resourceProperties.getResourceProperties()) {
            if (nameValuePair.getKey().contains(propertyName)) {
               logger.debug("  Found [" + nameValuePair.getValue() + "]");
               propertyValues.add(nameValuePair.getValue());
            }
         }

         // If two dtos convert to equal Resources, the later put replaces the earlier set.
         propertyValuesPerResource.put(this.convertResourceDtoToResource(resourceDto), propertyValues);
      }

      return propertyValuesPerResource;
   }

   /**
    * Gets Properties for the Resource.
    * @param resource
    */
   public HashMap<String, String> getPropertiesForResource(ResourceDto resource) {
      logger.debug("Getting all properties for resource [" + resource.getResourceKey().getName() + "]");

      // Keyed by property name; if a name repeats, the last value read wins. Exceptions from the
      // properties call reach the caller.
      HashMap<String, String> propertyMap = new HashMap<String, String>();

      ResourceProperties resourceProperties = this.client.resourcesClient().getResourceProperties(resource.getIdentifier());

      for (NameValuePair property: resourceProperties.getResourceProperties()) {
         propertyMap.put(property.getName(), property.getValue());
      }

      return propertyMap;
   }

   /**
    * Returns an AdapterInstanceInfoDto for the given ResourceConfig.
    *
    * @param adapterInstanceResourceConfig the ResourceConfig corresponding to the AdapterInstanceInfoDto to return.
    * @return the AdapterInstanceInfoDto described by the given ResourceConfig.
    */
   private AdapterInstanceInfoDto getAdapterInstanceInfoDto(ResourceConfig adapterInstanceResourceConfig) {
      logger.debug("Looking for Adapter Resource ["+ adapterInstanceResourceConfig.getResourceKind() + ": " + adapterInstanceResourceConfig.getResourceName() +"]");

      // Lists all adapter instances and returns the first that compareKeys matches, which compares
      // adapter kind, resource kind and the uniquely identifying identifiers.
      AdapterInstanceInfoDto.AdapterInstancesInfoDto adapterInstancesInfoDto = client.adapterInstancesClient().list();
      for (AdapterInstanceInfoDto adapterInstanceInfoDto : adapterInstancesInfoDto.getAdapterInstancesInfoDto()) {
         if (compareKeys(adapterInstanceInfoDto.getResourceKey(), adapterInstanceResourceConfig.getResourceKey())) {
            logger.debug("Found the adapter instance");
            return adapterInstanceInfoDto;
         }
      }
      logger.debug("Could not find the Adapter Resource ["+ adapterInstanceResourceConfig.getResourceKind() + ": " + adapterInstanceResourceConfig.getResourceName() +"]");
      return null;

   }

   /**
    * Checks whether the current vRealize instance has an Adapter Instance.
    *
    * @param adapterResourceKind the Adapter Resource Kind for which attempts to find an Adapter Instance.
    * @return true if there is another instance of the Adapter Resoure Kind, false otherwise.
    */
   public boolean hasAdapterInstanceOfKind(String adapterResourceKind) {
      logger.debug("Looking for Adapter Resource Kind ["+ adapterResourceKind +"]");

      // Matches on adapter kind alone, ignoring case; the first instance of that kind returns
      // true.
      AdapterInstanceInfoDto.AdapterInstancesInfoDto adapterInstancesInfoDto = this.client.adapterInstancesClient().list();
      for (AdapterInstanceInfoDto adapterInstanceInfoDto : adapterInstancesInfoDto.getAdapterInstancesInfoDto()) {
         if (adapterInstanceInfoDto.getResourceKey().getAdapterKindKey().equalsIgnoreCase(adapterResourceKind)) {
            logger.debug("Found an Adapter Resource Kind ["+adapterResourceKind+"]");
            return true;
         }
      }
      logger.debug("Could not find an Adapter Resource Kind ["+adapterResourceKind+"]");
      return false;
   }

   /**
    * Constructs a List of ResourceDtos matching the {@code predicate}. The matching {@link ResourceDto}'s will be found via
    * {@link #getResources} and then narrowed down by the
    * {@link com.vmware.ops.api.model.resource.ResourceKey} of the {@code predicate}.
    *
    * @param predicate the Resource which will be compared to the ResourceDtos to get a list from.
    * @return the List of ResourceDtos matching the {@code predicate}.
    * @throws NoMatchingDtosException if there are no matching ResourceDtos.
    */
   private List<ResourceDto> resourceDtosForResource(Resource predicate) throws NoMatchingDtosException {

      // Limits the search to the predicate's own adapter kind.
      return resourceDtosForResource(predicate, Collections.singletonList(predicate.getAdapterKind()));
   }

   /**
    * Constructs a List of ResourceDtos matching the {@code predicate}. The matching {@link ResourceDto}'s will be found via
    * {@link #getResources} with the additional {@code adapterKinds} and then narrowed down by the
    * {@link com.vmware.ops.api.model.resource.ResourceKey} of the {@code predicate}.
    *
    * @param predicate the Resource which will be compared to the ResourceDtos to get a list from.
    * @return the List of ResourceDtos matching the {@code predicate}.
    * @throws NoMatchingDtosException if there are no matching ResourceDtos.
    */
   private List<ResourceDto> resourceDtosForResource(Resource predicate, List<String> adapterKinds) throws NoMatchingDtosException{
      // With useNameRegex false the name goes in the plain name field, and innerGetResources still
      // keeps only names that match ignoring case.
      List<ResourceDto> dtosMatchingName = getResources(adapterKinds,
                                                           Collections.singletonList(predicate.getResourceKind()),
                                                           Collections.singletonList(predicate.getResourceName()), null, null,
                                                           null, false);

      if (dtosMatchingName.isEmpty()) {
         throw new NoMatchingDtosException("No ResourceDtos matching the predicate Resource kind and name were returned by the SuiteAPI.  Kind: ["+predicate.getResourceKind()+"], Name: ["+predicate.getResourceName()+"].");
      }

      ResourceKey predicateKey = predicate.getResourceKey();

      // The name matches are narrowed to those whose key agrees with the predicate's key according
      // to compareKeys.
      List<ResourceDto> dtosMatchingKey = dtosMatchingName.stream()
                                                          .filter((resourceDto) -> compareKeys(resourceDto.getResourceKey(), predicateKey))
                                                          .collect(Collectors.toList());

      if (dtosMatchingKey.isEmpty()) {
         throw new NoMatchingDtosException("No ResourceDtos matching the predicate Resource key were returned by the SuiteAPI.  Key: ["+predicateKey+"].");
      }
      int size = dtosMatchingKey.size();
      // Several matches are logged but all are returned; each caller decides whether to use the
      // first or every one.
      if (size > 1) {
         logger.warn("Found "+size+" ResourceDtos matching the predicate Resource; expected only 1. Kind: ["+predicate.getResourceKind()+"], Name: ["+predicate.getResourceName()+"], Key: ["+predicateKey+ "].");
      }
      return dtosMatchingKey;
   }

   /**
    * l is the server's key and r the adapter's key, and the kinds are compared ignoring case. Only
    * l's uniquely identifying identifiers count: each needs some identifier in r with an equal
    * name and value ignoring case, and extra identifiers in r are ignored. Example: l with unique
    * uuid=ABC and a non-unique name matches r with uuid=abc and host=x. If l has no uniquely
    * identifying identifiers, matching kinds are enough.
    */
   private static boolean compareKeys(com.vmware.ops.api.model.resource.ResourceKey l, ResourceKey r) {
      if (!l.getAdapterKindKey().equalsIgnoreCase(r.getAdapterKind())) {
         return false;
      }

      // VcOps ResourceKey stores key as ResourceKindKey instead of ResourceKind
      if (!l.getResourceKindKey().equalsIgnoreCase(r.getResourceKind())) {
         return false;
      }

      for (ResourceIdentifier identifier : l.getResourceIdentifiers()) {
         if (!identifier.isUniquelyIdentifying()) {
            continue;
         }

         boolean foundMatch = false;
         for (ResourceIdentifierConfig commonIdentifier : r.getIdentifiers()) {
            if (identifier.getName().equalsIgnoreCase(commonIdentifier.getKey()) &&
                identifier.getValue().equalsIgnoreCase(commonIdentifier.getValue())) {
               foundMatch = true;
               break;
            }
         }

         if (!foundMatch) {
            return false;
         }
      }

      return true;
   }

   /**
    * A non-static inner class, so each instance needs an enclosing SuiteAPIClient, and its
    * package-private constructors limit creation to this package. Outside code sees it as
    * SuiteAPIClient.Exception, the checked type thrown by addVmParentByNamesOrAnyIp.
    */
   public class Exception extends java.lang.Exception {
      Exception(String message) {
         super(message);
      }

      Exception(String message, Throwable cause) {
         super(message, cause);
      }
   }

   /**
    * Extends the nested Exception, not java.lang.Exception directly, and is private. It signals
    * that no server record matched a local Resource, and the relationship methods catch it and
    * return false.
    */
   private class NoMatchingDtosException extends Exception {
      NoMatchingDtosException(String message) {
         super(message);
      }
   }
}
