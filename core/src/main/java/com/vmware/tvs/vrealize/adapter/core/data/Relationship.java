/*
 * Models a directed resource-to-resource link whose equality and hash use both ends, and because
 * Objects.equals and Objects.hash accept null, a link with a missing end still compares and hashes
 * without throwing.
 */
package com.vmware.tvs.vrealize.adapter.core.data;

import com.integrien.alive.common.adapter3.ResourceKey;

import java.util.Objects;

/**
 * A parent-to-child link between two resources; equal when both ends are equal.
 */
public class Relationship {

    private final ResourceKey parent;
    private final ResourceKey child;

    public Relationship(ResourceKey parent, ResourceKey child) {
        this.parent = parent;
        this.child = child;
    }

    public ResourceKey getParent() {
        return parent;
    }

    public ResourceKey getChild() {
        return child;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Relationship)) {
            return false;
        }
        Relationship other = (Relationship) o;
        return Objects.equals(parent, other.parent) && Objects.equals(child, other.child);
    }

    /**
     * Combines exactly the two fields equals compares, so two equal links always hash alike, as
     * HashSet and HashMap keys require.
     */
    @Override
    public int hashCode() {
        return Objects.hash(parent, child);
    }
}
