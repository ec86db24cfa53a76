/*
 * Holds one parent/child relationship in which one side is local and the other external, plus the
 * value transformations and whether several external matches are kept. Callers ask for the local
 * and external sides rather than parent and child, and externalIsParent tells which way the link
 * runs. The getters throw when a side is missing, so a definition must mark exactly one side LOCAL
 * and the other EXTERNAL to be usable.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.relationships;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * Internal only definition of a relationship for use across all Relationships objects.
 */
class RelationshipDefinition {
    private RelationshipInfo parentInfo;
    private RESOURCE_LOCATION parentLocation;
    private RelationshipInfo childInfo;
    private RESOURCE_LOCATION childLocation;
    private List<Function<String, Collection<String>>> valueTransformations;
    private boolean externalAllowMultipleRelationships;

    /**
     * The Boolean flag is unboxed when stored, so passing null throws NullPointerException. The
     * transformation list is stored by reference, so later changes by its owner show up here.
     */
    RelationshipDefinition(RelationshipInfo parent,
                           RESOURCE_LOCATION parentLocation,
                           RelationshipInfo child,
                           RESOURCE_LOCATION childLocation,
                           List<Function<String, Collection<String>>> valueTransformations,
                           Boolean externalAllowMultipleRelationships) {
        this.parentInfo = parent;
        this.parentLocation = parentLocation;
        this.childInfo = child;
        this.childLocation = childLocation;
        this.valueTransformations = valueTransformations;
        this.externalAllowMultipleRelationships = externalAllowMultipleRelationships;
    }

    RelationshipDefinition(RelationshipInfo parent,
                           RESOURCE_LOCATION parentLocation,
                           RelationshipInfo child,
                           RESOURCE_LOCATION childLocation,
                           List<Function<String, Collection<String>>> valueTransformations) {
        // Defaults to keeping only one external match.
        this(parent, parentLocation, child, childLocation, valueTransformations, false);
    }

    @Override
    public String toString() {
        // Produces text such as Relationship from <local> to parent <external>, and throws like
        // the getters if a side is missing.
        return "Relationship from " + getLocalInfo() + " to " + (this.externalIsParent() ? "parent " : "child ") + getExternalInfo();
    }

    /**
     * Get the {@link RelationshipInfo} object that is local to this adapter.
     */
    RelationshipInfo getLocalInfo() {
        // Parent is checked first, so if both sides are marked LOCAL the parent wins; if neither
        // is, IllegalStateException is thrown.
        if (this.parentLocation == RESOURCE_LOCATION.LOCAL) {
            return this.parentInfo;
        } else if (this.childLocation == RESOURCE_LOCATION.LOCAL) {
            return this.childInfo;
        }
        throw new IllegalStateException("No local RelationshipInfo found");
    }

    /**
     * Get the {@link RelationshipInfo} object that is external to this adapter.
     */
    RelationshipInfo getExternalInfo() {
        // Same order as getLocalInfo: parent first, then child, else IllegalStateException.
        if (this.parentLocation == RESOURCE_LOCATION.EXTERNAL) {
            return this.parentInfo;
        } else if (this.childLocation == RESOURCE_LOCATION.EXTERNAL) {
            return this.childInfo;
        }
        throw new IllegalStateException("No External RelationshipInfo found");
    }

    boolean externalIsParent() {
        // Compares by identity; if one RelationshipInfo object is used for both sides, this
        // returns true even when the child is the external side.
        return getExternalInfo() == this.parentInfo;
    }

    boolean externalAllowMultipleRelationships() {
        return this.externalAllowMultipleRelationships;
    }

    enum RESOURCE_LOCATION {
        LOCAL, EXTERNAL;
    }

    public List<Function<String, Collection<String>>> getValueTransformations() {
        return valueTransformations;
    }
}
