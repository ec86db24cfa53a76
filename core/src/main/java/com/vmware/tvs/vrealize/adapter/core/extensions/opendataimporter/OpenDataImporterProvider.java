/*
 * Wraps a remote open data importer connection to query resource relationships, the latest metric
 * values and resource lookups, and to attach parent virtual machines or child hosts to a Resource.
 * The constructor obtains the importer with retries, and every other method reads that single
 * shared field. The public addParentVM and addChildHosts methods go through private lookups that
 * call lookupResourceByProperty by reflection or use a name search. Candidate virtual machines are
 * screened by asking getParents for a 'Not Existing' marker. Lookup and relationship failures are
 * logged and turned into empty, null or false results rather than thrown.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.opendataimporter;

import com.google.common.net.InetAddresses;
import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.ResourceRelationship;
import com.integrien.alive.common.adapter3.config.MetricInfo;
import com.integrien.alive.common.adapter3.exception.OpenAPIException;
import com.integrien.alive.common.adapter3.openapi.MetricDataResult;
import com.integrien.alive.common.adapter3.openapi.OpenDataImporter3;
import com.integrien.alive.common.adapter3.openapi.OpenDataImporterFactory;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Provides open data importer queries and parent VM lookup utilities
 *
 */
@Deprecated
public class OpenDataImporterProvider {
   /**
    * Defaults offered to callers of the constructor; the constructor does not fall back to them
    * when given other values.
    */
   public static final String DEFAULT_HOSTNAME = "localhost";
   public static final int DEFAULT_PORT = 1100;

   private final Logger logger;

   /**
    * Shared importer used by every query; it stays null if the constructor never obtained one, and
    * each lookup either checks for that or catches the resulting exception.
    */
   OpenDataImporter3 openDataImporter = null;

   public OpenDataImporterProvider(AdapterLoggerFactory loggerFactory, String hostname, int port) {
      this.logger = loggerFactory.getLogger(OpenDataImporterProvider.class);
      // Try up to three times to obtain the importer, waiting between attempts.
      int numTries = 1;
      // At most three attempts: a RemoteException ends the constructor at once, while a null
      // result waits five seconds and tries again, so the worst case is three calls and about
      // fifteen seconds of sleeping, with the field left null.
      for (; numTries <= 3; numTries++) {
         try {
            openDataImporter = OpenDataImporterFactory.getOpenDataImporter3(hostname, port);
         } catch (RemoteException e) {
            logger.error(String.format("Could not obtain open data importer."
                  + "  Hostname: [%s], Port: [%d].", hostname, port));
            logger.debug("Stack trace:", e);
            return;
         }

         if (openDataImporter != null) {
            break;
         } else {
            try {
               logger.debug("Trying rmi connection..." + numTries);
               // The wait also runs after the third null result, just before the loop ends.
               Thread.sleep(5000);
            } catch (InterruptedException e) {
               // An interrupted sleep is only logged, and the loop goes on to the next attempt.
               logger.error(e.getMessage());
               logger.debug("Stack trace:", e);
            }
         }
      }
   }

   /**
    * Use odi relationships to get parents
    */
   @Deprecated
   public Set<Resource> getParents(Resource child) {
      final Set<Resource> parents = new HashSet<Resource>();
      logger.debug("Getting parents from odi for resource " + child.getResourceName());
      try {
         // The depth arguments (1, 0) request one level of parents and none of children;
         // getChildren passes them reversed.
         Collection<ResourceRelationship> resourceRelationships = openDataImporter
               .getRelationships(child.getResourceKey(), 1, 0);
         for (final ResourceRelationship relationship : resourceRelationships) {
            for (final ResourceRelationship parent : relationship.getParents()) {
               // Wrapping the keys in a HashSet collapses parents that appear under several
               // relationships, as far as Resource equality allows.
               parents.add(new Resource(parent.getResourceKey()));
            }
         }
      } catch (Exception e) {
         // Any failure, including a null importer, is logged here and the method still returns the
         // set collected so far, which is usually empty.
         logger.error(e.getMessage());
         logger.debug("Stack trace:", e);
      }
      logger.debug("Got " + parents.size() + " parents");
      return parents;
   }

   /**
    * Use odi relationships to get parents
    */
   @Deprecated
   public Set<Resource> getParentsFromResourceKey(ResourceKey resourceKey) {
      final Set<Resource> parents = new HashSet<>();
      logger.debug(String.format(Locale.US, "Getting parents from OpenDataImporter for resource "
            + "with key [%s].", resourceKey));
      try {
         // Same query as getParents, but it starts from a bare key, so no Resource has to be built
         // first.
         Collection<ResourceRelationship> resourceRelationships = openDataImporter
               .getRelationships(resourceKey, 1, 0);
         for (final ResourceRelationship relationship : resourceRelationships) {
            for (final ResourceRelationship parent : relationship.getParents()) {
               parents.add(new Resource(parent.getResourceKey()));
            }
         }
      } catch (Exception e) {
         logger.error(e.getMessage());
         logger.debug("Stack trace:", e);
      }
      logger.debug(String.format(Locale.US, "Found [%s] parents of resource with key [%s].",
            parents.size(), resourceKey));
      return parents;
   }

