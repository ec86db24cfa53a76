/*
 * Adapter that takes the path of a samples file from the adapter instance's identifiers in
 * configure, then reads that file for the connection test, for discovery and for historical
 * collection; live collection goes to ExampleLiveCollector, which is given this adapter. configure
 * has to run first, because samplesFile stays null until it does. Each read goes through
 * Samples.read again, with nothing cached between calls. The rest declares licensing: the DLF sets
 * accepted, the module, Server resources as the counted unit, the allowed resource kinds, and the
 * solution name and id.
 */
package com.vmware.tvs.vrealize.adapter.example;

import com.integrien.alive.common.adapter3.ResourceStatus;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.tvs.vrealize.adapter.core.Adapter;
import com.vmware.tvs.vrealize.adapter.core.LicenseComputation;
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException;
import com.vmware.tvs.vrealize.adapter.core.collection.historical.HistoricalCollector;
import com.vmware.tvs.vrealize.adapter.core.collection.live.LiveCollector;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.discovery.Discoverer;
import com.vmware.tvs.vrealize.adapter.core.licensing.DLFSet;
import com.vmware.tvs.vrealize.adapter.core.licensing.ModuleType;
import com.vmware.tvs.vrealize.adapter.core.test.TestException;
import com.vmware.tvs.vrealize.adapter.core.test.Tester;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The example management pack: monitors the sites and servers that a samples file describes.
 */
public class ExampleAdapter extends Adapter {
   public static final String ADAPTER_KIND = "ExampleAdapter";
   /**
    * The identifier key whose value configure stores as the samples file path.
    */
   public static final String SAMPLES_FILE = "samples_file";
   public static final String ID = "id";

   /**
    * Null until configure finds the identifier; a later configure overwrites it.
    */
   private String samplesFile;

   public ExampleAdapter(String instanceName, Integer instanceId) {
      super(instanceName, instanceId);
   }

   @Override
   protected String getAdapterDirectory() {
      return "example";
   }

   @Override
   protected boolean needRediscovery(ResourceConfig adapter, Collection<ResourceConfig> resources) {
      // Rediscovery is never requested, whatever the configuration says.
      return false;
   }

   @Override
   public void configure(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource) {
      // The loop does not stop at the first match, so when the key appears twice the last value
      // wins; when it is absent, the earlier path is kept.
      for (ResourceIdentifierConfig identifier : adapterInstanceResource.getResourceIdentifiers()) {
         if (identifier.getKey().equals(SAMPLES_FILE)) {
            samplesFile = identifier.getValue();
         }
      }
   }

   /**
    * Reads the file again on every call.
    */
   Samples samples() throws IOException {
      return Samples.read(samplesFile);
   }

   @Override
   public Tester getTester(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource) {
      // The test parameter is ignored: reading the file is the whole test, and runtime errors are
      // caught too, so a malformed file is reported as a TestException that names the path.
      return testParam -> {
         try {
            samples();
         } catch (IOException | RuntimeException e) {
            throw new TestException("Cannot read the samples file [" + samplesFile + "]: " + e, e);
         }
      };
   }

   @Override
   public Discoverer getDiscoverer(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource) {
      return param -> {
         try {
            // An IOException is rethrown as UncheckedIOException, while runtime errors pass
            // through unwrapped, unlike in the tester and read().
            return samples().resources();
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      };
   }

   @Override
   public HistoricalCollector getHistoricalDataCollector(ResourceStatus resourceStatus,
                                                         ResourceConfig adapterInstanceResource) {
      return (adapterInstance, monitoredResources, startTime, endTime) -> {
         // The file is read once per collection run and shared across all monitored resources.
         Samples samples = read();
         ResourceCollection collected = new ResourceCollection();
         for (Resource monitored : monitoredResources) {
            // A new Resource is built from each monitored resource's config and given only the
            // sample values for the requested time window.
            Resource resource = new Resource(monitored.getResourceConfig());
            resource.addAllData(samples.values(monitored, startTime, endTime));
            collected.add(resource);
         }
         return collected;
      };
   }

   @Override
   public LiveCollector getLiveDataCollector(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource) {
      // The live collector receives this adapter, and with it the configured samples file path.
      return new ExampleLiveCollector(this);
   }

   @Override
   public boolean getAutoDiscoveryEnabled(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource) {
      // Auto discovery is always on.
      return true;
   }

   /** The samples, or a CollectionException when they cannot be read. */
   Samples read() throws CollectionException {
      // Runtime errors are caught too, so a file that cannot be parsed also surfaces as a
      // CollectionException.
      try {
         return samples();
      } catch (IOException | RuntimeException e) {
         throw new CollectionException("Cannot read the samples file [" + samplesFile + "]: " + e, e);
      }
   }

   @Override
   protected Set<DLFSet> getAllowedDLFs() {
      // Only licenses from these three DLF sets are accepted.
      return EnumSet.of(DLFSet.APPLICATION, DLFSet.ENTERPRISE, DLFSet.SINGLE_MANAGEMENT_PACK);
   }

   @Override
   protected ModuleType getModule() {
      return ModuleType.APPLICATION;
   }

   @Override
   protected LicenseComputation getLicenseComputation() {
      // License use is counted as the number of resources of kind Server.
      return new LicenseComputation.ResourceKindCount("Server");
   }

   @Override
   protected Collection<String> getAllowableResourceKinds() {
      return Arrays.asList("example_instance", "Site", "Server");
   }

   @Override
   protected String getSolutionName() {
      return "Example Management Pack";
   }

   @Override
   protected String getSolutionId() {
      return ADAPTER_KIND;
   }

   /** The product id a legacy licence key must cover. */
   @Override
   protected String getLicenseKey() {
      // The legacy product id is the adapter kind, the same string getSolutionId returns.
      return ADAPTER_KIND;
   }
}
