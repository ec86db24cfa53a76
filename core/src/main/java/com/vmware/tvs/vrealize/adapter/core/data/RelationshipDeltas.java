/*
 * Accumulates pending relationship additions and deletions, as filled by
 * RelationshipCollection.setRelationships. Callers can split them off in bounded chunks with
 * removeAtMost or merge a chunk back with add. Recording a relationship as new while it is pending
 * deletion, or the reverse, removes both entries instead of keeping both. size counts the two
 * sides together.
 */
package com.vmware.tvs.vrealize.adapter.core.data;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.tvs.vrealize.adapter.core.extensions.throttling.Throttleable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RelationshipDeltas implements Throttleable<RelationshipDeltas> {

    private RelationshipCollection newRelationships = new RelationshipCollection();
    private RelationshipCollection deletedRelationships = new RelationshipCollection();
    /**
     * Only stored and returned through the paired accessors; no other method here reads or sets
     * it.
     */
    private boolean containsAllRelationships = false;

    // An addition cancels a pending deletion of the same relationship.
    void addNewRelationship(Relationship relationship) {
        if (deletedRelationships.contains(relationship)) {
            deletedRelationships.remove(relationship);
            return;
        }
        newRelationships.add(relationship);
    }

    // A deletion cancels a pending addition of the same relationship.
    void addDeletedRelationship(Relationship relationship) {
        if (newRelationships.contains(relationship)) {
            newRelationships.remove(relationship);
            return;
        }
        deletedRelationships.add(relationship);
    }

    public RelationshipCollection getNewRelationships() {
        return newRelationships;
    }

    public RelationshipCollection getDeletedRelationships() {
        return deletedRelationships;
    }

    // Moves whole parent groups into the chunk while they fit within max; a group larger than max
    // moves alone.
    @Override
    public RelationshipDeltas removeAtMost(long max) {
        RelationshipDeltas chunk = new RelationshipDeltas();

        // Both maps are fresh copies built before any removal, so taking groups out of this object
        // inside the loop does not disturb iteration.
        Map<ResourceKey, Set<ResourceKey>> newRelationshipMap = getNewRelationships().getRelationshipMap();
        Map<ResourceKey, Set<ResourceKey>> deletedRelationshipMap = getDeletedRelationships().getRelationshipMap();

        Set<ResourceKey> parents = new HashSet<>();
        parents.addAll(newRelationshipMap.keySet());
        parents.addAll(deletedRelationshipMap.keySet());

        for (ResourceKey parent : parents) {
            Set<ResourceKey> newChildren = newRelationshipMap.getOrDefault(parent, new HashSet<>());
            Set<ResourceKey> deletedChildren = deletedRelationshipMap.getOrDefault(parent, new HashSet<>());
            // The first group is always taken, even when it exceeds max, because the check needs a
            // non-empty chunk. A later group that would overflow is skipped without ending the
            // loop. Example: with max 5, a chunk holding 3 and a group of 1 new and 2 deleted make
            // 6, so that group is skipped and smaller groups are still tried.
            if (chunk.size() > 0 && chunk.size() + newChildren.size() + deletedChildren.size() > max) {
                continue;
            }

            chunk.addNewRelationships(parent, newChildren);
            chunk.addDeletedRelationships(parent, deletedChildren);

            // Moved pairs leave this object, so the chunk plus what remains equals the earlier
            // contents.
            newRelationships.remove(parent, newChildren);
            deletedRelationships.remove(parent, deletedChildren);

            // With max 0, one group still moves.
            if (chunk.size() >= max) {
                return chunk;
            }
        }
        return chunk;
    }

    private void addNewRelationships(ResourceKey parent, Set<ResourceKey> children) {
        for (ResourceKey child : children) {
            addNewRelationship(new Relationship(parent, child));
        }
    }

    private void addDeletedRelationships(ResourceKey parent, Set<ResourceKey> children) {
        for (ResourceKey child : children) {
            addDeletedRelationship(new Relationship(parent, child));
        }
    }

    /**
     * Applies each pair through the cancelling adders, so pairs split off earlier go back to the
     * side they came from.
     */
    @Override
    public void add(RelationshipDeltas chunk) {
        for (Relationship relationship : chunk.getNewRelationships()) {
            addNewRelationship(relationship);
        }

        for (Relationship relationship : chunk.getDeletedRelationships()) {
            addDeletedRelationship(relationship);
        }
    }

    @Override
    public long size() {
        return this.getNewRelationships().size() + this.getDeletedRelationships().size();
    }

    public void containsAllRelationships(boolean containsAllRelationships) {
        this.containsAllRelationships = containsAllRelationships;
    }

    public boolean containsAllRelationships() {
        return containsAllRelationships;
    }
}
