package com.vmware.tvs.vrealize.adapter.core.extensions.throttling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.tvs.vrealize.adapter.core.data.Relationship;
import com.vmware.tvs.vrealize.adapter.core.data.RelationshipDeltas;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class RelationshipThrottlerTest {

    private static ResourceKey key(String name) {
        return new ResourceKey(name, "Node", "Test");
    }

    /** Adds parent -> child links to the collection, one resource per name. */
    private static void link(ResourceCollection collection, String parent, String... children) {
        Resource p = collection.add(new Resource(key(parent)));
        for (String child : children) {
            p.addChild(collection.add(new Resource(key(child))));
        }
    }

    private static Set<Relationship> links(String parent, String... children) {
        Set<Relationship> links = new HashSet<>();
        for (String child : children) {
            links.add(new Relationship(key(parent), key(child)));
        }
        return links;
    }

    private static Set<Relationship> setOf(Iterable<Relationship> relationships) {
        Set<Relationship> set = new HashSet<>();
        relationships.forEach(set::add);
        return set;
    }

    /** Each chunk's links share one parent, i.e. whole groups of 3 never mixed or split. */
    private static ResourceKey onlyParent(RelationshipDeltas chunk) {
        Set<ResourceKey> parents = new HashSet<>(chunk.getNewRelationships().getRelationshipMap().keySet());
        parents.addAll(chunk.getDeletedRelationships().getRelationshipMap().keySet());
        assertEquals(1, parents.size());
        return parents.iterator().next();
    }

    @Test
    void firstCallReturnsAllDeltasThenChunksOfWholeGroupsWithinMax() {
        RelationshipThrottler throttler = new RelationshipThrottler(new AdapterLoggerFactory(), true, 4);
        AtomicInteger provided = new AtomicInteger();
        ResourceCollection first = new ResourceCollection();
        link(first, "a", "a1", "a2", "a3");
        link(first, "b", "b1", "b2", "b3");
        link(first, "c", "c1", "c2", "c3");
        Supplier<ResourceCollection> firstProvider = () -> {
            provided.incrementAndGet();
            return first;
        };

        RelationshipDeltas all = throttler.throttle(firstProvider);
        assertEquals(9, all.size());
        assertTrue(all.containsAllRelationships());
        assertEquals(first, throttler.lastFullResourceCollection());

        ResourceCollection second = new ResourceCollection();
        link(second, "a", "a1", "a2", "a3");
        link(second, "b", "b1", "b2", "b3");
        link(second, "c", "c1", "c2", "c3");
        link(second, "d", "d1", "d2", "d3");
        link(second, "e", "e1", "e2", "e3");
        link(second, "f", "f1", "f2", "f3");
        Supplier<ResourceCollection> secondProvider = () -> {
            provided.incrementAndGet();
            return second;
        };

        Set<Relationship> sent = new HashSet<>();
        Set<ResourceKey> parents = new HashSet<>();
        for (int call = 0; call < 3; call++) {
            RelationshipDeltas chunk = throttler.throttle(secondProvider);
            assertEquals(3, chunk.size());
            assertFalse(chunk.containsAllRelationships());
            assertTrue(parents.add(onlyParent(chunk)));
            sent.addAll(setOf(chunk.getNewRelationships()));
        }
        Set<Relationship> expected = links("d", "d1", "d2", "d3");
        expected.addAll(links("e", "e1", "e2", "e3"));
        expected.addAll(links("f", "f1", "f2", "f3"));
        assertEquals(expected, sent);
        // The provider was skipped while more than the maximum waited (second call), and asked
        // again once no more than the maximum was left (third call).
        assertEquals(3, provided.get());
        assertEquals(0, throttler.throttle(secondProvider).size());
    }

    @Test
    void queuedAdditionCancelledByALaterDeletion() {
        RelationshipThrottler throttler = new RelationshipThrottler(new AdapterLoggerFactory(), false, 3);
        ResourceCollection first = new ResourceCollection();
        link(first, "a", "a1", "a2");
        link(first, "b", "b1", "b2");

        RelationshipDeltas chunk = throttler.throttle(() -> first);
        assertEquals(2, chunk.size());
        String leftover = onlyParent(chunk).equals(key("a")) ? "b" : "a";

        // The links still queued for the other parent lose one child before they are sent.
        ResourceCollection second = new ResourceCollection();
        link(second, "a", "a1", "a2");
        link(second, "b", "b1", "b2");
        second.get(key(leftover)).removeChild(second.get(key(leftover + "1")));
        second.get(key(leftover + "1")).removeParent(second.get(key(leftover)));

        chunk = throttler.throttle(() -> second);
        assertEquals(links(leftover, leftover + "2"), setOf(chunk.getNewRelationships()));
        assertEquals(0, chunk.getDeletedRelationships().size());
        assertEquals(0, throttler.throttle(() -> second).size());
    }
}
