/*
 * Describes one side of a relationship: an adapter kind, one or more resource kinds, and a key
 * whose type says where its value is read. On the local side, getRawValue pulls the match value
 * out of a Resource. On the external side, the add methods pass this instance to
 * ResourceDtoClient.getResources for each candidate value and link the resources found. The
 * single-kind constructor wraps its kind in an immutable singleton list.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.relationships;

import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;

import java.util.Collection;
import java.util.Collections;

public class RelationshipInfo {
    public enum KEY_TYPE {
        METRIC, PROPERTY, RESOURCE_NAME, IDENTIFIER
    }

    private String adapterKind;
    private Collection<String> resourceKinds;
    private String key;
    private KEY_TYPE keyType;

    public RelationshipInfo(String adapterKind,
                            String resourceKind,
                            String key,
                            KEY_TYPE keyType) {
        this(adapterKind, Collections.singletonList(resourceKind), key, keyType);
    }

    public RelationshipInfo(String adapterKind,
                            Collection<String> resourceKinds,
                            String key,
                            KEY_TYPE keyType) {
        this.adapterKind = adapterKind;
        this.resourceKinds = resourceKinds;
        this.key = key;
        this.keyType = keyType;
    }

    @Override
    public String toString() {
        return this.adapterKind + "::" + this.resourceKinds + "(" + this.key + ")";
    }

    public String getAdapterKind() {
        return adapterKind;
    }

    public Collection<String> getResourceKinds() {
        return resourceKinds;
    }

    public String getKey() {
        return key;
    }

    public KEY_TYPE getKeyType() {
        return keyType;
    }

    /**
     * Here this info is the external parent. Values are looked up in turn, and the method returns
     * true at the first relationship that addRelationship accepts; false means no value produced
     * an accepted link. Which match wins follows the iteration order of the values and of the
     * lookup results.
     */
    boolean addChild(ResourceDtoClient client, Resource child, Collection<String> values) {
        for (String value : values) {
            Collection<ResourceDto> parents = client.getResources(this, value);

            for (ResourceDto parent : parents) {
                if (client.addRelationship(parent, child)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Mirrors addChild, with this info as the external child of the given local parent.
     */
    boolean addParent(ResourceDtoClient client, Resource parent, Collection<String> values) {
        for (String value : values) {
            Collection<ResourceDto> children = client.getResources(this, value);

            for (ResourceDto child : children) {
                if (client.addRelationship(parent, child)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unlike addChild it never stops early: every match for every value is offered to
     * addRelationship, and true means at least one was accepted.
     */
    boolean addMultipleChildren(ResourceDtoClient client, Resource child, Collection<String> values) {
        boolean childFound = false;

        for (String value : values) {
            Collection<ResourceDto> parents = client.getResources(this, value);

            for (ResourceDto parent : parents) {
                if (client.addRelationship(parent, child)) {
                    childFound = true;
                }
            }
        }
        return childFound;
    }

    boolean addMultipleParents(ResourceDtoClient client, Resource parent, Collection<String> values) {
        boolean parentFound = false;

        for (String value : values) {
            Collection<ResourceDto> children = client.getResources(this, value);

            for (ResourceDto child : children) {
                if (client.addRelationship(parent, child)) {
                    parentFound = true;
                }
            }
        }

        return parentFound;
    }

    String getRawValue(Resource resource) {
        // Check to ensure this is the correct resource for relationship processing
        if (!resource.getAdapterKind().equalsIgnoreCase(this.adapterKind)) {
            return "";
        } else if (!this.resourceKinds.contains(resource.getResourceKind())) {
            return "";
        }

        // METRIC and PROPERTY keys are read the same way, through getMetricValue.
        if (this.keyType == KEY_TYPE.METRIC || this.keyType == KEY_TYPE.PROPERTY) {
            return RelationshipUtils.getMetricValue(resource, this.key);
        } else if (this.keyType == KEY_TYPE.IDENTIFIER) {
            return RelationshipUtils.getIdentifierValue(resource, this.key);
        } else if (this.keyType == KEY_TYPE.RESOURCE_NAME) {
            return resource.getResourceName();
        }

        // Reached only when keyType is null, since every enum constant is handled above.
        return "";
    }
}
