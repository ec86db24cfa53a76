/*
 * Runs vSphereClient against in-memory services looked up by endpoint URL. inventory() fills the
 * shared service built from SERVER once, and tests that need other data register their own
 * services under other host names so the shared one stays as built. The tests then check property
 * lookups, MAC matching, paging, session age, close, and that no container views are left open.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim25.InMemoryVimService;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class vSphereClientTest {
   /**
    * Host name only; the client must reach the service registered at the sdk URL built from this
    * name.
    */
   private static final String SERVER = "vc.inventory.test";
   /**
    * Kept because the VM MAC lookup returns the VM's reference value as its object ID.
    */
   private static ManagedObjectReference web;

   @BeforeAll
   static void inventory() {
      // dc2 sits in folder emea and web sits in folder apps under dc1, so lookups must cross
      // nested folders; esx2 and web have two MACs each, and db has none.
      InMemoryVimService service = InMemoryVimService.at("https://" + SERVER + "/sdk");
      service.addUser("admin", "secret");
      ManagedObjectReference dc1 = service.addDatacenter(service.getRootFolder(), "dc1");
      ManagedObjectReference dc2 = service.addDatacenter(service.addFolder(service.getRootFolder(), "emea"), "dc2");
      service.addHost(dc1, "esx1", "00:50:56:aa:00:01");
      service.addHost(dc2, "esx2", "00:50:56:aa:00:02", "00:50:56:aa:00:03");
      web = service.addVm(service.addFolder(dc1, "apps"), "web", "00:50:56:bb:00:01", "00:50:56:bb:00:02");
      service.addVm(dc2, "db");
   }

   /**
    * Every service in this class registers admin with secret.
    */
   private static vSphereClient connect(String server) throws Exception {
      return new vSphereClient(new AdapterLoggerFactory(), server, "admin", "secret");
   }

   /**
    * Takes the first property of each object, which is its name when name is the only path asked;
    * the result order is kept.
    */
   private static List<Object> names(List<ObjectContent> objects) {
      return objects.stream().map(o -> o.getPropSet().get(0).getVal()).collect(Collectors.toList());
   }

   @Test
   void findsHostsAndVmsByMacAcrossDatacentersAndFolders() throws Exception {
      vSphereClient client = connect(SERVER);
      assertTrue(client.isConnected());
      assertEquals(List.of("dc1", "dc2"), names(client.getDatacentersWithProperties(new RetrieveOptions(), "name")));
      assertEquals(List.of("web", "db"), names(client.getVMsWithProperties(new RetrieveOptions(), "name")));

      // Every asked MAC of a host or VM is matched, not only its first.
      assertEquals(Map.of("00:50:56:aa:00:01", "esx1", "00:50:56:aa:00:02", "esx2", "00:50:56:aa:00:03", "esx2"),
            client.getHostNamesThatMatchMacAddress("00:50:56:aa:00:01", "00:50:56:aa:00:02", "00:50:56:aa:00:03",
                  "00:50:56:bb:00:01"));
      // VM matches map each MAC to the VM's reference value, not its name; the host MAC passed
      // here is left out.
      assertEquals(Map.of("00:50:56:bb:00:01", web.getValue(), "00:50:56:bb:00:02", web.getValue()),
            client.getVMObjectIDThatMatchMacAddress("00:50:56:bb:00:01", "00:50:56:bb:00:02", "00:50:56:aa:00:01"));

      client.close();
      assertFalse(client.isConnected());
   }

   @Test
   void wrongPasswordIsRefused() {
      assertThrows(InvalidLoginFaultMsg.class, () -> new vSphereClient(new AdapterLoggerFactory(), SERVER, "admin", "wrong"));
   }

   @Test
   void unknownMacsAndAnEmptyInventoryMatchNothing() throws Exception {
      try (vSphereClient client = connect(SERVER)) {
         // Matching is exact, so other letter case does not match.
         assertEquals(Map.of(), client.getHostNamesThatMatchMacAddress("00:50:56:ff:00:01", "00:50:56:AA:00:01"));
         assertEquals(Map.of(), client.getVMObjectIDThatMatchMacAddress("00:50:56:ff:00:01"));
      }

      // A service with a user but no inventory: the datacenter lookup then gives null, not an
      // empty list.
      InMemoryVimService.at("https://empty.inventory.test/sdk").addUser("admin", "secret");
      try (vSphereClient client = connect("empty.inventory.test")) {
         assertNull(client.getDatacentersWithProperties(new RetrieveOptions(), "name"));
         assertEquals(Map.of(), client.getHostNamesThatMatchMacAddress("00:50:56:aa:00:01"));
      }
   }

   @Test
   void objectsWithoutTheAskedPropertiesAreSkipped() throws Exception {
      InMemoryVimService service = InMemoryVimService.at("https://unset.inventory.test/sdk");
      service.addUser("admin", "secret");
      ManagedObjectReference dc = service.addDatacenter(service.getRootFolder(), "dc");
      // The host bare has config.network set to null, so it comes back with only its name (sizes 1
      // then 2) and its MAC cannot match; the VM off likewise lacks guest and matches nothing.
      service.setProperty(service.addHost(dc, "bare", "00:50:56:aa:00:09"), "config.network", null);
      service.addHost(dc, "esx", "00:50:56:aa:00:09");
      service.setProperty(service.addVm(dc, "off", "00:50:56:bb:00:09"), "guest", null);

      try (vSphereClient client = connect("unset.inventory.test")) {
         List<ObjectContent> hosts = client.getHostsWithProperties(new RetrieveOptions(), "name", "config.network");
         assertEquals(List.of(1, 2), hosts.stream().map(h -> h.getPropSet().size()).collect(Collectors.toList()));
         assertEquals(Map.of("00:50:56:aa:00:09", "esx"), client.getHostNamesThatMatchMacAddress("00:50:56:aa:00:09"));
         assertEquals(Map.of(), client.getVMObjectIDThatMatchMacAddress("00:50:56:bb:00:09"));
      }
   }

   @Test
   void aSessionInUseStaysConnectedPastThirtyMinutesFromLogin() throws Exception {
      InMemoryVimService service = InMemoryVimService.at("https://aged.inventory.test/sdk");
      service.addUser("admin", "secret");
      // Login is stamped 31 minutes in the past, then the clock is set back to now, so isConnected
      // must not expire a session just because login was over thirty minutes ago.
      service.setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofMinutes(-31)));
      vSphereClient client = connect("aged.inventory.test");
      service.setClock(Clock.systemDefaultZone());

      assertTrue(client.isConnected());
      client.close();
      assertFalse(client.isConnected());
   }

   @Test
   void pagedResultsAreFetchedToTheLastPage() throws Exception {
      // One object per result splits both lookups into two pages, so the client must follow the
      // token to the last page.
      RetrieveOptions onePerPage = new RetrieveOptions();
      onePerPage.setMaxObjects(1);
      try (vSphereClient client = connect(SERVER)) {
         assertEquals(List.of("esx1", "esx2"), names(client.getHostsWithProperties(onePerPage, "name")));
         assertEquals(List.of("web", "db"), names(client.getVMsWithProperties(onePerPage, "name")));
      }
   }

   @Test
   void lookupsLeaveNoContainerViewBehind() throws Exception {
      try (vSphereClient client = connect(SERVER)) {
         client.getHostNamesThatMatchMacAddress("00:50:56:aa:00:01");
         client.getVMObjectIDThatMatchMacAddress("00:50:56:bb:00:01");
         // The unknown property makes the retrieve throw, yet the count below must reach zero, so
         // the view is destroyed on failure too.
         assertThrows(InvalidPropertyFaultMsg.class, () -> client.getHostsWithProperties(new RetrieveOptions(), "uptime"));
      }
      // at with the same URL returns the shared service, whose open views are counted here.
      assertEquals(0, InMemoryVimService.at("https://" + SERVER + "/sdk").containerViews());
   }
}
