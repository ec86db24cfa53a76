/*
 * Runs one example adapter instance end to end against an in-memory host. It first seeds the host
 * with an API account, the Universe container and the global licensing resource, then builds the
 * instance config. It then calls configure, describe, test and discovery in that order, and hands
 * what was discovered to the host as monitored. Licence keys from the command line go to a licence
 * update; a refusal is printed and does not end the run. Three collect cycles over the same
 * monitored list follow, each printed by print, and the adapter is discarded last.
 */
package com.vmware.tvs.vrealize.adapter.example;

import com.integrien.alive.common.adapter3.AdapterHost;
import com.integrien.alive.common.adapter3.CollectResult;
import com.integrien.alive.common.adapter3.DiscoveryParam;
import com.integrien.alive.common.adapter3.DiscoveryResult;
import com.integrien.alive.common.adapter3.LicenseUpdateParam;
import com.integrien.alive.common.adapter3.Relationships;
import com.integrien.alive.common.adapter3.ResourceCollectResult;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.TestParam;
import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.AdapterCredentialConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.adapter3.events.ExternalEvent;
import com.vmware.ops.api.client.InMemoryHost;
import com.vmware.tvs.vrealize.adapter.core.Adapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for the example pack: create, configure, describe, test, discover, take on
 * what was discovered, update licences with the keys given as arguments, run collect cycles printing
 * what the host received, discard. Usage: ExampleHost [licence key ...] (cwd: the example directory).
 */
public class ExampleHost {
   public static void main(String[] args) throws Exception {
      // The host's own API account for this adapter instance.
      InMemoryHost host = InMemoryHost.at(InMemoryHost.LOCAL_URL);
      // The same name and password are set as the adapter credentials below, so the two must stay
      // in step.
      host.addUser("example-instance", "example-password");
      // What the host already holds and the adapter reads its licence usage from: the Universe
      // container with its OSI count, and the global licensing resource.
      host.addStat(host.putResource(Adapter.CONTAINER_ADAPTER_KIND, Adapter.UNIVERSE_RESOURCE_KIND, "Universe",
            Collections.emptyMap()), Adapter.UNIVERSE_OSI_METRIC, System.currentTimeMillis(), 12);
      host.putResource(Adapter.GLOBAL_TVL_ADAPTER_KIND, Adapter.GLOBAL_TVL_RESOURCE_KIND,
            Adapter.GLOBAL_TVL_RESOURCE_KIND, Collections.emptyMap());

      // The samples file identifier is a relative path, which resolves against the working
      // directory; this is why the run must start in the example directory.
      ResourceConfig instance = new ResourceConfig(new ResourceKey("Example Instance", "example_instance",
            ExampleAdapter.ADAPTER_KIND, Collections.singletonList(
                  new ResourceIdentifierConfig(ExampleAdapter.SAMPLES_FILE, "samples/samples.csv", true))));
      // The id 7 recurs in the AdapterConfig and in the adapter constructor below; all three refer
      // to the same instance, so change them together.
      instance.setResourceId(7);
      instance.setInterval(5);
      AdapterConfig config = new AdapterConfig(ExampleAdapter.ADAPTER_KIND, 7);
      config.setAdapterInstResource(instance);
      config.setAdapterCredentials(new AdapterCredentialConfig("example-instance", "example-password"));

      ExampleAdapter adapter = new ExampleAdapter("Example Instance", 7);
      // Configured before any other call; every later step runs on this configured instance.
      adapter.configure(config);
      System.out.println("== describe: kinds " + adapter.onDescribe().getResourceKinds());

      TestParam testParam = new TestParam(config);
      // onTest reports failure by returning false and leaves the reason on the TestParam, which is
      // read back in the next line.
      boolean tested = adapter.onTest(testParam);
      System.out.println("== test: " + (tested ? "passed" : "failed: " + testParam.getErrorMsg()));

      DiscoveryResult discovered = adapter.onDiscover(new DiscoveryParam(instance));
      System.out.println("== discovery: " + discovered.getNumberOfResources() + " resources");
      // Copied into a list of its own because the same list is handed to monitor now and to every
      // collect cycle below.
      List<ResourceConfig> monitored = new ArrayList<>(discovered.getResources());
      AdapterHost.monitor(adapter, monitored);
      // The host also knows the licensing resources the adapter reports its usage on.
      AdapterHost.monitor(adapter, Arrays.asList(
            new ResourceConfig(new ResourceKey(Adapter.TVL_RESOURCE_NAME, Adapter.TVL_RESOURCE_KIND, ExampleAdapter.ADAPTER_KIND)),
            new ResourceConfig(new ResourceKey(Adapter.GLOBAL_TVL_RESOURCE_KIND, Adapter.GLOBAL_TVL_RESOURCE_KIND,
                  Adapter.GLOBAL_TVL_ADAPTER_KIND))));

      // Each argument may hold several keys separated by commas or whitespace, and every key maps
      // to an empty value. The linked map drops duplicates and keeps first-seen order: the
      // arguments "A, B" and "B,C" give keys A, B, C. The empty check drops the empty first token
      // that a leading comma produces, as in ",A" splitting to "" and "A".
      Map<String, String> keys = new LinkedHashMap<>();
      for (String arg : args) {
         for (String key : arg.trim().split("[\\s,]+")) {
            if (!key.isEmpty()) {
               keys.put(key, "");
            }
         }
      }
      // With no keys, no licence update is attempted at all.
      if (!keys.isEmpty()) {
         // A refused update is printed and caught, so the collect cycles below still run.
         try {
            System.out.println("== licence update: " + adapter.updateLicense(new LicenseUpdateParam(keys, true)));
         } catch (Exception e) {
            System.out.println("== licence update refused: " + e.getMessage());
         }
      }

      // Three cycles run on the same monitored list, and each printed result shows only what that
      // cycle reported.
      for (int cycle = 1; cycle <= 3; cycle++) {
         CollectResult result = AdapterHost.collect(adapter, monitored);
         System.out.println("== collect cycle " + cycle + ": " + result.getResourceCollectResultMap().size()
               + " resources reported");
         print(result);
      }
      adapter.onDiscard();
   }