   /**
    * Use odi relationships to get children
    */
   @Deprecated
   public Set<Resource> getChildren(Resource parent) {
      final Set<Resource> children = new HashSet<Resource>();
      logger.debug("Getting children from odi for resource " + parent.getResourceName());
      try {
         // Mirrors getParents with the depths swapped, collecting the children of each returned
         // relationship.
         Collection<ResourceRelationship> resourceRelationships = openDataImporter
               .getRelationships(parent.getResourceKey(), 0, 1);
         for (final ResourceRelationship relationship : resourceRelationships) {
            for (final ResourceRelationship child : relationship.getChildren()) {
               children.add(new Resource(child.getResourceKey()));
            }
         }
      } catch (Exception e) {
         logger.error(e.getMessage());
         logger.debug("Stack trace:", e);
      }
      logger.debug("Got " + children.size() + " children");
      return children;
   }

   /**
    * Use odi metric data API to get the last double metric
    */
   @Deprecated
   public MetricData getLastDoubleMetric(Resource resource, MetricKey metricKey) {
      try {
         // The window grows fivefold before each query. Starting from one minute, the queries
         // cover 5, 25, 125, 625 and 3125 minutes, and the sixth check finds 3125 minutes above
         // the 24-hour limit and stops. That makes at most five remote calls, with the last window
         // about 52 hours wide.
         long endTime = System.currentTimeMillis();
         long delta = 1000 * 60;
         long startTime = endTime - delta;
         // These are the fallbacks: when no window holds any point, the result has value 0.0
         // stamped with the current time instead of null.
         Double value = 0.0;
         Long time = System.currentTimeMillis();
         while (endTime - startTime <= 86400000L) { // 24 hours
            delta = 5 * delta;
            startTime = endTime - delta;
            MetricDataResult result = openDataImporter.getMetricDataAndDT(
                  resource.getResourceKey(),
                  metricKey, startTime, endTime, false, false);
            MetricDataResult.DPList list = result.getDataPointList();
            if (list.values.length > 0) {
               // The final entries of the returned arrays are taken as the value and its
               // timestamp.
               value = list.values[list.values.length - 1];
               time = list.timestamps[list.timestamps.length - 1];
               break;
            }
         }
         return new MetricData(metricKey, time, value);
      } catch (Exception e) {
         logger.error(e.getMessage());
         logger.debug("Stack trace:", e);
      }
      // Null is returned only when a query throws, not when the data is simply absent.
      return null;
   }

   /**
    * Use odi lookup to find resources of a particular kind
    */
   @Deprecated
   public Collection<Resource> findResourcesByResourceKind(String adapterKind, String resourceKind) {
      try {
         // Matches every resource name, so only the adapter kind and resource kind narrow the
         // lookup.
         String hostSearchString = "regex:.*"; // Search for all resources.
         Map<Integer, ResourceKey> resourceKeyMaps = openDataImporter.lookupResource(
               hostSearchString,
               adapterKind,
               resourceKind);
         logger.debug(String.format(Locale.US, "[%s] resources returned by call to "
                  + "this.openDataImporter.lookupResource(\"%s\", \"%s\", \"%s\"):",
               resourceKeyMaps.size(),
               hostSearchString,
               adapterKind,
               resourceKind));
         Collection<Resource> resources = new ArrayList<>();
         for (Map.Entry<Integer, ResourceKey> entry : resourceKeyMaps.entrySet()) {
            logger.debug(String.format(Locale.US, "  [%s] : [%s]", entry.getKey(), entry.getValue()));
            // The map's Integer key becomes the Resource identifier, paired with an empty
            // MetricInfo and the returned key.
            resources.add(new Resource(entry.getKey(),
                  new MetricInfo(),
                  entry.getValue()));
         }
         return resources;
      } catch (Exception e) {
         logger.error(String.format(Locale.US, "Encountered Exception of type [%s] with message: [%s].",
               e.getClass(), e.getMessage()));
         logger.debug("Stack trace:", e);
      }
      // A failed lookup yields an empty list, which callers cannot tell apart from a lookup with
      // no matches.
      return new ArrayList<>();
   }

