/*
 * Checks, through AdapterHost.collect, how UnlicensedAdapter turns what a live collector returns
 * into a collect result. RulesAdapter's discoverer and current-metrics call both return the
 * mutable collected field. Its current-metrics call throws failure when that field is set, and its
 * rediscovery answer is the rediscover flag. Each test fills these fields and then collects.
 * configure runs before every test on a fresh adapter, since JUnit creates a new test instance for
 * each test method.
 */
package com.vmware.tvs.vrealize.adapter.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.integrien.alive.common.adapter3.AdapterHost;
import com.integrien.alive.common.adapter3.CollectResult;
import com.integrien.alive.common.adapter3.DiscoveryResult;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.ResourceCollectResult;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.ResourceStatus;
import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.util.CommonConstants.ResourceStatusEnum;
import com.vmware.tvs.vrealize.adapter.core.UnlicensedAdapter;
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException;
import com.vmware.tvs.vrealize.adapter.core.collection.historical.HistoricalCollector;
import com.vmware.tvs.vrealize.adapter.core.collection.live.LiveCollector;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.discovery.Discoverer;
import com.vmware.tvs.vrealize.adapter.core.test.Tester;

import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules a collect cycle of UnlicensedAdapter rests on, with a collector returning prepared resources. */
class CollectRulesTest {

   static class RulesAdapter extends UnlicensedAdapter {
      /**
       * Returned as is by both the discoverer and getCurrentMetrics, so a test sets a cycle's data
       * by adding to this field or replacing it.
       */
      ResourceCollection collected = new ResourceCollection();
      /**
       * When set, getCurrentMetrics throws it instead of returning collected.
       */
      CollectionException failure;
      /**
       * The answer needRediscovery gives, which lets a test force the discovery path inside a
       * collect.
       */
      boolean rediscover;

      RulesAdapter() {
         super("rules", 201);
      }

      @Override
      protected String getAdapterDirectory() {
         return "example";
      }

      @Override
      protected boolean needRediscovery(ResourceConfig adapter, Collection<ResourceConfig> resources) {
         return rediscover;
      }

      @Override
      public void configure(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource) {
      }

      @Override
      public Tester getTester(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource) {
         return null;
      }

      @Override
      public Discoverer getDiscoverer(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource) {
         // Discovery returns the same collection the live collector does, so rediscovered
         // resources are exactly those prepared for collect.
         return param -> collected;
      }

      @Override
      public HistoricalCollector getHistoricalDataCollector(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource) {
         return null;
      }

      @Override
      public LiveCollector getLiveDataCollector(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource) {
         return new LiveCollector() {
            public ResourceCollection getCurrentMetrics(ResourceConfig adapterInstance, ResourceCollection monitored)
                  throws CollectionException {
               if (failure != null) {
                  throw failure;
               }
               return collected;
            }

            public ResourceCollection getEvents(ResourceConfig adapterInstance, ResourceCollection monitored) {
               return new ResourceCollection();
            }

            public ResourceCollection getRelationships(ResourceConfig adapterInstance, ResourceCollection monitored) {
               return null;
            }

            public boolean shouldForceUpdateRelationships() {
               return false;
            }
         };
      }

      @Override
      public boolean getAutoDiscoveryEnabled(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource) {
         return false;
      }
   }

   private final RulesAdapter adapter = new RulesAdapter();
   /**
    * The instance has adapter kind "Rules"; instance-level status, such as a collect failure, is
    * reported under its key.
    */
   private final ResourceConfig instance = config("rules instance", "Rules", "0");

   /**
    * Builds a Thing resource of the given adapter kind with one "id" identifier. Tests use kind
    * "Rules" for the instance's own resources and "Other" for external ones.
    */
   static ResourceConfig config(String name, String adapterKind, String id) {
      return new ResourceConfig(new ResourceKey(name, "Thing", adapterKind,
            Collections.singletonList(new ResourceIdentifierConfig("id", id, true))));
   }

   /** A collected resource with one metric "load" of 5. */
   static Resource collected(ResourceConfig config) {
      // Only the key is carried over into a fresh ResourceConfig.
      Resource resource = new Resource(new ResourceConfig(config.getResourceKey()));
      resource.addData("load", 5.0);
      return resource;
   }

   @BeforeEach
   void configure() {
      // The id 201 matches the one passed to the RulesAdapter constructor.
      AdapterConfig config = new AdapterConfig("Rules", 201);
      config.setAdapterInstResource(instance);
      adapter.configure(config);
      // onConfigure follows configure, with the instance given as both parts of the
      // ResourceStatus.
      adapter.onConfigure(new ResourceStatus(instance, instance), instance);
   }