   /**
    * Prints each reported resource with its metric count, optional status and events. It then
    * prints any new resources and relationships the cycle returned as discovery.
    */
   private static void print(CollectResult result) {
      for (ResourceCollectResult resource : result.getResourceCollectResultMap().values()) {
         // The status part appears only when the resource has a status, and the alert marker is
         // only ever added inside that part.
         System.out.println("   " + resource.getResource().getResourceKind() + " [" + resource.getResource().getResourceName()
               + "]: " + resource.getMetricData().size() + " metrics"
               + (resource.getStatus() == null ? "" : ", status " + resource.getStatus() + " " + resource.getStatusMessage()
               + (resource.isAlertOnDown() ? " (with alert)" : "")));
         // Events can be null on a resource result, so they are checked before use.
         if (resource.getEvents() != null) {
            for (ExternalEvent event : resource.getEvents().getEvents()) {
               System.out.println("      event " + event);
            }
         }
      }
      // Null when the cycle carries no discovery part, in which case nothing beyond the resources
      // is printed.
      DiscoveryResult discovery = result.getDiscoveryResult(false);
      if (discovery != null) {
         for (ResourceConfig resource : discovery.getResources()) {
            System.out.println("   new resource " + resource.getResourceKind() + " [" + resource.getResourceName() + "]");
         }
         for (Relationships.RelationshipItem item : discovery.getRelationships().getRelationshipItems()) {
            List<String> children = new ArrayList<>();
            // Children are reduced to their names so the printed relationship stays readable.
            item.getChildren().forEach(child -> children.add(child.getResourceName()));
            System.out.println("   relationship " + item.getOperation() + " " + item.getParent().getResourceName()
                  + " -> " + children);
         }
      }
   }
}
