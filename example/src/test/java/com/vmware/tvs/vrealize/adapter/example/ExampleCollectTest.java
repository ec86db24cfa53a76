/*
 * Runs ExampleAdapter through AdapterHost against the samples file and checks the collect results.
 * Licensing is set to unlimited and permanent once for the class. Every test builds its own
 * instance with a distinct id and deletes that id's last-collection file, so each test's first
 * collect is a first-ever collect. Discovery supplies the monitored list. The first collect on an
 * instance returns history; a later one returns live values, events and relationships.
 */
package com.vmware.tvs.vrealize.adapter.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.integrien.alive.common.adapter3.AdapterHost;
import com.integrien.alive.common.adapter3.CollectResult;
import com.integrien.alive.common.adapter3.DiscoveryParam;
import com.integrien.alive.common.adapter3.DiscoveryResult;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.Relationships;
import com.integrien.alive.common.adapter3.ResourceCollectResult;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.AdapterCredentialConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.integrien.alive.common.adapter3.events.ExternalEvent;
import com.vmware.ops.api.client.InMemoryHost;
import com.vmware.tvs.vrealize.adapter.core.licensing.LicenseUtilizationManager;
import com.vmware.tvs.vrealize.adapter.core.licensing.Permanent;
import com.vmware.tvs.vrealize.adapter.core.licensing.Unlimited;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The example pack driven by the host stand-in, licensed the way IntegrationTestMain does it. */
class ExampleCollectTest {

   @BeforeAll
   static void behindTheLicenceCheck() {
      // This account matches the credentials given to every instance in adapter below.
      InMemoryHost.at(InMemoryHost.LOCAL_URL).addUser("example-test", "example-password");
      // Unlimited licences with a permanent expiry for the example's solution, so collects run
      // licensed in every test.
      LicenseUtilizationManager.forSolution(ExampleAdapter.ADAPTER_KIND).setAvailableMpLicenses(Unlimited.INSTANCE);
      LicenseUtilizationManager.forSolution(ExampleAdapter.ADAPTER_KIND).setNextMajorExpirationDate(Permanent.INSTANCE);
   }

   /**
    * Keys are built like the adapter's own resources, with the ID identifier, so they compare
    * equal to the keys in results.
    */
   static ResourceKey key(String name, String kind, String id) {
      return new ResourceKey(name, kind, ExampleAdapter.ADAPTER_KIND,
            Collections.singletonList(new ResourceIdentifierConfig(ExampleAdapter.ID, id, true)));
   }

   /** A configured instance whose first collect is its first ever (no last-collection file). */
   static ExampleAdapter adapter(int id) {
      // Deleting this id's file makes the next collect a first collect. Each test passes its own
      // id, so tests never share that file.
      new File("work/lastcollection_" + id + ".properties").delete();
      // The samples path is relative, so tests must run with the example module as their working
      // directory.
      ResourceConfig instance = new ResourceConfig(new ResourceKey("instance " + id, "example_instance", ExampleAdapter.ADAPTER_KIND,
            Collections.singletonList(new ResourceIdentifierConfig(ExampleAdapter.SAMPLES_FILE, "samples/samples.csv", true))));
      instance.setResourceId(id);
      AdapterConfig config = new AdapterConfig(ExampleAdapter.ADAPTER_KIND, id);
      config.setAdapterInstResource(instance);
      config.setAdapterCredentials(new AdapterCredentialConfig("example-test", "example-password"));
      ExampleAdapter adapter = new ExampleAdapter("instance " + id, id);
      adapter.configure(config);
      return adapter;
   }

   static List<ResourceConfig> discover(ExampleAdapter adapter) {
      // Copied into a mutable list that can be handed to monitor and collect calls.
      return new ArrayList<>(adapter.onDiscover(new DiscoveryParam(adapter.getAdapterInstResource())).getResources());
   }

