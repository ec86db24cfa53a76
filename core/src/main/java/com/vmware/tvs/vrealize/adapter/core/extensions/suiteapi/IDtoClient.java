/*
 * Declares the SuiteAPI resource operations this adapter needs: deleting a resource, adding or
 * pruning parent-child links filtered by adapter and resource kind, converting between Resource
 * and ResourceDto, and listing parents, children or query results. DtoClient implements it, and
 * ResourceLimiter calls only getDto and delete.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi;

import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;

import java.util.Collection;
import java.util.List;

/**
 * Interacts with the SuiteAPI server through Java SDK to perform resource operations.
 */
public interface IDtoClient {

    void delete(ResourceDto dto);

    void removeExistingChildren(ResourceDto parentDto, String adapterKindKey, String resourceKindKey);

    void removeExistingParents(ResourceDto childDto, String adapterKindKey, String resourceKindKey);

    void addRelationship(ResourceDto parent, ResourceDto child);

    void removeRelationship(ResourceDto parentDto, ResourceDto childDto);

    ResourceDto getDto(Resource resource);

    Resource getResource(ResourceDto resourceDto);

    List<ResourceDto> getParentResources(ResourceDto child);

    List<ResourceDto> getChildResources(ResourceDto parent);

    Collection<ResourceDto> getResourcesFromSuiteApi(ResourceQuery query);

}
