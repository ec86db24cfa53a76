/*
 * Keeps a set of parent-child relationships and, when given a ResourceCollection, updates that set
 * in place to match the links those resources declare. It returns a RelationshipDeltas listing
 * what appeared and what vanished. getRelationshipMap regroups the pairs by parent, and
 * RelationshipDeltas uses that grouping to move whole parent groups at a time.
 */
package com.vmware.tvs.vrealize.adapter.core.data;

import com.integrien.alive.common.adapter3.ResourceKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RelationshipCollection implements Iterable<Relationship> {

    /**
     * Duplicate pairs collapse through Relationship's equals and hashCode.
     */
    private Set<Relationship> relationships = new HashSet<>();
    private ResourceCollection allResources;

    void add(Relationship relationship) {
        relationships.add(relationship);
    }

    /**
     * Stores the resources for getAllResources before reconciling, so a second call with the same
     * resources yields empty deltas.
     */
    public RelationshipDeltas setRelationships(ResourceCollection resources) {
        allResources = resources;
        return setRelationships(extractRelationships(resources));
    }

    public Map<ResourceKey, Set<ResourceKey>> getRelationshipMap() {
        Map<ResourceKey, Set<ResourceKey>> ret = new HashMap<>();
        for (Relationship r : relationships) {
            // Each parent gets one child set, and later pairs with the same parent add to it.
            ret.putIfAbsent(r.getParent(), new HashSet<>());
            Set<ResourceKey> children = ret.get(r.getParent());
            children.add(r.getChild());
        }
        return ret;
    }

    public boolean contains(Relationship relationship) {
        return relationships.contains(relationship);
    }

    public void remove(Relationship relationship) {
        relationships.remove(relationship);
    }

    /**
     * A pair that is not present is skipped, because Set.remove just returns false.
     */
    public void remove(ResourceKey parent, Set<ResourceKey> children) {
        for (ResourceKey child : children) {
            relationships.remove(new Relationship(parent, child));
        }
    }

    public long size() {
        return relationships.size();
    }

    // Replaces the stored relationships with the given ones and reports what was added and removed.
    private RelationshipDeltas setRelationships(Set<Relationship> currentRelationships) {
        RelationshipDeltas deltas = new RelationshipDeltas();
        // Example: stored {A-B, A-C} and current {A-B, A-D} add A-D here and delete A-C below.
        for (Relationship r : currentRelationships) {
            if (!relationships.contains(r)) {
                deltas.addNewRelationship(r);
                relationships.add(r);
            }
        }

        // Deletions are gathered first because removing from relationships while iterating over it
        // would throw ConcurrentModificationException.
        Set<Relationship> deletedRelationships = new HashSet<>();
        for (Relationship r : relationships) {
            if (!currentRelationships.contains(r)) {
                deletedRelationships.add(r);
            }
        }

        for (Relationship r : deletedRelationships) {
            deltas.addDeletedRelationship(r);
            relationships.remove(r);
        }

        return deltas;
    }

    private static Set<Relationship> extractRelationships(ResourceCollection resources) {
        Set<Relationship> relationships = new HashSet<>();
        for (Resource resource : resources) {
            // Links are read from both ends, so a link listed only on the child or only on the
            // parent is still captured.
            for (Resource child : resource.getChildren()) {
                relationships.add(new Relationship(resource.getResourceKey(), child.getResourceKey()));
            }
            for (Resource parent : resource.getParents()) {
                relationships.add(new Relationship(parent.getResourceKey(), resource.getResourceKey()));
            }
        }
        return relationships;
    }

    /**
     * Null until setRelationships(ResourceCollection) has been called.
     */
    public ResourceCollection getAllResources() {
        return allResources;
    }

    @Override
    public Iterator<Relationship> iterator() {
        return relationships.iterator();
    }
}
