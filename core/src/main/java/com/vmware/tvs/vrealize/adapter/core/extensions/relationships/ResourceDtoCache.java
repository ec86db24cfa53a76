/*
 * Keeps, for each adapter-kind and resource-kind pair named by the relationship infos, the
 * resources seen so far and case-insensitive indexes that map a key value to resources, so lookups
 * can skip a query. The constructor creates one ResourceKindCache per pair and one Index per
 * distinct info key within it. Each resource added later goes into every index of its kind, and an
 * index created after resources were stored is back-filled from them. Completion flags tell
 * callers whether a miss in an index can be trusted or whether they should still query.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.relationships;

import com.vmware.ops.api.model.resource.ResourceDto;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A cache that contains indices that help speed up relationship matching.
 */
public class ResourceDtoCache {
    /**
     * Maps "adapterKind::resourceKind" to the per-kind cache; entries are only created in the
     * constructor.
     */
    private Map<String, ResourceKindCache> cache;

    /***********************************************************************************************
     * CONSTRUCTION
     **********************************************************************************************/

    public ResourceDtoCache(Collection<RelationshipInfo> externalRelationshipInfos) {
        cache = new HashMap<String, ResourceKindCache>();
        for (RelationshipInfo info : externalRelationshipInfos) {
            for (String resourceKind : info.getResourceKinds()) {
                // putIfAbsent lets several infos that name the same pair share one
                // ResourceKindCache, so each adds its own index to it.
                addStructureToCache(info.getAdapterKind(), resourceKind);
                cache.get(createCacheKey(info.getAdapterKind(), resourceKind)).addIndex(info);
            }
        }
    }

    /***********************************************************************************************
     * MANIPULATOR METHODS
     **********************************************************************************************/

    private void addStructureToCache(String adapterKind, String resourceKind) {
        cache.putIfAbsent(createCacheKey(adapterKind, resourceKind), new ResourceKindCache(adapterKind, resourceKind));
    }

    private String createCacheKey(String adapterKind, String resourceKind) {
        // For example, adapter kind "A" and resource kind "B" give the key "A::B".
        return adapterKind + "::" + resourceKind;
    }

    private String createCacheKey(ResourceDto resource) {
        return createCacheKey(resource.getResourceKey().getAdapterKindKey(),
            resource.getResourceKey().getResourceKindKey());
    }

    void addResource(ResourceDto resource) {
        // The resource's pair is expected to be one named at construction, since the map lookup
        // result is used without a check.
        cache.get(createCacheKey(resource)).add(resource);
    }

    public void setIndexComplete(RelationshipInfo info) {
        for (String resourceKind : info.getResourceKinds()) {
            // Marks the info's index complete in every resource kind the info names.
            cache.get(createCacheKey(info.getAdapterKind(), resourceKind)).setIndexComplete(info);
        }
    }

    public boolean indexIsComplete(RelationshipInfo info) {
        boolean complete = true;
        for (String resourceKind : info.getResourceKinds()) {
            // The result is true only if the index is complete in every named kind; an info with
            // no resource kinds yields true.
            complete = (complete && cache.get(createCacheKey(info.getAdapterKind(), resourceKind)).isIndexComplete(info));
        }

        return complete;
    }

    /***********************************************************************************************
     * ACCESSOR METHODS
     **********************************************************************************************/

    void addResourceWithValue(String key, String value, ResourceDto resource) {
        cache.get(createCacheKey(resource)).addWithValue(key, value, resource);
    }

    Collection<ResourceDto> getResources(RelationshipInfo info, String value) {
        Collection<ResourceDto> resources = new HashSet<ResourceDto>();
        for (String resourceKind : info.getResourceKinds()) {
            // Merges matches across all kinds into a HashSet, so a resource found under two kinds
            // appears once.
            resources.addAll(cache.get(createCacheKey(info.getAdapterKind(), resourceKind)).get(info.getKey(), value));
        }
        return resources;
    }

    /***********************************************************************************************
     * INNER CLASS - Index by resource kind
     **********************************************************************************************/

    private class ResourceKindCache {
        private String adapterKind;
        private String resourceKind;
        private Set<ResourceDto> resources;
        private Map<String, Index> indexes;

