/*
 * Wraps the SuiteAPI Java client to look up, delete and link vROps resources, converting between
 * the SDK's ResourceDto and the adapter's Resource. Lookups go through getResourcesFromSuiteApi,
 * which pages through lookupResources and then filters each page locally by normalized name or by
 * a property value. getDto builds a query from a Resource and keeps the first result that passes
 * compareKeys and hasValidState, and ResourceLimiter passes that result straight to delete. Parent
 * and child listings page the same way, and the remove methods walk those listings and drop
 * matching links one at a time. Most methods return early, or return an empty list or null, when
 * given a null DTO, without calling the server.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.model.common.ListTypes;
import com.vmware.ops.api.model.common.NameValuePair;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.common.types.RelationshipType;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;
import com.vmware.ops.api.model.resource.ResourceProperties;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.ops.api.model.resource.ResourceStatusState;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * This class interacts with the SuiteAPI server through Java SDK to perform
 * resource operations.
 */
public class DtoClient implements IDtoClient {

    /**
     * Protected, so subclasses reuse this logger and the one client that every server call below
     * goes through.
     */
    protected Logger logger;
    protected Client client;

    /**
     * Constructor.
     *
     * @param loggerFactory
     *            logger factory
     * @param client
     *            SuiteAPI client
     */
    public DtoClient(AdapterLoggerFactory loggerFactory, Client client) {
        // The logger is named after DtoClient.class rather than getClass(), so subclasses log
        // under DtoClient's name.
        this.logger = loggerFactory.getLogger(DtoClient.class);
        this.client = client;
    }

    public List<ResourceDto> getRelationships(ResourceDto resourceDto) {
        if (resourceDto == null) {
            return new ArrayList<>(0);
        }

        // Makes one request with a new PageInfo and asks for every relationship type; unlike
        // getParentResources and getChildResources, there is no paging loop here.
        return client.resourcesClient()
                .getRelationships(resourceDto.getIdentifier(), RelationshipType.ALL, new PageInfo()).getResourceList();
    }

    @Override
    public void delete(ResourceDto dto) {

        // getDto returns null when nothing matches, so ignoring null here lets callers such as
        // ResourceLimiter.delete pass its result straight through.
        if (dto == null) {
            return;
        }

        client.resourcesClient().deleteResource(dto.getIdentifier());
    }

    @Override
    public void removeExistingChildren(ResourceDto parentDto, String adapterKindKey, String resourceKindKey) {
        if (parentDto == null) {
            return;
        }

        // Remove relationships to children of the given adapter kind and resource kind.
        for (ResourceDto childDto : getChildResources(parentDto)) {
            // Both kind keys are compared ignoring case, so a child of adapter kind "VMWARE"
            // matches the argument "VMware". Only the relationship is removed; the child resource
            // itself is not deleted here.
            if (childDto.getResourceKey().getAdapterKindKey().equalsIgnoreCase(adapterKindKey)
                    && childDto.getResourceKey().getResourceKindKey()
                    .equalsIgnoreCase(resourceKindKey)) {
                removeRelationship(parentDto, childDto);
            }
        }
    }

    @Override
    public void removeExistingParents(ResourceDto childDto, String adapterKindKey, String resourceKindKey) {
        if (childDto == null) {
            return;
        }

        // Remove relationships to parents of the given adapter kind and resource kind.
        for (ResourceDto parentDto : getParentResources(childDto)) {
            // The same filter as removeExistingChildren, applied to the parents of childDto. The
            // found parent is passed first to match removeRelationship's parameter order.
            if (parentDto.getResourceKey().getAdapterKindKey().equalsIgnoreCase(adapterKindKey)
                    && parentDto.getResourceKey().getResourceKindKey()
                    .equalsIgnoreCase(resourceKindKey)) {
                removeRelationship(parentDto, childDto);
            }
        }
    }

    /**
     * <p>
     * Inject a parent resource relationship between two objects.
     * </p>
     *
     * @param parent
     *            The parent resource.
     * @param child
     *            The child resource that will be associated to the parent.
     */
    @Override
    public void addRelationship(ResourceDto parent, ResourceDto child) {
        if (parent == null || child == null) {
            return;
        }
        // The SDK takes a set of parent UUIDs; here the set holds just this one parent, and the
        // link is written from the child's side.
        ListTypes.UUIDList uuidList = new ListTypes.UUIDList(
                new HashSet<UUID>(Arrays.asList(parent.getIdentifier())));
        client.resourcesClient().addParentRelationships(child.getIdentifier(), uuidList);
    }

    @Override
    public void removeRelationship(ResourceDto parentDto, ResourceDto childDto) {
        if (parentDto == null || childDto == null) {
            return;
        }

        // Removal is also addressed from the child, naming the parent UUID to detach, which
        // mirrors how addRelationship creates the link.
        client.resourcesClient().deleteParentRelationships(childDto.getIdentifier(),
                parentDto.getIdentifier());
    }

