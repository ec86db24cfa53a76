/*
 * Drives a small Adapter subclass through its licensing paths against an in-memory Suite API host:
 * it refuses license keys, runs unlicensed and licensed collection cycles, compares usage with
 * capacity and clears the stats it posted on discard. Before each test, the shared
 * LicenseUtilizationManager state is cleared, and a fresh adapter is configured against a host of
 * its own and told which resources it monitors. Each test then seeds the host with resources and
 * stats, sets any capacity, runs one cycle through AdapterHost.collect and reads the result
 * through values, events and overLicensed.
 */
package com.vmware.tvs.vrealize.adapter.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.integrien.alive.common.adapter3.AdapterHost;
import com.integrien.alive.common.adapter3.CollectResult;
import com.integrien.alive.common.adapter3.LicenseUpdateParam;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceCollectResult;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.ResourceStatus;
import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.integrien.alive.common.adapter3.events.ExternalEvent;
import com.integrien.alive.common.adapter3.exception.InvalidLicenseKeyException;
import com.integrien.alive.common.adapter3.exception.SolutionLicensingException;
import com.integrien.alive.common.util.CommonConstants.ResourceStatusEnum;
import com.vmware.ops.api.client.InMemoryHost;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.tvs.vrealize.adapter.core.collection.historical.HistoricalCollector;
import com.vmware.tvs.vrealize.adapter.core.collection.live.LiveCollector;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.discovery.Discoverer;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIClient;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPICredential;
import com.vmware.tvs.vrealize.adapter.core.licensing.BMLicenseTest;
import com.vmware.tvs.vrealize.adapter.core.licensing.DLFSet;
import com.vmware.tvs.vrealize.adapter.core.licensing.Limited;
import com.vmware.tvs.vrealize.adapter.core.licensing.LicenseUtilizationManager;
import com.vmware.tvs.vrealize.adapter.core.licensing.ModuleType;
import com.vmware.tvs.vrealize.adapter.core.licensing.Permanent;
import com.vmware.tvs.vrealize.adapter.core.test.Tester;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdapterLicensingTest {

    /**
     * Serves as the solution id, the license key the adapter reports, the adapter kind of the
     * resource keys and the product id given to LicensingMain, so these all agree.
     */
    private static final String SOLUTION = "LicensingTestPack";
    /** Each test has a host of its own, so the usage one test posts is not read by another. */
    private final String suiteUrl = "https://localhost/suite-api-licensing-test/" + UUID.randomUUID();
    /**
     * The usage stats are posted under this name with ":Licensing Test Pack|Usage" added, and the
     * module total is reported under it alone, so the assertions depend on it matching the
     * adapter's module name exactly.
     */
    private static final String MODULE_NAME = "Aria Operations for Integrations Module for Databases";

    /**
     * JUnit makes a new test instance for each method by default, so each test gets a new host and
     * adapter built from these fields.
     */
    private final InMemoryHost host = InMemoryHost.at(suiteUrl);
    private TestAdapter adapter;
    private ResourceConfig widget;

    /** A small pack counting its widgets for licensing; its collector gives each monitored widget a value. */
    static class TestAdapter extends Adapter {
        TestAdapter() {
            super("licensingTest", 1);
        }

        /**
         * These overrides make the pack count resources of kind Widget against the database
         * module, which is why two Widget resources on the host give a usage of 2 in the licensed
         * test.
         */
        @Override protected Set<DLFSet> getAllowedDLFs() { return Collections.singleton(DLFSet.DATABASE); }
        @Override protected ModuleType getModule() { return ModuleType.DATABASE; }
        @Override protected LicenseComputation getLicenseComputation() { return new LicenseComputation.ResourceKindCount("Widget"); }
        @Override protected Collection<String> getAllowableResourceKinds() { return Collections.singletonList("Widget"); }
        @Override protected String getSolutionName() { return "Licensing Test Pack"; }
        @Override protected String getSolutionId() { return SOLUTION; }
        @Override protected String getLicenseKey() { return SOLUTION; }
        @Override protected String getAdapterDirectory() { return "LicensingTestAdapter"; }
        /**
         * With a tester that always passes, an empty discoverer, no historical collector and no
         * auto discovery, only live collection and licensing shape a cycle's result.
         */
        @Override protected boolean needRediscovery(ResourceConfig adapter, Collection<ResourceConfig> resources) { return false; }
        @Override public void configure(ResourceStatus status, ResourceConfig adapterInstance) { }
        @Override public Tester getTester(ResourceStatus status, ResourceConfig adapterInstance) { return param -> { }; }
        @Override public Discoverer getDiscoverer(ResourceStatus status, ResourceConfig adapterInstance) { return param -> new ResourceCollection(); }
        @Override public HistoricalCollector getHistoricalDataCollector(ResourceStatus status, ResourceConfig adapterInstance) { return null; }
        @Override public boolean getAutoDiscoveryEnabled(ResourceStatus status, ResourceConfig adapterInstance) { return false; }

        @Override
        public LiveCollector getLiveDataCollector(ResourceStatus status, ResourceConfig adapterInstance) {
            // Reports one value, load = 1.0, for each monitored resource on a copy that keeps only
            // its key, so any other metric found on that resource's result comes from licensing.
            return new LiveCollector() {
                public ResourceCollection getCurrentMetrics(ResourceConfig instance, ResourceCollection monitored) {
                    ResourceCollection collected = new ResourceCollection();
                    for (Resource resource : monitored) {
                        Resource copy = new Resource(resource.getResourceKey());
                        copy.addData("load", 1.0);
                        collected.add(copy);
                    }
                    return collected;
                }
                public ResourceCollection getEvents(ResourceConfig instance, ResourceCollection monitored) { return new ResourceCollection(); }
                public ResourceCollection getRelationships(ResourceConfig instance, ResourceCollection monitored) { return new ResourceCollection(); }
                public boolean shouldForceUpdateRelationships() { return false; }
            };
        }
    }

    /**
     * The adapter base needs writable ALIVE_BASE and ADAPTER_HOME directories with a user folder
     * in them; the properties are only set when absent, so values given to the JVM win.
     */
    @BeforeAll
    static void directories() throws Exception {
        Path base = Files.createTempDirectory("licensing-test");
        Files.createDirectories(base.resolve("user"));
        if (System.getProperty("ALIVE_BASE") == null) System.setProperty("ALIVE_BASE", base.toString());
        if (System.getProperty("ADAPTER_HOME") == null) System.setProperty("ADAPTER_HOME", base.toString());
    }

    @BeforeEach
    void configure() {
        // The manager's state lives in a companion object and outlives a test, so capacities set
        // by one test would otherwise leak into the next.
        LicenseUtilizationManager.Companion.clear();
        // Matches the credential given to the SuiteAPIClient below, so the adapter's requests to
        // the host are accepted.
        host.addUser("admin", "secret");
        adapter = new TestAdapter();
        ResourceConfig instance = new ResourceConfig(new ResourceKey("licensingTest", "LicensingTestInstance", SOLUTION));
        instance.setResourceId(1);
        instance.setInterval(5);
        AdapterConfig config = new AdapterConfig(SOLUTION, 1);
        config.setAdapterInstResource(instance);
        adapter.configure(config);
        // Points the adapter's Suite API reads and writes at this test's own host, so the stats
        // seeded by a test are the ones the adapter sees.
        adapter.setSuiteAPIClient(new SuiteAPIClient(adapter.getAdapterLoggerFactory(),
            new SuiteAPICredential("admin", "secret", suiteUrl)));
        adapter.onConfigure(new ResourceStatus(instance, null, ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING), instance);
        widget = new ResourceConfig(new ResourceKey("widget-1", "Widget", SOLUTION));
        // The licensing resources and a widget are already known to the host.
        AdapterHost.monitor(adapter, Arrays.asList(widget,
            new ResourceConfig(new ResourceKey(Adapter.TVL_RESOURCE_NAME, Adapter.TVL_RESOURCE_KIND, SOLUTION)),
            new ResourceConfig(new ResourceKey(Adapter.GLOBAL_TVL_RESOURCE_KIND, Adapter.GLOBAL_TVL_RESOURCE_KIND,
                Adapter.GLOBAL_TVL_ADAPTER_KIND))));
    }

    /**
     * Gathers every metric of each result resource with this name into a metric-to-value map,
     * where a later value overwrites an earlier one with the same key; the map is empty when no
     * such resource is in the result.
     */
    private static Map<String, Double> values(CollectResult result, String resourceName) {
        Map<String, Double> values = new HashMap<>();
        for (ResourceCollectResult resource : result.getResourceCollectResultMap().values()) {
            if (resource.getResource().getResourceKey().getResourceName().equals(resourceName)) {
                for (MetricData data : resource.getMetricData()) {
                    values.put(data.getMetricKey().getMetric(), data.getValue());
                }
            }
        }
        return values;
    }

    /**
     * Gives an empty list when the resource is missing from the result or carries no events, so
     * callers can stream it without checking for null.
     */
    private static List<ExternalEvent> events(CollectResult result, ResourceConfig resource) {
        ResourceCollectResult collected = result.getResourceCollectResultMap().get(resource.getResourceKey());
        return collected == null || collected.getEvents() == null ? new ArrayList<>() : collected.getEvents().getEvents();
    }

    @Test
    void adapterRefusesKeysItCannotCheck() throws Exception {
        // Makes a real legacy key with SOLUTION as its product id; the adapter must still refuse
        // it because it reads keys with a different salt.
        String key = BMLicenseTest.keyOf(
            BMLicenseTest.runLicensingMain("Customer", "Standard", "30", SOLUTION, "no", "Bundle", "MP"));
        // LicensingMain binds its key to the product ids, while the adapter reads keys with other salts.
        assertThrows(InvalidLicenseKeyException.class, () -> adapter.decodeLicenseKey(key));
        assertThrows(SolutionLicensingException.class, () -> adapter.decodeLicenseKey(null));
        // A blank key is refused before it is read as a key (InvalidLicenseKeyException is a SolutionLicensingException too).
        assertEquals("License key must not be null or empty.",
            assertThrows(SolutionLicensingException.class, () -> adapter.decodeLicenseKey(" \t")).getMessage());
        // 29 characters go to the licence checker, which refuses here.
        assertTrue(assertThrows(InvalidLicenseKeyException.class, () -> adapter.decodeLicenseKey("AAAAA-BBBBB-CCCCC-DDDDD-EEEEE"))
            .getMessage().contains("cannot be checked here"));

        // A null update is accepted and reports true.
        assertTrue(adapter.updateLicense(null));
        Map<String, String> keys = new HashMap<>();
        keys.put(key, "");
        keys.put("AAAAA-BBBBB-CCCCC-DDDDD-EEEEE", "");
        // One unreadable key in the map makes the whole update fail, and the following assertion
        // shows that no capacity is left available afterwards.
        assertThrows(InvalidLicenseKeyException.class, () -> adapter.updateLicense(new LicenseUpdateParam(keys, true)));
        assertFalse(LicenseUtilizationManager.forSolution(SOLUTION).hasAvailableLicenses(null));
    }

    @Test
    void unlicensedCycleReportsOnlyTheLicensingResources() {
        // The Universe OSI stat of 7 becomes the TVL OSI metric, while the CPU metric is summed
        // from each host's CPU property: 2 + 2 = 4.
        ResourceDto universe = host.putResource("container", "Universe", "Universe", new HashMap<>());
        host.addStat(universe, Adapter.UNIVERSE_OSI_METRIC, 1L, 7);
        for (String name : Arrays.asList("esx-1", "esx-2")) {
            ResourceDto esx = host.putResource("VMWARE", "HostSystem", name, new HashMap<>());
            host.addProperty(esx, Adapter.CPU_METRIC, 1L, "2");
        }
        // An update with no keys leaves the pack unlicensed, so the cycle below reports only the
        // licensing resources.
        adapter.updateLicense(new LicenseUpdateParam(new HashMap<>(), false));

        CollectResult result = AdapterHost.collect(adapter, new ArrayList<>());

        ResourceCollectResult instance = result.getResourceCollectResultMap().get(adapter.getAdapterInstResource().getResourceKey());
        // The instance is marked down with the invalid-license message, and the widget's collector
        // values are withheld, which the empty map at the end of the test confirms.
        assertEquals(ResourceStatusEnum.RESOURCE_STATUS_DOWN, instance.getStatus());
        assertTrue(instance.getStatusMessage().contains("Invalid license - no metrics are being collected."));
        // Universe gives the OSI count; CPU falls back to the hosts' CPU packages.
        assertEquals(7.0, values(result, Adapter.TVL_RESOURCE_NAME).get(Adapter.TVL_OSI_METRIC_KEY));
        assertEquals(4.0, values(result, Adapter.TVL_RESOURCE_NAME).get(Adapter.TVL_CPU_METRIC_KEY));
        assertNotNull(values(result, Adapter.GLOBAL_TVL_RESOURCE_KIND).get(MODULE_NAME + ":Licensing Test Pack|Usage"));
        assertTrue(values(result, "widget-1").isEmpty());
    }

    @Test
    void licensedCycleRaisesAnEventWhenUsageExceedsCapacity() {
        // Behind the check, as IntegrationTestMain begins: one widget licensed, two receiving data.
        LicenseUtilizationManager.forSolution(SOLUTION).setAvailableMpLicenses(new Limited(1));
        LicenseUtilizationManager.forSolution(SOLUTION).setNextMajorExpirationDate(Permanent.INSTANCE);
        ResourceDto globalTvl = host.putResource(Adapter.GLOBAL_TVL_ADAPTER_KIND, Adapter.GLOBAL_TVL_RESOURCE_KIND,
            Adapter.GLOBAL_TVL_RESOURCE_KIND, new HashMap<>());
        // The adapter reads this MODULE_NAME|Usage stat of 3 back as the module total it reports
        // on the TVL resource.
        host.addStat(globalTvl, MODULE_NAME + "|Usage", 1L, 3);
        ResourceDto tvl = host.putResource(SOLUTION, Adapter.TVL_RESOURCE_KIND, Adapter.TVL_RESOURCE_NAME, new HashMap<>());
        // Two widgets exist on the host, but only widget-1 is monitored; the usage of 2 against a
        // capacity of 1 shows that the count comes from the host's Widget resources, not the
        // monitored list.
        for (String name : Arrays.asList("widget-1", "widget-2")) {
            host.addStat(host.putResource(SOLUTION, "Widget", name, new HashMap<>()), "load", 1L, 1);
        }

        CollectResult result = AdapterHost.collect(adapter, Collections.singletonList(widget));

        assertEquals(1.0, values(result, "widget-1").get("load"));
        assertEquals(3.0, values(result, Adapter.TVL_RESOURCE_NAME).get(MODULE_NAME));
        assertEquals(2.0, values(result, Adapter.GLOBAL_TVL_RESOURCE_KIND).get(MODULE_NAME + ":Licensing Test Pack|Usage"));
        List<ExternalEvent> overLicensed = overLicensed(result);
        assertEquals(1, overLicensed.size());
        assertTrue(overLicensed.get(0).getMessage().contains("The standard license usage/capacity is 2/1."));
        assertEquals(AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL, overLicensed.get(0).getCriticality());

        // Discarding the adapter resets both stats it posted to 0 on the host, so a removed pack
        // no longer adds usage.
        adapter.onDiscard();
        assertEquals(0.0, host.getLatestStat(globalTvl, MODULE_NAME + ":Licensing Test Pack|Usage"));
        assertEquals(0.0, host.getLatestStat(tvl, MODULE_NAME));
    }

    private CollectResult moduleLicensedCycle() {
        // Behind the check, as IntegrationTestMain begins: a module capacity of three, nothing else.
        LicenseUtilizationManager.forSolution(SOLUTION).setAvailableModuleLicenses(new Limited(3));
        LicenseUtilizationManager.forSolution(SOLUTION).setNextMajorExpirationDate(Permanent.INSTANCE);
        return AdapterHost.collect(adapter, Collections.singletonList(widget));
    }

    /**
     * Selects the instance's over-licensed events by their message prefix, leaving out any other
     * events on the instance.
     */
    private List<ExternalEvent> overLicensed(CollectResult result) {
        return events(result, adapter.getAdapterInstResource()).stream()
            .filter(e -> e.getMessage().startsWith("License usage exceeded its capacity or capacity cannot be determined"))
            .collect(Collectors.toList());
    }

    @Test
    void moduleUsagePostedBySolutionsIsSummedWhileItFits() {
        ResourceDto globalTvl = host.putResource(Adapter.GLOBAL_TVL_ADAPTER_KIND, Adapter.GLOBAL_TVL_RESOURCE_KIND,
            Adapter.GLOBAL_TVL_RESOURCE_KIND, new HashMap<>());
        // Each pack posts its usage under its instanced key; the adapter asks for MODULE_NAME|Usage.
        host.addStat(globalTvl, MODULE_NAME + ":Other Pack|Usage", 1L, 1);
        host.addStat(globalTvl, MODULE_NAME + ":Third Pack|Usage", 1L, 2);
        CollectResult result = moduleLicensedCycle();
        assertEquals(3.0, values(result, Adapter.TVL_RESOURCE_NAME).get(MODULE_NAME));
        assertTrue(overLicensed(result).isEmpty());
    }

    @Test
    void unreadableModuleUsageIsNotCovered() {
        // The global TVL resource exists but has no usage stat, so the usage cannot be read.
        host.putResource(Adapter.GLOBAL_TVL_ADAPTER_KIND, Adapter.GLOBAL_TVL_RESOURCE_KIND,
            Adapter.GLOBAL_TVL_RESOURCE_KIND, new HashMap<>());
        List<ExternalEvent> events = overLicensed(moduleLicensedCycle());
        assertEquals(1, events.size());
        // Unreadable usage is reported as Integer.MIN_VALUE and still raises a critical
        // over-licensed event, so a missing reading never counts as being within capacity.
        assertTrue(events.get(0).getMessage().contains("Module license usage/capacity is -2147483648/3"));
        assertEquals(AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL, events.get(0).getCriticality());
    }
}