   static List<MetricData> data(CollectResult result, ResourceKey key, String metric) {
      ResourceCollectResult resource = result.getResourceCollectResultMap().get(key);
      // When the resource was not reported at all, the test fails here with the reported keys
      // listed, rather than with a null pointer.
      assertNotNull(resource, key + " not in " + result.getResourceCollectResultMap().keySet());
      return resource.getMetricData().stream().filter(d -> d.getMetricKey().getMetric().equals(metric)).collect(Collectors.toList());
   }

   @Test
   void licensedCollectReportsMetricsEventsAndRelationships() {
      ExampleAdapter adapter = adapter(101);
      List<ResourceConfig> monitored = discover(adapter);
      // The first collect is the historical one and is discarded; the assertions use the second,
      // live collect.
      AdapterHost.collect(adapter, monitored);
      CollectResult live = AdapterHost.collect(adapter, monitored);

      // Live values: the latest cpu sample comes back as a number, and the parent link comes back
      // as a relationships property holding the parent's name.
      assertEquals(41.0, data(live, key("web-01", "Server", "srv-1"), "cpu|usage").get(0).getValue());
      assertEquals("site-a", data(live, key("web-01", "Server", "srv-1"), "relationships|Site_parent").get(0).getStringValue());
      List<ExternalEvent> events = live.getResourceCollectResultMap().get(key("db-01", "Server", "srv-2")).getEvents().getEvents();
      assertEquals("Disk almost full", events.get(0).getMessage());
      assertEquals(AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL, events.get(0).getCriticality());
      // site-a must come back as the parent of two children in the discovery part of the live
      // result.
      Relationships.RelationshipItem link = live.getDiscoveryResult().getRelationships().getRelationshipItems().stream()
            .filter(item -> item.getParent().equals(key("site-a", "Site", "site-1"))).findFirst().get();
      assertEquals(2, link.getChildren().size());
      // The licensing resource, known only by name and kind, has been taken into monitoring during
      // the collects.
      assertNotNull(adapter.getMonitoringResource(new ResourceConfig(new ResourceKey("True Visibility Licensing",
            "true_visibility_licensing", ExampleAdapter.ADAPTER_KIND))), "licensing resource taken on by the host");

      adapter.onDiscard();
   }

   @Test
   void firstCollectIsHistoricalAsHistoricalPropertiesSay() {
      ExampleAdapter adapter = adapter(102);
      long start = System.currentTimeMillis();
      // There was no earlier collect and no last-collection file, so this first collect is
      // historical.
      CollectResult historical = AdapterHost.collect(adapter, discover(adapter));

      List<MetricData> cpu = data(historical, key("web-01", "Server", "srv-1"), "cpu|usage");
      // Both cpu samples keep their own timestamps, all more than nine minutes before the test
      // started.
      assertEquals(2, cpu.size(), "both samples of the last hour");
      assertTrue(cpu.stream().allMatch(d -> d.getTimestamp() < start - 9 * 60 * 1000));
      // The historical collect reports no events, so the events holder is null.
      assertEquals(null, historical.getResourceCollectResultMap().get(key("db-01", "Server", "srv-2")).getEvents());
      adapter.onDiscard();
   }

   @Test
   void discoveryTakesRenamesAndSkipsStoppedResources() {
      ExampleAdapter adapter = adapter(103);
      // srv-1 is already monitored under another name, so discovery reports it as renamed. db-01
      // is stopped, so it is not offered again.
      AdapterHost.monitor(adapter, Collections.singletonList(new ResourceConfig(key("old-web", "Server", "srv-1"))));
      AdapterHost.stop(adapter, new ResourceConfig(key("db-01", "Server", "srv-2")));

      DiscoveryResult result = adapter.onDiscover(new DiscoveryParam(adapter.getAdapterInstResource()));

      assertEquals("web-01", result.getRenamedResources().get(0).getResourceName());
      // Only site-a is new: web-01 counts as renamed and db-01 as stopped.
      assertEquals(Collections.singletonList("site-a"),
            result.getResources().stream().map(ResourceConfig::getResourceName).collect(Collectors.toList()));
      assertFalse(result.getRelationships().getRelationshipItems().isEmpty());
   }
}