   @Deprecated
   public boolean addParentVM(final Resource resource, Collection<String> addresses) {
      final Set<String> ipAddresses = new HashSet<String>();
      final Set<String> names = new HashSet<String>();
      logger.debug("Searching for VM for resource [" + resource.getResourceName() + " "
            + resource.getResourceKind() + "]");
      // assume that each address is either a name or an IP
      for (String address : addresses) {
         if (InetAddresses.isInetAddress(address)) {
            logger.debug("Search parameter (by IP) " + address);
            ipAddresses.add(address);
         } else {
            logger.debug("Search parameter (by name) " + address);
            names.add(address);
         }
      }

      return addParentVM(resource, ipAddresses, names);
   }

   @Deprecated
   public boolean addParentVM(final Resource resource,
         Set<String> ipAddresses, Set<String> names) {
      // The IP lookup runs first, sending all addresses in one call, and names are tried only when
      // it finds nothing. Null or empty sets are skipped.
      if (ipAddresses != null && ipAddresses.size() > 0) {
         Resource VM = findVirtualMachineByIpSet(ipAddresses);
         if (VM != null) {
            logger.debug("Adding VM [" + VM.getResourceKey() + "] as parent of ["
                  + resource.getResourceKey() + "]");
            resource.addParent(VM);
            return true;
         }
      }

      if (names != null && names.size() > 0) {
         // Names are tried one at a time, and the first name that resolves wins, so at most one
         // parent VM is added per call.
         for (String name : names) {
            Resource VM = findVirtualMachineByName(name);
            if (VM != null) {
               logger.debug("Adding VM [" + VM.getResourceKey() + "] as parent of ["
                     + resource.getResourceKey() + "]");
               resource.addParent(VM);
               return true;
            }
         }
      }

      logger.debug("Did not find matching VM");
      return false;
   }

   @Deprecated
   public void addChildHosts(final Resource resource, Set<String> uuids) {
      final Set<Resource> host = new HashSet<Resource>();
      // Each UUID is looked up on its own, so unlike addParentVM this can add several children.
      // Null or empty UUID strings are skipped.
      if (uuids != null && uuids.size() > 0) {
         for (String uuid : uuids) {
            if (uuid != null && uuid.length() > 0) {
               Resource adapterHost = findHostByUUID(Collections.singleton(uuid));
               // Only results whose kind is exactly "HostSystem" are added; any other kind is
               // ignored.
               if (adapterHost != null
                     && adapterHost.getResourceKind().equals("HostSystem")) {
                  logger.debug("Adding host [" + adapterHost.getResourceKey()
                        + "] as child of [" + resource.getResourceKey() + "]");
                  resource.addChild(adapterHost);
               }
            }
         }
      }
   }

   private Resource findVirtualMachineByIpSet(Set<String> ipAddresses) {
      if (openDataImporter == null) {
         return null;
      }

      // Find virtual machines by IP address
      // Available starting in vC Ops 5.8
      Method lookupResource = null;
      MetricKey guestIP = null;
      try {
         // The property key summary|guest|ipAddress is matched against the given addresses.
         guestIP = new MetricKey(true).add("summary").add("guest").add("ipAddress");
         // getMethod finds only a public method with exactly these parameter types on the runtime
         // class of the importer. When it is absent, the lookup by IP is skipped and the caller
         // falls back to names.
         lookupResource = openDataImporter.getClass().getMethod(
               "lookupResourceByProperty",
               String.class, String.class, MetricKey.class, Set.class);
      } catch (NoSuchMethodException e) {
         // Pre vC Ops 5.8, support for this feature was lacking.
         logger.debug("Cannot lookup by IP addresses (pre vC Ops 5.8 API)");
         return null;
      }

      Map<String, Collection<ResourceKey>> IPtoVMmap = null;
      try {
         // The reflective result is cast unchecked; the map is taken to hold, for each matched
         // address, the keys of the VirtualMachine resources of the "VMWARE" adapter kind.
         IPtoVMmap = (Map<String, Collection<ResourceKey>>) lookupResource.invoke(
               this.openDataImporter,
               "VMWARE", "VirtualMachine", guestIP, ipAddresses);
      } catch (IllegalAccessException e) {
         logger.debug(e.getMessage(), e);
         return null;
      } catch (InvocationTargetException e) {
         logger.debug(e.getMessage(), e);
         return null;
      }

      // When several addresses match, the map's iteration order decides which address's VM is
      // returned.
      for (String ipAddress : IPtoVMmap.keySet()) {
         Collection<ResourceKey> VMs = IPtoVMmap.get(ipAddress);
         Resource VM = filterFoundVirtualMachines(VMs);
         if (VM != null) { // first one not tagged as "Not Existing"
            logger.debug("Matched [" + ipAddress + "] to VM ["
                  + VM.getResourceKey() + "]");
            return VM;
         }
      }
      return null;
   }