   @Test
   void unmonitoredResourcesGiveNoMetricsUnlessLeavingMaintenance() {
      ResourceConfig thing = config("thing", "Rules", "1");
      // thing is stopped, so even though collected returns it, the first collect must leave it out
      // of the result.
      AdapterHost.stop(adapter, thing);
      adapter.collected.add(collected(thing));
      assertFalse(AdapterHost.collect(adapter, Collections.emptyList()).getResourceCollectResultMap().containsKey(thing.getResourceKey()));

      Resource leaving = collected(thing);
      // The same resource flagged as leaving maintenance is reported despite the stop, with its
      // one load metric, and is taken back into monitoring.
      leaving.setState(DiscoveryResult.StateChangeEnum.STOP_MAINTENANCE);
      // Replacing collected, rather than adding to it, keeps the first unflagged copy out of this
      // cycle.
      adapter.collected = new ResourceCollection(Collections.singletonList(leaving));
      CollectResult result = AdapterHost.collect(adapter, Collections.emptyList());
      assertEquals(1, result.getResourceCollectResultMap().get(thing.getResourceKey()).getMetricData().size());
      assertNotNull(adapter.getMonitoringResource(thing), "monitored again after leaving maintenance");
   }

   @Test
   void downStatusFiltersMetricsButKeepsProperties() {
      ResourceConfig thing = config("thing", "Rules", "1");
      Resource down = collected(thing);
      MetricKey state = MetricKey.parseMetricKey("summary|state");
      state.setProperty(true);
      // Adds a property next to the load metric; with the resource down, the result must keep only
      // this entry.
      down.addData(new MetricData(state, System.currentTimeMillis(), "off"));
      down.setStatusDown("unreachable");
      adapter.collected.add(down);

      ResourceCollectResult result = AdapterHost.collect(adapter, Collections.singletonList(thing))
            .getResourceCollectResultMap().get(thing.getResourceKey());
      assertEquals(ResourceStatusEnum.RESOURCE_STATUS_DOWN, result.getStatus());
      assertEquals("unreachable", result.getStatusMessage());
      // Exactly one entry is left: load was filtered out and the off property stayed.
      assertEquals(1, result.getMetricData().size());
      assertEquals("off", result.getMetricData().get(0).getStringValue());
   }

   @Test
   void collectionExceptionMarksTheInstanceDown() {
      // The collector throws, and the failure's message must end up as a down status on the
      // instance's own key.
      adapter.failure = new CollectionException("source gone");
      ResourceCollectResult result = AdapterHost.collect(adapter, Collections.emptyList())
            .getResourceCollectResultMap().get(instance.getResourceKey());
      assertEquals(ResourceStatusEnum.RESOURCE_STATUS_DOWN, result.getStatus());
      assertEquals("source gone", result.getStatusMessage());
   }

   @Test
   void rediscoveredResourcesAreReportedInTheCollectResult() {
      ResourceConfig found = config("found", "Rules", "3");
      adapter.collected.add(collected(found));
      // With rediscover on, the collect runs discovery, which returns collected, so found becomes
      // the first new resource and is monitored from then on.
      adapter.rediscover = true;
      DiscoveryResult discovery = AdapterHost.collect(adapter, Collections.emptyList()).getDiscoveryResult();
      assertEquals(found.getResourceKey(), discovery.getResources().get(0).getResourceKey());
      assertNotNull(adapter.getMonitoringResource(found), "monitored from the next cycle on");
   }

   @Test
   void externalResourcesAreSkippedUnlessForced() {
      // Both resources belong to adapter kind Other, not the instance's Rules, so they count as
      // external.
      ResourceConfig skipped = config("skipped", "Other", "1");
      ResourceConfig forced = config("forced", "Other", "2");
      adapter.collected.add(collected(skipped));
      Resource forcedResource = collected(forced);
      // This flag is the only difference between forced and skipped in the assertions below.
      forcedResource.setForceProcessingWhenExternalAdapterKind(true);
      adapter.collected.add(forcedResource);

      CollectResult result = AdapterHost.collect(adapter, java.util.Arrays.asList(skipped, forced));
      assertFalse(result.getResourceCollectResultMap().containsKey(skipped.getResourceKey()));
      assertTrue(result.getResourceCollectResultMap().containsKey(forced.getResourceKey()));
   }
}
