/*
 * Answers relationship-matching lookups for an info's adapter kind and resource kinds, first from
 * ResourceDtoCache and otherwise by querying the suite API. Resource counts per kind pair are
 * fetched once and kept in ResourceCountCache, where -1 means not yet counted. Value lookups query
 * by property, by exact metric value, by a name regex, or, for identifiers, by fetching every
 * resource of the kinds, loading them into the cache, filtering locally and marking the index
 * complete so later lookups stay in memory. The addRelationship overloads resolve the side given
 * as a Resource to its DTO and link both the DTO relationship and the Resource model.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.relationships;

import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.DtoClient;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIClient;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * A client that queries suiteapi for resources used in relationship matching, backed by
 * a cache of resource indexes and resource counts.
 */

public class ResourceDtoClient extends DtoClient {
    private SuiteAPIClient client;
    private ResourceDtoCache resourceCache;
    private ResourceCountCache resourceCountCache;

    /***********************************************************************************************
     * CONSTRUCTION
     **********************************************************************************************/

    public ResourceDtoClient(AdapterLoggerFactory loggerFactory, SuiteAPIClient client, RelationshipCoalescer coalescer) {
        // The parent class receives the underlying client for its own calls, while the wrapper is
        // kept for converting DTOs to resources.
        super(loggerFactory, client.getClient());
        this.client = client;
        // The cache covers only the kinds named by the coalescer's external relationship infos.
        resourceCache = new ResourceDtoCache(coalescer.getExternalRelationshipInfos());
        resourceCountCache = new ResourceCountCache();
    }

    /***********************************************************************************************
     * CALCULATION METHODS
     **********************************************************************************************/

    boolean shouldAttemptRelationships(RelationshipInfo info) {
        return getResourceCount(info) > 0;
    }
    
    /***********************************************************************************************
     * ACCESSOR METHODS
     **********************************************************************************************/

    int getResourceCount(RelationshipInfo info) {
        int count = 0;
        for (String resourceKind : info.getResourceKinds()) {
            int subCount = resourceCountCache.getCount(info.getAdapterKind(), resourceKind);
            // -1 marks a pair never counted; the count is the size of a full query for that pair,
            // stored so each pair is queried at most once. For kinds with 3 and 0 resources the
            // total is 3.
            if (subCount == -1) {
                ResourceQuery query = new ResourceQuery();
                query.setAdapterKind(toArray(info.getAdapterKind()));
                query.setResourceKind(toArray(resourceKind));
                subCount = getResourcesFromSuiteApi(query).size();
                resourceCountCache.setCount(info.getAdapterKind(), resourceKind, subCount);
            }
            count += subCount;
        }
        return count;
    }

    /** Get resources that match the adapter/resourcekind and parameter value by one of our keytypes, from the cache or suiteapi */
    Collection<ResourceDto> getResources(RelationshipInfo info, String value) {
        Collection<ResourceDto> resources = resourceCache.getResources(info, value);
        // The API is called only when the cache has no match and the index is not complete; a
        // complete index with no match returns an empty result with no query, and any cache hit is
        // returned even if the index is incomplete.
        if (resources.size() == 0 && !resourceCache.indexIsComplete(info)) {
            logger.debug("                           Calling getResourcesFromSuiteApi on " + info + " == " + value + " (key type: " + info.getKeyType().name() + ")");
            resources = getResourcesFromSuiteApi(info, value);
        } else {
            logger.debug("                           Got cached values on " + info + " == " + value);
        }
        logger.debug("                              ==> got " + resources.size() + " matching resources");

        return resources;
    }