    @Override
    public ResourceDto getDto(Resource resource) {
        ResourceQuery query = new ResourceQuery();
        // Each criterion is a one-element array. Because a name is set, getResourcesFromSuiteApi
        // keeps only results whose name equals the normalized form of this name.
        query.setAdapterKind(toArray(resource.getAdapterKind()));
        query.setResourceKind(toArray(resource.getResourceKind()));
        query.setName(toArray(resource.getResourceName()));
        final Collection<ResourceDto> resourceDtos = getResourcesFromSuiteApi(query);

        // A name and kind query can return several resources, so the unique identifiers in
        // compareKeys and the status check decide which one is returned.
        for (ResourceDto resourceDto : resourceDtos) {
            if (compareKeys(resourceDto.getResourceKey(), resource.getResourceKey())
                    && hasValidState(resourceDto)) {
                return resourceDto;
            }
        }
        // Null is returned when the lookup failed and came back empty, found nothing, or found
        // only entries that failed the key or state check.
        this.logger.debug("Could not get dto resource for <" + resource.getResourceKey() + ">.");
        return null;
    }

    @Override
    public Resource getResource(ResourceDto resourceDto) {
        if (resourceDto == null) {
            return null;
        }

        final Collection<ResourceIdentifierConfig> resourceIdentifierConfigs = new ArrayList<ResourceIdentifierConfig>();
        // Each SDK identifier becomes a ResourceIdentifierConfig that keeps its name, its value
        // and its uniquely-identifying flag.
        for (ResourceIdentifier resourceIdentifier : resourceDto.getResourceKey().getResourceIdentifiers()) {
            final ResourceIdentifierConfig resourceIdentifierConfig = new ResourceIdentifierConfig(resourceIdentifier.getName(), resourceIdentifier.getValue(), resourceIdentifier.isUniquelyIdentifying());
            resourceIdentifierConfigs.add(resourceIdentifierConfig);
        }
        // The common ResourceKey takes its arguments as name, resource kind, adapter kind, then
        // identifiers, which is a different order from the SDK getters used here.
        final ResourceKey vcopsCommonResourceKey = new ResourceKey(resourceDto.getResourceKey().getName(), resourceDto.getResourceKey().getResourceKindKey(), resourceDto.getResourceKey().getAdapterKindKey(), resourceIdentifierConfigs);
        return new Resource(vcopsCommonResourceKey);
    }