        ResourceKindCache(String adapterKind, String resourceKind) {
            this.adapterKind = adapterKind;
            this.resourceKind = resourceKind;
            this.resources = new HashSet<ResourceDto>();
            this.indexes = new HashMap<String, Index>();
        }

        void addIndex(RelationshipInfo info) {
            // Infos with the same key share one Index, keeping the key type of the first info that
            // created it.
            indexes.putIfAbsent(info.getKey(), new Index(info.getKey(), info.getKeyType()));
            // Back-fills the index from resources already stored; if it existed, re-adding is
            // harmless because each value maps to a set.
            populateIndex(indexes.get(info.getKey()));
        }

        public void setIndexComplete(RelationshipInfo info) {
            Index index = indexes.get(info.getKey());
            if (index != null) {
                index.setComplete();
            }

            // Any completion also marks every identifier and resource-name index of this kind,
            // since only these two types can be filled from the stored resources by addToIndex.
            for (Index i : indexes.values()) {
                if (   i.getKeyType() == RelationshipInfo.KEY_TYPE.IDENTIFIER
                    || i.getKeyType() == RelationshipInfo.KEY_TYPE.RESOURCE_NAME) {
                    i.setComplete();
                }
            }
        }

        public boolean isIndexComplete(RelationshipInfo info) {
            Index index = indexes.get(info.getKey());
            // A key with no index counts as incomplete.
            return (index != null && index.isComplete());
        }

        void add(ResourceDto resource) {
            addToAllIndexes(resource);
        }

        void addWithValue(String key, String value, ResourceDto resource) {
            Index index = indexes.get(key);
            // An index for the given key must exist here and in get below; the value is stored as
            // given, then the resource is also indexed by its own data.
            index.add(value, resource);
            addToAllIndexes(resource);
        }

        Set<ResourceDto> get(String key, String value) {
            Index index = indexes.get(key);
            return index.get(value);
        }

        private void populateIndex(Index index) {
            for (ResourceDto resource : resources) {
                addToIndex(index, resource);
            }
        }

        /** Adds a resource to the index by either its resource name or a resource identifier value */
        private void addToIndex(Index index, ResourceDto resource) {
            // Property and metric indexes are skipped here, so they only gain entries through
            // addWithValue.
            if (index.indexKeyType == RelationshipInfo.KEY_TYPE.IDENTIFIER) {
                String value = RelationshipUtils.getIdentifierValue(resource, index.indexKeyName);
                index.add(value, resource);
            } else if (index.indexKeyType == RelationshipInfo.KEY_TYPE.RESOURCE_NAME) {
                String value = resource.getResourceKey().getName();
                index.add(value, resource);
            }
        }

        private void addToAllIndexes(ResourceDto resource) {
            resources.add(resource);

            for (Index index : indexes.values()) {
                addToIndex(index, resource);
            }
        }
    }

    /***********************************************************************************************
     * INNER CLASS - Index of resources to speed up relationship-mapping
     **********************************************************************************************/

    private class Index {
        private String indexKeyName;
        private RelationshipInfo.KEY_TYPE indexKeyType;
        private Map<String, Set<ResourceDto>> index;
        /**
         * False until setComplete; once true it is never reset.
         */
        private boolean complete;

        Index(String indexKeyName, RelationshipInfo.KEY_TYPE indexKeyType) {
            this.indexKeyName = indexKeyName;
            this.indexKeyType = indexKeyType;
            this.index = new HashMap<String, Set<ResourceDto>>();
            this.complete = false;
        }

        public void setComplete() {
            this.complete = true;
        }

        public boolean isComplete() {
            return this.complete;
        }

        public RelationshipInfo.KEY_TYPE getKeyType() {
            return this.indexKeyType;
        }

        void add(String value, ResourceDto resource) {
            // Values are lowercased both here and in get, so "Host-01" and "host-01" match the
            // same entry.
            RelationshipUtils.add(index, value.toLowerCase(), resource);
        }

        Set<ResourceDto> get(String value) {
            // A miss returns a new empty set that is not stored in the map.
            return index.getOrDefault(value.toLowerCase(), new HashSet<ResourceDto>());
        }
    }
}
