/*
 * Drives RelationshipThrottler with resource collections handed over by a Supplier and checks the
 * RelationshipDeltas that each throttle call returns. The helpers build matching data: link puts
 * parent-to-child links into a ResourceCollection, links builds the Relationship set those links
 * should produce, and onlyParent asserts that a chunk touches a single parent. The first test
 * expects one full delta, then chunks of whole parent groups kept within the maximum, and it
 * counts how often the supplier is asked for a collection. The second test expects a link still
 * waiting in the queue to disappear once a later collection lacks it.
 */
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class RelationshipThrottlerTest {

    /**
     * Every key shares the same kind and adapter kind strings, so the tests rely on keys built
     * from equal names comparing equal across separate collections and the expected sets.
     */
    private static ResourceKey key(String name) {
        return new ResourceKey(name, "Node", "Test");
    }

    /** Adds parent -> child links to the collection, one resource per name. */
    private static void link(ResourceCollection collection, String parent, String... children) {
        // The parent and each child are added to the collection, and the resources that add
        // returns are linked, so both ends of every link belong to the collection.
        Resource p = collection.add(new Resource(key(parent)));
        for (String child : children) {
            p.addChild(collection.add(new Resource(key(child))));
        }
    }

    /**
     * Gives the expected links with the same keys link uses; for example, links("d", "d1", "d2",
     * "d3") holds d->d1, d->d2 and d->d3.
     */
    private static Set<Relationship> links(String parent, String... children) {
        Set<Relationship> links = new HashSet<>();
        for (String child : children) {
            links.add(new Relationship(key(parent), key(child)));
        }
        return links;
    }

    /**
     * Copies any Iterable into a HashSet, so a chunk can be compared with an expected set without
     * regard to order.
     */
    private static Set<Relationship> setOf(Iterable<Relationship> relationships) {
        Set<Relationship> set = new HashSet<>();
        relationships.forEach(set::add);
        return set;
    }

    /** Each chunk's links share one parent, i.e. whole groups of 3 never mixed or split. */
    private static ResourceKey onlyParent(RelationshipDeltas chunk) {
        // Parents from added and deleted links are merged, so a chunk holding only deletions is
        // checked too; an empty chunk fails because the set is then empty.
        Set<ResourceKey> parents = new HashSet<>(chunk.getNewRelationships().getRelationshipMap().keySet());
        parents.addAll(chunk.getDeletedRelationships().getRelationshipMap().keySet());
        assertEquals(1, parents.size());
        return parents.iterator().next();
    }

    @Test
    void firstCallReturnsAllDeltasThenChunksOfWholeGroupsWithinMax() {
        // A maximum of 4 sits below two groups of 3, so a chunk can carry only one whole group.
        RelationshipThrottler throttler = new RelationshipThrottler(new AdapterLoggerFactory(), true, 4);
        List<ResourceCollection> collections = new ArrayList<>();
        // Builds three collections whose parents run from a to the given letter, each parent with
        // three children: 9, 18 and 21 links.
        for (String last : new String[] {"c", "f", "g"}) {
            ResourceCollection collection = new ResourceCollection();
            for (char parent = 'a'; parent <= last.charAt(0); parent++) {
                link(collection, "" + parent, parent + "1", parent + "2", parent + "3");
            }
            collections.add(collection);
        }
        AtomicInteger provided = new AtomicInteger();
        // Supplier calls 0, 1 and 2 return the three collections in order; any later call repeats
        // the third collection, since min(3, 2) is 2.
        Supplier<ResourceCollection> provider =
                () -> collections.get(Math.min(provided.getAndIncrement(), collections.size() - 1));

        // The first call returns all 9 links of the first collection, marked complete, and the
        // throttler keeps that collection as the last full one.
        RelationshipDeltas all = throttler.throttle(provider);
        assertEquals(9, all.size());
        assertTrue(all.containsAllRelationships());
        assertEquals(collections.get(0), throttler.lastFullResourceCollection());

        // Parents d, e, f come with the second collection, g with the third: each chunk is one
        // whole group of 3, as two groups would pass the maximum of 4.
        Set<Relationship> sent = new HashSet<>();
        Set<ResourceKey> parents = new HashSet<>();
        // With the fetch count asserted below: call 1 fetches the second collection, queues d, e
        // and f (9 links) and sends one group; 6 still wait, above 4, so call 2 sends without
        // fetching; calls 3 and 4 fetch the third collection, which adds g and then nothing new.
        for (int call = 0; call < 4; call++) {
            RelationshipDeltas chunk = throttler.throttle(provider);
            assertEquals(3, chunk.size());
            assertFalse(chunk.containsAllRelationships());
            // Set.add returns false on a repeated parent, so a group sent twice fails here.
            assertTrue(parents.add(onlyParent(chunk)));
            // Only added links are gathered, because each collection contains every link of the
            // one before it.
            sent.addAll(setOf(chunk.getNewRelationships()));
        }
        Set<Relationship> expected = new HashSet<>();
        for (String parent : new String[] {"d", "e", "f", "g"}) {
            expected.addAll(links(parent, parent + "1", parent + "2", parent + "3"));
        }
        assertEquals(expected, sent);
        // The provider was skipped while more than the maximum waited (the chunk after the
        // second collection's first one).
        assertEquals(4, provided.get());
        // With the queue empty and the repeated collection holding nothing new, the delta is
        // empty.
        assertEquals(0, throttler.throttle(provider).size());
    }

    @Test
    void queuedAdditionCancelledByALaterDeletion() {
        // Two groups of 2 make 4 links, above the maximum of 3, so the first call sends just one
        // group.
        RelationshipThrottler throttler = new RelationshipThrottler(new AdapterLoggerFactory(), false, 3);
        ResourceCollection first = new ResourceCollection();
        link(first, "a", "a1", "a2");
        link(first, "b", "b1", "b2");

        RelationshipDeltas chunk = throttler.throttle(() -> first);
        assertEquals(2, chunk.size());
        // The test does not fix which group comes first, so leftover names the parent that was not
        // sent.
        String leftover = onlyParent(chunk).equals(key("a")) ? "b" : "a";

        // The links still queued for the other parent lose one child before they are sent.
        ResourceCollection second = new ResourceCollection();
        link(second, "a", "a1", "a2");
        link(second, "b", "b1", "b2");
        // The link is removed at both ends, from the parent's children and from the child's
        // parents.
        second.get(key(leftover)).removeChild(second.get(key(leftover + "1")));
        second.get(key(leftover + "1")).removeParent(second.get(key(leftover)));

        chunk = throttler.throttle(() -> second);
        // Only leftover2 is added, and nothing is deleted, because the removed link was never
        // sent.
        assertEquals(links(leftover, leftover + "2"), setOf(chunk.getNewRelationships()));
        assertEquals(0, chunk.getDeletedRelationships().size());
        assertEquals(0, throttler.throttle(() -> second).size());
    }
}