    /**
     * A DTO passes when at least one of its status entries has both a state and a status. A DTO
     * with no entries, or only partial ones, fails, and getDto skips it.
     */
    private boolean hasValidState(ResourceDto resourceDto) {
        if (resourceDto == null) {
            return false;
        }

        for (ResourceStatusState status : resourceDto.getResourceStatusStates()) {
            if (status != null && status.getResourceState() != null && status.getResourceStatus() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both kind keys must match ignoring case. Each uniquely identifying identifier on the server
     * key then needs an identifier on the common key with the same name and value, ignoring case.
     * Non-unique identifiers are skipped, and extra ones on the common key are ignored. Example:
     * server "uuid"="ABC" matches common "UUID"="abc". If the server key has no unique
     * identifiers, any resource of the right kinds matches.
     */
    private boolean compareKeys(com.vmware.ops.api.model.resource.ResourceKey resourceKey, ResourceKey commonKey) {

        if (!resourceKey.getAdapterKindKey().equalsIgnoreCase(commonKey.getAdapterKind())) {
            return false;
        }

        if (!resourceKey.getResourceKindKey().equalsIgnoreCase(commonKey.getResourceKind())) {
            return false;
        }

        for (ResourceIdentifier identifier : resourceKey.getResourceIdentifiers()) {
            if (!identifier.isUniquelyIdentifying()) {
                continue;
            }

            boolean foundMatch = false;
            for (ResourceIdentifierConfig commonIdentifier : commonKey.getIdentifiers()) {
                if (identifier.getName().equalsIgnoreCase(commonIdentifier.getKey())
                        && identifier.getValue().equalsIgnoreCase(commonIdentifier.getValue())) {
                    foundMatch = true;
                    break;
                }
            }
            if (!foundMatch) {
                return false;
            }
        }

        return true;
    }

    @Override
    public List<ResourceDto> getParentResources(ResourceDto child) {
        ArrayList<ResourceDto> output = new ArrayList<>();

        if (child == null) {
            return output;
        }

        // A page holding exactly 5000 entries counts as full, and the next page number is
        // requested; any smaller page ends the loop. For example, 12000 parents in pages of 5000
        // take three calls (5000, 5000, 2000). A total that is an exact multiple of 5000 costs one
        // more call, which comes back empty.
        PageInfo pageInfo = new PageInfo(0, 5000, 5000);

        ResourceDto.ResourceRelationDto parents;

        do {
            parents = client.resourcesClient().getParents(child.getIdentifier(), pageInfo);

            output.addAll(parents.getResourceList());

            // The page index is advanced before the size check, so the next iteration asks for the
            // following page.
            pageInfo.setPage(pageInfo.getPage() + 1);
        } while (parents.getResourceList().size() == 5000);

        return output;
    }

    @Override
    public List<ResourceDto> getChildResources(ResourceDto parent) {
        ArrayList<ResourceDto> output = new ArrayList<>();

        if (parent == null) {
            return output;
        }

        // Paging works as in getParentResources, here over the parent's children.
        PageInfo pageInfo = new PageInfo(0, 5000, 5000);

        ResourceDto.ResourceRelationDto children;

        do {
            children = client.resourcesClient().getChildren(parent.getIdentifier(), pageInfo);

            output.addAll(children.getResourceList());

            pageInfo.setPage(pageInfo.getPage() + 1);
        } while (children.getResourceList().size() == 5000);

        return output;
    }

    @Override
    public Collection<ResourceDto> getResourcesFromSuiteApi(ResourceQuery query) {
        // Paging works as in getParentResources. Results go into a HashSet, so a DTO equal to one
        // already added is kept once.
        PageInfo pageInfo = new PageInfo(0, 5000, 5000);

        ResourceDto.ResourceDtoList resourceDtoList;

        Collection<ResourceDto> resources = new HashSet<>();

        // Any exception, from the SDK or from the local filters, is logged and swallowed. The
        // method then returns the pages gathered so far, so an empty result can also mean the
        // lookup failed.
        try {
            do {
                resourceDtoList = client.resourcesClient().lookupResources(query, pageInfo);

                // The name filter is checked first. When names are set, property criteria are not
                // applied locally even if they are also set.
                if (query.getName() != null) {
                    Collection<String> resourceNames = Arrays.asList(query.getName());
                    ArrayList<String> modifiedResourceNames = new ArrayList<>();
                    // Query names are normalized again on every page and then matched exactly,
                    // case-sensitively, against the names the server returns.
                    for (String name : resourceNames) {
                        modifiedResourceNames.add(modifyResourceName(name));
                    }

                    for (ResourceDto resource : resourceDtoList.getResourceList()) {
                        if (modifiedResourceNames.contains(resource.getResourceKey().getName())) {
                            resources.add(resource);
                        }
                    }
                } else if (query.getPropertyName() != null) {
                    // Each result costs one more server call to fetch its properties. A resource
                    // is kept when any property whose key equals the property name, ignoring case,
                    // has the wanted value, also ignoring case.
                    logger.debug("                  ==> Found " + resourceDtoList.getResourceList().size() + " potential matches");

                    for (ResourceDto resource : resourceDtoList.getResourceList()) {
                        ResourceProperties properties = client.resourcesClient().getResourceProperties(resource.getIdentifier());

                        for (NameValuePair property : properties.getResourceProperties()) {
                            if (property.getKey().equalsIgnoreCase(query.getPropertyName())) {
                                logger.debug("                      ==> Testing " + query.getPropertyName() + " for value " + query.getPropertyValue() + ": " + property.getValue());

                                if (property.getValue().equalsIgnoreCase(query.getPropertyValue())) {
                                    logger.debug("                      --> accepting");
                                    resources.add(resource);
                                } else {
                                    logger.debug("                      --> rejecting");
                                }
                            }
                        }
                    }
                } else {
                    // With neither names nor a property name set, every returned DTO is kept
                    // unfiltered.
                    resources.addAll(resourceDtoList.getResourceList());
                }

                pageInfo.setPage(pageInfo.getPage() + 1);
            } while (resourceDtoList.getResourceList().size() == 5000);
        } catch (Exception e) {
            this.logger.error("Encountered an exception in getResourcesFromSuiteApi with " + "message ["
                    + e.getMessage() + "].");
            this.logger.debug(e.getMessage(), e);
        }

        return resources;
    }

    /**
     * Replaces ISO control characters with spaces and collapses runs of two or more
     * whitespace characters into a single space, so that names can be matched against
     * the names stored in vROps.
     *
     * Example:
     * Source name:
     * aaa \nbbb ccc
     * Modified name:
     * aaa bbb ccc
     *
     * @param resourceName name as sent by the adapter
     * @return the normalized name
     */
    protected String modifyResourceName(String resourceName) {
        // A second example: "a\t\tb" has two control tabs, which become spaces to give "a  b", and
        // the run then collapses to "a b".
        StringBuilder resourceNameWithoutIso = new StringBuilder();
        for (int idx = 0; idx < resourceName.length(); idx++) {
            char chr = resourceName.charAt(idx);
            if (Character.isISOControl(chr)) {
                chr = ' ';
            }
            resourceNameWithoutIso.append(chr);
        }
        // Each run is replaced by one space. Leading and trailing spaces are not trimmed, so " x"
        // stays " x".
        return resourceNameWithoutIso.toString().replaceAll("\\s{2,}", " ");
    }

    protected static String[] toArray(String singleton) {
        // Collections.singletonList accepts null, so a null argument yields a one-element array
        // holding null, not an empty array.
        Collection<String> collection = Collections.singletonList(singleton);
        return toArray(collection);
    }

    protected static String[] toArray(Collection<String> collection) {
        // The array is sized to the collection, so Collection.toArray fills and returns this same
        // array.
        final String[] array = new String[collection.size()];
        return collection.toArray(array);
    }

}