   private Resource findHostByUUID(Set<String> uuidSet) {
      if (openDataImporter == null) {
         logger.error("Failed to find host by UUID due to null open data importer.");
         return null;
      }

      // Find hosts by UUID. The hosts are all in vCenter so use the vCenter adapter kind.
      // Available starting in vC Ops 5.8
      Method lookupResource = null;
      MetricKey uuidKey = null;
      try {
         // The key summary|hostuuid selects the host UUID property for the same reflective lookup
         // used for IP addresses.
         uuidKey = new MetricKey(true).add("summary").add("hostuuid");
         lookupResource = openDataImporter.getClass().getMethod(
               "lookupResourceByProperty",
               String.class, String.class, MetricKey.class, Set.class);

      } catch (NoSuchMethodException e) {
         // Pre vC Ops 5.8, support for this feature was lacking.
         logger.debug("Cannot lookup by UUID");
         return null;
      }

      Map<String, Collection<ResourceKey>> UUIDtoHostmap = null;
      try {
         // Failures inside the invoked method arrive wrapped in InvocationTargetException and are
         // logged at debug level only.
         UUIDtoHostmap = (Map<String, Collection<ResourceKey>>) lookupResource.invoke(
               this.openDataImporter,
               "VMWARE", "HostSystem", uuidKey, uuidSet);

      } catch (IllegalAccessException e) {
         logger.debug(e.getMessage(), e);
         return null;

      } catch (InvocationTargetException e) {
         logger.debug(e.getMessage(), e);
         return null;
      }

      for (String hostUUID : UUIDtoHostmap.keySet()) {
         Collection<ResourceKey> hosts = UUIDtoHostmap.get(hostUUID);
         // The first key of the first non-empty collection is returned, without the 'Not Existing'
         // screening applied to virtual machines.
         Iterator<ResourceKey> iterator = hosts.iterator();
         if (iterator.hasNext()) {
            ResourceKey hostKey = iterator.next();
            return new Resource(hostKey);
         }
      }

      return null;
   }

   private Resource findVirtualMachineByName(String name) {
      if (openDataImporter == null) {
         return null;
      }

      Map<Integer, ResourceKey> VMmap = null;
      try {
         // The name is passed as the search string to the same lookupResource call that
         // findResourcesByResourceKind uses, limited to VMWARE VirtualMachine resources.
         VMmap = openDataImporter.lookupResource(name, "VMWARE", "VirtualMachine");
      } catch (RemoteException e) {
         logger.debug(e.getMessage(), e);
         return null;
      } catch (OpenAPIException e) {
         logger.debug(e.getMessage(), e);
         return null;
      }

      Resource VM = filterFoundVirtualMachines(VMmap.values());
      if (VM != null) {
         logger.debug("Matched name [" + name + "] to VM ["
               + VM.getResourceKey() + "]");
         return VM;
      }
      return null;
   }

   /**
    * Return the only found VM, or with several matches the first one that is not
    * tagged as 'Not Existing' by the VMware vCenter Adapter.
    *
    * @param foundKeys the keys of the matching VMs
    * @return the chosen VM, or null if there is none
    */
   private Resource filterFoundVirtualMachines(Collection<ResourceKey> foundKeys) {
      // A single match is returned without checking whether it is tagged 'Not Existing'; only
      // several matches trigger that check.
      if (foundKeys.size() == 0) {
         return null;
      } else if (foundKeys.size() == 1) {
         Iterator<ResourceKey> resourceKeyIterator = foundKeys.iterator();
         return new Resource(resourceKeyIterator.next());
      } else {
         logger.debug("Found multiple matches.  Returning first VM that is not tagged "
               + "as 'Not Existing'.  All matching keys:");
         // The guard avoids walking the whole collection when debug logging is off.
         if (logger.isDebugEnabled()) {
            for (ResourceKey key : foundKeys) {
               logger.debug(key);
            }
         }
         // Each candidate costs one remote relationship query through virtualMachineExists, in the
         // collection's iteration order.
         for (ResourceKey key : foundKeys) {
            Resource VM = new Resource(key);
            if (virtualMachineExists(VM)) {
               return VM;
            }
         }

         logger.debug("All matches are tagged as 'Not Existing'.  Not returning any VMs.");
         return null;
      }
   }

   private boolean virtualMachineExists(Resource VM) {
      // If getParents fails it returns an empty set, so the VM counts as existing.
      Set<Resource> parents = getParents(VM);

      for (Resource parent : parents) {
         // A virtual machine tagged as not existing by the VMware vCenter Adapter
         // has a 'VM Entity Status' parent whose name starts with "NotExisting:".
         if (parent.getResourceKind().equalsIgnoreCase("VM Entity Status") &&
               parent.getResourceName().startsWith("NotExisting:")) {
            logger.debug("Resource " + VM.getResourceKey() + ", is tagged by the"
                  + " VMware vCenter Adapter as not existing.");
            return false;
         }
      }
      return true;
   }
}
