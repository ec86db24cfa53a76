/*
 * Checks that ResourceLimiter splits provided resources into active, inactive and unreturned
 * groups. The top N by a sort metric stay active, and the rest up to a total are kept as inactive,
 * ranked by when each was last active. The remainder is unreturned and, when a DtoClient is set,
 * deleted from the host. Last-active times are written by backupCache to cache files, so a new
 * limiter on the same directory picks up earlier rounds. updateResources also trims the provided
 * collection to the active ones, adds the active ones to the known collection and drops the
 * unreturned ones from it.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.InMemoryHost;
import com.vmware.ops.api.model.auth.UsernamePassword;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.DtoClient;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceLimiterTest {

    private static final AdapterLoggerFactory LOGS = new AdapterLoggerFactory();
    private static final String METRIC = "cpu|usage";

    /** A resource as the data provider returns it, with its sort metric unless value is null. */
    private static Resource provided(String name, Double value, boolean withIdentifier) {
        Resource resource = new Resource(new ResourceKey(name, "Node", "Test", withIdentifier
                // A query-string-like value: Base64 of the condensed key holds a '/'.
                ? Collections.singletonList(new ResourceIdentifierConfig("id", "?id=" + name, true))
                : null));
        if (value != null) {
            resource.addData(METRIC, value);
        }
        return resource;
    }

    /**
     * Takes alternating name and Double pairs, so ("a", 1.0, "b", 5.0) gives two resources; a null
     * value leaves the sort metric off that resource.
     */
    private static ResourceCollection provider(boolean withIdentifier, Object... namesAndValues) {
        ResourceCollection collection = new ResourceCollection();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            collection.add(provided((String) namesAndValues[i], (Double) namesAndValues[i + 1], withIdentifier));
        }
        return collection;
    }

    private static Set<String> names(Collection<Resource> resources) {
        // A sorted set, so groups compare equal to set(...) regardless of iteration order.
        return resources.stream().map(Resource::getResourceName).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<String> names(ResourceCollection resources) {
        return names(resources.getResources());
    }

    private static Set<String> set(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }

    private static void assertSplit(ResourceLimiter limiter, Set<String> active, Set<String> inactive,
            Set<String> unreturned) {
        assertEquals(active, names(limiter.getActiveResources()));
        assertEquals(inactive, names(limiter.getInactiveResources()));
        assertEquals(unreturned, names(limiter.getUnreturnedResources()));
    }

    /** The resources of kind Node the host holds, in the form the adapter reads them. */
    private static ResourceCollection fromHost(DtoClient dtoClient) {
        // Reads every Node the host holds and turns each DTO back into a local Resource, so each
        // round starts from the host's current state.
        ResourceQuery query = new ResourceQuery();
        query.setResourceKind(new String[] {"Node"});
        ResourceCollection collection = new ResourceCollection();
        dtoClient.getResourcesFromSuiteApi(query).forEach(dto -> collection.add(dtoClient.getResource(dto)));
        return collection;
    }

    /**
     * Keeps at most active resources by METRIC and total resources overall, with cache files under
     * dir; building a second limiter on the same dir stands for a restart.
     */
    private static ResourceLimiter limiter(int active, SortType sortType, int total, Path dir, DtoClient client) {
        ResourceLimiter limiter = new ResourceLimiter(LOGS, active, new SortDefinition("Node", METRIC, sortType),
                total, new CacheFileWriterScheme(dir.toString()));
        limiter.setDtoClient(client);
        return limiter;
    }

    @Test
    void updateResourcesKeepsActiveByMetricRanksTheRestByCachedUpdateAndDeletesUnreturnedFromHost(
            @TempDir Path dir) throws Exception {
        String url = "https://" + UUID.randomUUID() + "/suite-api/";
        InMemoryHost host = InMemoryHost.at(url);
        host.addUser("admin", "secret");
        UsernamePassword credentials = new UsernamePassword();
        credentials.setUsername("admin");
        credentials.setPassword("secret");
        // A token is acquired with the credentials, and the DtoClient then uses a
        // token-authenticated client for the same URL.
        Client.ClientConfig.Builder builder = Client.ClientConfig.builder().serverUrl(url);
        String token = builder.build().newClient().userAndAuthManagementClient().acquireToken(credentials).getToken();
        DtoClient dtoClient = new DtoClient(LOGS, builder.tokenAuth(token).build().newClient());
        // The host's a, b and c carry the same ?id= identifiers as the provided resources, so the
        // two sides match.
        for (String name : new String[] {"a", "b", "c"}) {
            host.putResource("Test", "Node", name, Collections.singletonMap("id", "?id=" + name));
        }

        // One active resource out of a total of two, with the highest metric first.
        ResourceLimiter limiter = limiter(1, SortType.DESCENDING, 2, dir, dtoClient);
        ResourceCollection provided = provider(true, "a", 1.0, "b", 5.0);
        ResourceCollection known = new ResourceCollection();
        // b (5.0) takes the single active slot and a (1.0) fills the second slot as inactive.
        // provided keeps only b, and known, empty before, gains only the active b.
        limiter.updateResources(provided, known);
        assertSplit(limiter, set("b"), set("a"), set());
        assertEquals(set("b"), names(provided));
        assertEquals(set("b"), names(known));

        // The pause gives this round a later timestamp than the first, so last-active times can be
        // ordered.
        Thread.sleep(5);
        provided = provider(true, "a", 7.0, "b", 0.0, "c", 2.0);
        known = fromHost(dtoClient);
        limiter.updateResources(provided, known);
        // b was updated when it was active; c never was, so it is dropped and deleted from the host.
        assertSplit(limiter, set("a"), set("b"), set("c"));
        assertEquals(set("a"), names(provided));
        // known loses the unreturned c but keeps a and b.
        assertEquals(set("a", "b"), names(known));
        // c has also been deleted from the host.
        assertEquals(set("a", "b"), names(fromHost(dtoClient)));
        // Writes the last-active times that the next limiter reads from dir.
        limiter.backupCache();

        // After a restart, the last updates come from the cache files: a, now known only to the
        // host, was active later than b.
        Thread.sleep(5);
        limiter = limiter(1, SortType.DESCENDING, 2, dir, dtoClient);
        provided = provider(true, "b", 0.0, "d", 9.0);
        limiter.updateResources(provided, fromHost(dtoClient));
        // d (9.0) is active. a wins the inactive slot over b because it was active in the second
        // round and b only in the first, so b is unreturned.
        assertSplit(limiter, set("d"), set("a"), set("b"));
        assertEquals(set("d"), names(provided));
        // b is deleted from the host; d was never put there.
        assertEquals(set("a"), names(fromHost(dtoClient)));
    }

    @Test
    void activeByAscendingOrDescendingSortResourcesWithoutTheMetricLast(@TempDir Path dir) throws Exception {
        // Each sort type gets its own cache directory, so the times cached for one do not rank
        // resources for the other.
        for (SortType sortType : SortType.values()) {
            boolean ascending = sortType == SortType.ASCENDING;
            Path cache = dir.resolve(sortType.name());
            cache.toFile().mkdir();
            // With no DtoClient the test works on the local collections only.
            ResourceLimiter limiter = limiter(1, sortType, 2, cache, null);
            // Ascending picks a (1.0) and descending picks c (3.0) as the single active resource.
            limiter.updateResources(provider(false, "a", 1.0, "b", 2.0, "c", 3.0), new ResourceCollection());
            String first = ascending ? "a" : "c";
            String last = ascending ? "c" : "a";
            assertEquals(set(first), names(limiter.getActiveResources()));
            limiter.backupCache();

            // The resource active before lacks the metric now: it is inactive, ranked by its cached
            // update (kept apart by name, as these keys have no identifiers) before the one never active.
            Thread.sleep(5);
            limiter = limiter(1, sortType, 2, cache, null);
            // first gets no metric, and last gets a value that now ranks behind b's 2.0 (3.0
            // ascending, 1.0 descending), so b is active in either order.
            ResourceCollection provided = provider(false, first, null, "b", 2.0, last, ascending ? 3.0 : 1.0);
            limiter.updateResources(provided, new ResourceCollection());
            assertSplit(limiter, set("b"), set(first), set(last));
            assertEquals(set("b"), names(provided));
        }
    }
}
