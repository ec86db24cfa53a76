/*
 * Checks that OpenDataImporterProvider answers parent, child, latest-metric and kind look-ups from
 * an in-memory host it reaches only through a hostname and the default port. It also checks that
 * the provider attaches VM parents and host children to local resources. The test seeds the host
 * with VMs, host systems and an app that has a parent VM, a child db and two timed stats. It then
 * builds the provider and compares each answer by resource name. The local resources passed in
 * carry only a key whose identifier id equals their name.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.opendataimporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.ops.api.client.InMemoryHost;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class OpenDataImporterProviderTest {

    /**
     * Reduces resources to a set of names, so assertions ignore order and object identity.
     */
    private static Set<String> names(Collection<Resource> resources) {
        return resources.stream().map(Resource::getResourceName).collect(Collectors.toSet());
    }

    /**
     * For "app" the identifier id=app equals the one put on the host's MyAdapter App, which is how
     * the local key and the host entry line up.
     */
    private static Resource local(String name) {
        return new Resource(new ResourceKey(name, "App", "MyAdapter",
                Collections.singletonList(new ResourceIdentifierConfig("id", name, true))));
    }

    @Test
    void lookUpsAreAnsweredFromHostData() {
        // The provider below gets only this hostname plus the default port, so it is expected to
        // reach the host created at this https suite-api URL; a random name gives each run its own
        // host.
        String hostname = UUID.randomUUID().toString();
        InMemoryHost host = InMemoryHost.at("https://" + hostname + "/suite-api/");
        ResourceDto vm = host.putResource("VMWARE", "VirtualMachine", "vm-1", Collections.singletonMap("id", "1"));
        // This IP property is what addParentVM matches when it is given 10.0.0.5.
        host.addProperty(vm, "summary|guest|ipAddress", 1000, "10.0.0.5");
        // web-01 has no IP property, so it can only be found by its name.
        host.putResource("VMWARE", "VirtualMachine", "web-01", Collections.singletonMap("id", "2"));
        ResourceDto esx = host.putResource("VMWARE", "HostSystem", "esx-1", Collections.singletonMap("id", "3"));
        host.addProperty(esx, "summary|hostuuid", 1000, "uuid-1");
        host.addProperty(host.putResource("VMWARE", "HostSystem", "esx-2", Collections.singletonMap("id", "4")),
                "summary|hostuuid", 1000, "uuid-2");
        ResourceDto app = host.putResource("MyAdapter", "App", "app", Collections.singletonMap("id", "app"));
        // vm-1 becomes app's parent and db its child; these answer getParents and getChildren
        // below.
        host.addRelationship(vm, app);
        host.addRelationship(app, host.putResource("MyAdapter", "App", "db", Collections.singletonMap("id", "db")));
        long now = System.currentTimeMillis();
        // The two samples are 120 and 30 seconds old; the later value, 7, is the one
        // getLastDoubleMetric must return.
        host.addStat(app, "cpu|usage", now - 120000, 5);
        host.addStat(app, "cpu|usage", now - 30000, 7);

        OpenDataImporterProvider provider = new OpenDataImporterProvider(new AdapterLoggerFactory(), hostname,
                OpenDataImporterProvider.DEFAULT_PORT);
        Resource localApp = local("app");
        assertEquals(Collections.singleton("vm-1"), names(provider.getParents(localApp)));
        assertEquals(Collections.singleton("vm-1"), names(provider.getParentsFromResourceKey(localApp.getResourceKey())));
        assertEquals(Collections.singleton("db"), names(provider.getChildren(localApp)));
        assertEquals(7.0, provider.getLastDoubleMetric(localApp, new MetricKey("cpu|usage")).getValue());
        assertEquals(new HashSet<>(Arrays.asList("vm-1", "web-01")),
                names(provider.findResourcesByResourceKind("VMWARE", "VirtualMachine")));

        Resource byIp = local("by-ip");
        assertTrue(provider.addParentVM(byIp, Collections.singletonList("10.0.0.5")));
        assertEquals(Collections.singleton("vm-1"), names(byIp.getParents()));
        Resource byName = local("by-name");
        assertTrue(provider.addParentVM(byName, Arrays.asList("10.0.0.99", "web-01")));
        assertEquals(Collections.singleton("web-01"), names(byName.getParents()));
        // With no match by IP or by name the call answers false instead of throwing.
        assertFalse(provider.addParentVM(local("none"), Collections.singletonList("nowhere")));
        // Each UUID adds its own host.
        provider.addChildHosts(localApp, new HashSet<>(Arrays.asList("uuid-1", "uuid-2")));
        // uuid-1 and uuid-2 are the hostuuid properties of esx-1 and esx-2, so both become
        // children of the local app.
        assertEquals(new HashSet<>(Arrays.asList("esx-1", "esx-2")), names(localApp.getChildren()));
    }
}
