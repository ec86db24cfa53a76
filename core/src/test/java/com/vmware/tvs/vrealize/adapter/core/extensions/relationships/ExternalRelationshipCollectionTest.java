/*
 * Checks that ExternalRelationshipCollection links a local resource to host resources in both
 * directions. It becomes the child of the VM whose IP property equals a local property, and the
 * parent of the port whose numeric metric equals a local metric. The rules are declared with
 * withLocal followed by childOfExternal or parentOfExternal. createRelationships then applies them
 * through a SuiteAPIClient logged in to an in-memory host. The results are checked both in the
 * host's relationships and on the local resource.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.relationships;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.ops.api.client.InMemoryHost;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIClient;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPICredential;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ExternalRelationshipCollectionTest {

    @Test
    void linksLocalResourcesToHostResourcesByPropertyAndByNumericMetric() throws Exception {
        // The client reads the host's settings, which need ALIVE_BASE with a user directory.
        if (System.getProperty("ALIVE_BASE") == null) {
            // The base is set up only when ALIVE_BASE is unset, so a value already present in the
            // JVM is left as it is.
            Path base = Files.createTempDirectory("alive");
            Files.createDirectory(base.resolve("user"));
            System.setProperty("ALIVE_BASE", base.toString());
        }
        // A random URL gives this test its own host.
        String url = "https://" + UUID.randomUUID() + "/suite-api/";
        InMemoryHost host = InMemoryHost.at(url);
        // The SuiteAPIClient below logs in with these credentials.
        host.addUser("admin", "secret");
        ResourceDto vm = host.putResource("VMWARE", "VirtualMachine", "vm-1", Collections.singletonMap("id", "1"));
        host.addProperty(vm, "summary|guest|ipAddress", 1000, "10.0.0.5");
        ResourceDto port = host.putResource("NET", "Port", "port-42", Collections.singletonMap("id", "p42"));
        host.addStat(port, "port|number", 1000, 42);
        // port-7 has no port|number stat, so it must not be linked.
        host.putResource("NET", "Port", "port-7", Collections.singletonMap("id", "p7"));
        // The host's copy of app carries id=a, the same identifier as the local key below, and the
        // host-side assertions read its relationships.
        ResourceDto appDto = host.putResource("MyAdapter", "App", "app", Collections.singletonMap("id", "a"));

        Resource app = new Resource(new ResourceKey("app", "App", "MyAdapter",
                Collections.singletonList(new ResourceIdentifierConfig("id", "a", true))));
        // The IP is stored as a string and the port as a number, matching the PROPERTY and METRIC
        // key types declared for them below.
        app.addData("guest|ip", "10.0.0.5");
        app.addData("uplink|port", 42);
        ResourceCollection resources = new ResourceCollection();
        resources.add(app);

        ExternalRelationshipCollection relationships = new ExternalRelationshipCollection();
        relationships.withLocal(new RelationshipInfo("MyAdapter", "App", "guest|ip", RelationshipInfo.KEY_TYPE.PROPERTY))
                .childOfExternal(RelationshipConstants.VMWARE_VM_BY_IP, false);
        relationships.withLocal(new RelationshipInfo("MyAdapter", "App", "uplink|port", RelationshipInfo.KEY_TYPE.METRIC))
                .parentOfExternal(new RelationshipInfo("NET", "Port", "port|number", RelationshipInfo.KEY_TYPE.METRIC), false);
        AdapterLoggerFactory logs = new AdapterLoggerFactory();
        relationships.createRelationships(logs, new SuiteAPIClient(logs, new SuiteAPICredential("admin", "secret", url)),
                resources);

        // Only vm-1 and port-42 end up linked on the host, since no other host resource holds a
        // matching value.
        assertEquals(Collections.singletonList(vm), host.getParents(appDto));
        assertEquals(Collections.singletonList(port), host.getChildren(appDto));
        assertTrue(app.getParents().stream().anyMatch(p -> p.getResourceName().equals("vm-1")));
        assertTrue(app.getChildren().stream().anyMatch(c -> c.getResourceName().equals("port-42")));
    }
}