    /** Find resources on suiteapi that match the adapter/resourcekind and parameter value by one of our keytypes */
    private Collection<ResourceDto> getResourcesFromSuiteApi(RelationshipInfo info, String value) {
        HashSet<ResourceDto> resources = new HashSet<ResourceDto>();
        ResourceQuery resourceQuery = new ResourceQuery();
        resourceQuery.setAdapterKind(toArray(info.getAdapterKind()));
        // All of the info's resource kinds go into one query.
        resourceQuery.setResourceKind(toArray(info.getResourceKinds()));

        if (info.getKeyType() == RelationshipInfo.KEY_TYPE.PROPERTY) {
            resourceQuery.setPropertyName(info.getKey());
            resourceQuery.setPropertyValue(value);
            resources.addAll(getResourcesFromSuiteApi(resourceQuery)); // Add resources by property
        } else if (info.getKeyType() == RelationshipInfo.KEY_TYPE.METRIC) {
            resourceQuery.setStatKey(info.getKey());
            resourceQuery.setStatKeyInclusive(true);
            // Equal inclusive lower and upper bounds select resources whose metric equals the
            // value exactly; the value must parse as a double or parseDouble throws.
            resourceQuery.setStatKeyLowerBound(Double.parseDouble(value));
            resourceQuery.setStatKeyUpperBound(Double.parseDouble(value));
            resources.addAll(getResourcesFromSuiteApi(resourceQuery)); // Add resources by metric
        } else if (info.getKeyType() == RelationshipInfo.KEY_TYPE.RESOURCE_NAME) {
            // Builds a case-insensitive whole-name match with the value quoted, so "web.01"
            // becomes (?i)^\Qweb.01\E$ and its dot is literal.
            String resourceRegex = "(?i)^" + Pattern.quote(value) + "$";
            
            resourceQuery.setRegex(toArray(resourceRegex));
            logger.debug("               Querying for " + info.getKeyType() + " with regex: " + resourceRegex);
            resources.addAll(getResourcesFromSuiteApi(resourceQuery));
        } else if (info.getKeyType() == RelationshipInfo.KEY_TYPE.IDENTIFIER) {
            // The query carries no value filter, so every resource of the kinds is returned; each
            // is added to the cache, which fills all its indexes, and kept only if its identifier
            // equals the value ignoring case.
            for (ResourceDto resource : getResourcesFromSuiteApi(resourceQuery)) {
                resourceCache.addResource(resource);
                if (value.equalsIgnoreCase(RelationshipUtils.getIdentifierValue(client.convertResourceDtoToResource(resource), info.getKey()))) {
                    resources.add(resource);
                }
            }
            // Marking complete makes later misses for this info, and for all identifier and
            // resource-name indexes of these kinds, return empty without another query.
            resourceCache.setIndexComplete(info);
        }

        return resources;
    }

    /***********************************************************************************************
     * MANIPULATOR METHODS
     **********************************************************************************************/

    /** Adds a relationship from the parent DTO to the child resource
     *  @param parentDto the parent DTO
     *  @param child the child resource
     */
    public boolean addRelationship(ResourceDto parentDto, Resource child) {
        logger.debug("                               Creating relationship from parent " + parentDto.getResourceKey().getName() + " (" + parentDto.getResourceKey().getResourceKindKey() + ") to child " + child.getResourceName() + " (" + child.getResourceKind() + ")");
        // If no DTO is found for the child, nothing is linked and false is returned.
        ResourceDto childDto = getDto(child);
        if (childDto != null) {
            logger.debug("                                   Adding new child");
            addRelationship(parentDto, childDto);
            // The DTO relationship is added before the child's Resource is given the parent
            // converted from its DTO.
            child.addParent(getResource(parentDto));
            return true;
        }

        logger.debug("                                   Could not create relationship: child DTO could not be found");
        return false;
    }

    /** Adds a relationship from the parent resource to the child DTO
     *  @param parent the parent resource
     *  @param childDto the child DTO
     */
    public boolean addRelationship(Resource parent, ResourceDto childDto) {
        logger.debug("                               Creating relationship from parent " + parent.getResourceName() + " (" + parent.getResourceKind() + ") to child " + childDto.getResourceKey().getName() + " (" + childDto.getResourceKey().getResourceKindKey() + ")");
        // Mirrors the overload above: the parent's DTO is looked up and, if found, both the DTO
        // link and the parent's child list are updated.
        ResourceDto parentDto = getDto(parent);
        if (parentDto != null) {
            logger.debug("                                   Adding new child");
            addRelationship(parentDto, childDto);
            parent.addChild(getResource(childDto));
            return true;
        }

        logger.debug("                                   Could not create relationship: parent DTO could not be found");
        return false;
    }
}
