/*
 * Exercises SuiteAPIClient and DtoClient against an in-memory host. It covers resource queries and
 * counts, metric and property sums limited to resources in a receiving state, and paging past one
 * page. It also covers a refused log-in, relationship writes and removals, VM-parent lookup by IP
 * and DTO lookup by identifier. Before every test, connect creates a fresh host at a random URL
 * with user admin/secret and a client logged in as that user. Each test seeds the host directly
 * and compares the identifiers of returned DTOs with those the host handed out.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.ops.api.client.InMemoryHost;
import com.vmware.ops.api.model.resource.ResourceDataCollectionStatus;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceState;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SuiteAPIClientTest {

    static final AdapterLoggerFactory LOGS = new AdapterLoggerFactory();
    /**
     * The collection statuses that sums and counts include; NO_DATA_RECEIVING is left out, which
     * the sums test relies on.
     */
    static final List<ResourceDataCollectionStatus> RECEIVING = Arrays.asList(
            ResourceDataCollectionStatus.DATA_RECEIVING, ResourceDataCollectionStatus.OLD_DATA_RECEIVING);

    private String url;
    private InMemoryHost host;
    /**
     * Replaced before each test by connect, so no client carries state from one test to the next.
     */
    private SuiteAPIClient client;

    /** The client reads the host's settings, which need ALIVE_BASE with a user directory. */
    @BeforeAll
    static void aliveBase() throws Exception {
        // Set only when absent, so a value given to the JVM, or set by an earlier test class,
        // stays in place.
        if (System.getProperty("ALIVE_BASE") == null) {
            Path base = Files.createTempDirectory("alive");
            Files.createDirectory(base.resolve("user"));
            System.setProperty("ALIVE_BASE", base.toString());
        }
    }

    @BeforeEach
    void connect() {
        // A new random URL per test keeps the resources seeded by one test out of the next; the
        // exact count of 5001 in the paging test depends on this.
        url = "https://" + UUID.randomUUID() + "/suite-api/";
        host = InMemoryHost.at(url);
        host.addUser("admin", "secret");
        client = new SuiteAPIClient(LOGS, new SuiteAPICredential("admin", "secret", url));
    }

    static Map<String, String> id(String value) {
        return Collections.singletonMap("id", value);
    }

    /** The local form of a resource the host holds with identifier "id". */
    static Resource local(String adapterKind, String kind, String name, String id) {
        // Builds a local key with identifier id, so it matches the host resource seeded with the
        // same id value.
        return new Resource(new ResourceKey(name, kind, adapterKind,
                Collections.singletonList(new ResourceIdentifierConfig("id", id, true))));
    }

    @Test
    void queriesCountsSumsAndAdminCalls() {
        ResourceDto vm1 = host.putResource("VMWARE", "VirtualMachine", "vm-1", id("1"));
        ResourceDto vm2 = host.putResource("VMWARE", "VirtualMachine", "vm-2", id("2"));
        host.putResource("VMWARE", "HostSystem", "esx-1", id("3"));
        // vm1 has two cpu samples, 50 at 1000 and 10 at 2000, so its latest value is 10.
        host.addStat(vm1, "cpu|usage", 1000, 50);
        host.addStat(vm1, "cpu|usage", 2000, 10);
        host.addStat(vm2, "cpu|usage", 1500, 20);
        host.addProperty(vm1, "config|cpus", 1000, "4");
        host.addProperty(vm2, "config|cpus", 1000, "2");
        host.addProperty(vm1, "net:4000|mac_address", 1000, "00:50:56:aa:bb:01");

        // Only the two VMs are returned; the HostSystem is excluded by kind, and the null
        // arguments add no further filter.
        assertEquals(2, client.getResources(Collections.singletonList("VMWARE"),
                Collections.singletonList("VirtualMachine"), null, null, null, null).size());
        // The name lookup finds vm-2 even though it is asked for as VM-2.
        assertEquals(vm2.getIdentifier(), client.getResource("VirtualMachine", "VM-2").get(0).getIdentifier());
        assertEquals(2, client.getResourceCount(Collections.singletonList("VirtualMachine")));
        // The sum uses each VM's latest sample: 10 from vm1, not 50, plus 20 from vm2 gives 30.
        assertEquals(30.0, client.getSumOfMetricFromAllResources("VMWARE", "VirtualMachine", "cpu|usage", RECEIVING));
        // The string properties are read as numbers: 4 + 2 = 6.
        assertEquals(6.0, client.getSumOfPropertyFromAllResources("VMWARE", "VirtualMachine", "config|cpus", RECEIVING));
        assertEquals(10.0, client.getDoubleStatForResource(vm1.getIdentifier(), Collections.singletonList("cpu|usage")));
        assertEquals("4", client.getPropertiesForResource(vm1).get("config|cpus"));
        assertEquals(vm1.getIdentifier(), client.findResourcesWithIdentifiers("VMWARE", "VirtualMachine",
                new HashMap<>(id("1"))).get(0).getIdentifier());

        // Every VM gets an entry, with an empty set when it has no net:…|mac_address property;
        // only vm-1 has one.
        Map<Resource, Set<String>> macs = client.getMacAddressesPerVm();
        assertEquals(2, macs.size());
        macs.forEach((vm, addresses) -> assertEquals(vm.getResourceName().equals("vm-1")
                ? Collections.singleton("00:50:56:aa:bb:01") : Collections.emptySet(), addresses));

        ResourceDto instance = host.putResource("MyAdapter", "MyAdapter Instance", "instance", id("i"));
        // Registers the instance so that hasAdapterInstanceOfKind finds it and the interval call
        // below has a target.
        host.addAdapterInstance(instance, 5);
        ResourceConfig instanceConfig = new ResourceConfig(local("MyAdapter", "MyAdapter Instance", "instance", "i")
                .getResourceKey());
        assertTrue(client.hasAdapterInstanceOfKind("MyAdapter"));
        // Sets the instance's monitoring interval to 10 minutes on the host, which is read back on
        // the next line.
        client.setDefaultCollectionInterval(instanceConfig, 10);
        assertEquals(10, host.getAdapterInstances().get(0).getMonitoringIntervalMinutes());
        assertTrue(client.isServerAlive());
        assertEquals("in-memory host", client.getApplicationVersion().getReleaseName());
        assertTrue(client.getvROpsSolutionLicenses().isEmpty());
    }

    @Test
    void sumsKeepOnlyReceivingResourcesAndAnswerTheNoDataSentinel() {
        ResourceDto vm1 = host.putResource("VMWARE", "VirtualMachine", "vm-1", id("1"));
        ResourceDto vm2 = host.putResource("VMWARE", "VirtualMachine", "vm-2", id("2"));
        host.addStat(vm1, "cpu|usage", 1000, 10);
        host.addStat(vm2, "cpu|usage", 1000, 100);
        // vm2 is stopped and not receiving, so the receiving filter leaves its 100 out.
        host.setStatus(vm2, null, ResourceState.STOPPED, ResourceDataCollectionStatus.NO_DATA_RECEIVING);

        // Only vm1's 10 is summed, and only vm1 is counted.
        assertEquals(10.0, client.getSumOfMetricFromAllResources("VMWARE", "VirtualMachine", "cpu|usage", RECEIVING));
        assertEquals(1, client.getResourceCount(Collections.singletonList("VirtualMachine"), RECEIVING));
        // Double.MIN_VALUE is the answer when no resource has the metric, when the kind has no
        // resources at all and when a single resource lacks the stat; it is not the same as a real
        // sum of 0.
        assertEquals(Double.MIN_VALUE, client.getSumOfMetricFromAllResources("VMWARE", "VirtualMachine", "mem|usage", RECEIVING));
        assertEquals(Double.MIN_VALUE, client.getSumOfMetricFromAllResources("VMWARE", "Datastore", "cpu|usage", RECEIVING));
        assertEquals(Double.MIN_VALUE, client.getDoubleStatForResource(vm1.getIdentifier(), Collections.singletonList("mem|usage")));
    }

    @Test
    void resourcesArePagedPastOnePage() {
        // The test expects 5001 resources to span more than one page, so the count must include
        // those past the first page.
        for (int i = 0; i < 5001; i++) {
            host.putResource("VMWARE", "VirtualMachine", "vm-" + i, id("" + i));
        }
        assertEquals(5001, client.getResourceCount(Collections.singletonList("VirtualMachine")));
    }

    @Test
    void wrongPasswordLeavesNoConnectionAndLogsWhy() {
        // Standard output is captured so the logged reason can be searched, and it is restored in
        // finally so later tests print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            // A refused log-in leaves getClient null instead of throwing from the constructor.
            assertNull(new SuiteAPIClient(LOGS, new SuiteAPICredential("admin", "wrong", url)).getClient());
        } finally {
            System.setOut(out);
        }
        // The host's 401 status is expected to appear in the logged output.
        assertTrue(seen.toString().contains("401 Unauthorized"));
    }

    @Test
    void relationshipWritesAreReadBackAndDeleted() {
        ResourceDto app = host.putResource("MyAdapter", "App", "app", id("a"));
        ResourceDto db = host.putResource("MyAdapter", "Database", "db", id("d"));
        ResourceDto esx = host.putResource("VMWARE", "HostSystem", "esx-1", id("3"));
        Resource localApp = local("MyAdapter", "App", "app", "a");

        // Makes the local app a child of esx-1, with both resources found by their identifiers;
        // true reports that the link was made.
        assertTrue(client.addParentToChild(localApp, local("VMWARE", "HostSystem", "esx-1", "3")));
        client.addChildren(app, Collections.singletonList(db));
        assertEquals(esx.getIdentifier(), client.getParentsOfType("App", "app", "HostSystem").get(0).getIdentifier());
        assertEquals(db.getIdentifier(), client.getChildrenOfType("App", "app", "Database").get(0).getIdentifier());
        DtoClient dtoClient = new DtoClient(LOGS, client.getClient());
        // esx-1 as parent and db as child give two relationships.
        assertEquals(2, dtoClient.getRelationships(app).size());

        client.removeParentRelationship(app, esx);
        assertTrue(client.getParentResources(app.getIdentifier()).isEmpty());
        // Removes app's children of kind Database under MyAdapter, which here is db alone.
        dtoClient.removeExistingChildren(app, "MyAdapter", "Database");
        assertTrue(dtoClient.getChildResources(app).isEmpty());
        dtoClient.addRelationship(app, db);
        // Deleting app also removes the relationship that was just re-added, so db is left without
        // parents.
        dtoClient.delete(app);
        assertTrue(dtoClient.getParentResources(db).isEmpty());
        // A second delete of the same resource throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> dtoClient.delete(app));
    }

    @Test
    void vmParentFoundByIp() throws Exception {
        ResourceDto vm = host.putResource("VMWARE", "VirtualMachine", "vm-1", id("1"));
        host.addProperty(vm, "summary|guest|ipAddress", 1000, "10.1.2.3");
        host.putResource("MyAdapter", "App", "app", id("a"));
        Resource app = local("MyAdapter", "App", "app", "a");

        // The address equals vm-1's IP property, so vm-1 is returned and linked as the parent both
        // on the host and on the local resource.
        assertEquals(vm.getIdentifier(), client.addVmParentByNamesOrAnyIp(Collections.singletonList("10.1.2.3"), app)
                .getIdentifier());
        assertEquals(vm.getIdentifier(), client.getParentsOfType("App", "app", "VirtualMachine").get(0).getIdentifier());
        assertEquals(1, app.getParents().size());
        // When no VM matches, the call throws SuiteAPIClient.Exception rather than returning null.
        assertThrows(SuiteAPIClient.Exception.class,
                () -> client.addVmParentByNamesOrAnyIp(Collections.singletonList("10.9.9.9"), app));
    }

    @Test
    void dtoLookUpOfAnAdaptersOwnResource() {
        // Two host resources share kind and name and differ only by identifier, so the lookup must
        // choose by identifier.
        ResourceDto mine = host.putResource("MyAdapter", "App", "app", id("a"));
        host.putResource("MyAdapter", "App", "app", id("b"));
        DtoClient dtoClient = new DtoClient(LOGS, client.getClient());
        Resource app = local("MyAdapter", "App", "app", "a");

        ResourceDto dto = dtoClient.getDto(app);
        assertEquals(mine.getIdentifier(), dto.getIdentifier());
        // Converting the DTO back gives a key equal to the local one.
        assertEquals(app.getResourceKey(), dtoClient.getResource(dto).getResourceKey());
        // Identifier c matches no host resource, so getDto answers null.
        assertNull(dtoClient.getDto(local("MyAdapter", "App", "app", "c")));
    }
}
