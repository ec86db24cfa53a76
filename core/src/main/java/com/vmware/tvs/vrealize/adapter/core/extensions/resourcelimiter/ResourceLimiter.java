package com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.IDtoClient;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 	The Resource Limiter class is designed to categorize resources into Active or Inactive, based on ranking criteria (max last update
 * 	time, for example), while enforcing total limits and limits on the number of Active Resources.
 *
 *  The resource limiter should be fed Resources with their Active status collected.  From here, it can
 *  determine which resources fall into the Active category, and then sort the resources to determine
 *  which resources fall into the Inactive resources category based on previous collections.  Resources
 *  that have not been collected in total may fall outside of the Active or Inactive categories.  In this
 *  case, these resources are stored in the Unreturned category.
 *
 *  A user may then decide to take some action based on the unreturned resources.  In the adapter,
 *  these resources are removed from the request, to be removed from the vROps database.
 */
public class ResourceLimiter {
    private final Integer activeLimit;
    private final Integer totalLimit;

    private final SortDefinition activeSort;
    private final SortDefinition totalSort;

    private Collection<Resource> activeResources;
    private Collection<Resource> inactiveResources;
    private Collection<Resource> unreturnedResources;

    private final MetricCache metricCache;

    private final AdapterLoggerFactory loggerFactory;
    private final Logger logger;
    private IDtoClient dtoClient;

    private static final String DEFAULT_LAST_UPDATED_METRIC_KEY = "general|last_update";

    /**
     * Constructor whose total sort orders resources by last update time, newest first.
     */
    public ResourceLimiter(AdapterLoggerFactory loggerFactory, Integer activeLimit,
            SortDefinition activeSort, Integer totalLimit, ICacheBackupScheme backupScheme) {
        // The default total sort uses the same resource kind as the active sort, so both limits
        // apply to one kind of resource.
        this(loggerFactory, activeLimit, activeSort, totalLimit,
                new SortDefinition(activeSort.getResourceKind(),
                        DEFAULT_LAST_UPDATED_METRIC_KEY, SortType.DESCENDING),
                backupScheme);
    }

    public ResourceLimiter(AdapterLoggerFactory loggerFactory, Integer activeLimit, SortDefinition activeSort,
            Integer totalLimit, SortDefinition totalSort, ICacheBackupScheme backupScheme) {
        this.activeLimit = activeLimit;
        this.totalLimit = totalLimit;

        this.activeSort = activeSort;
        this.totalSort = totalSort;

        // The cache is keyed on the total sort's metric, so last-update times recorded for active
        // resources are the values later used to rank inactive ones.
        this.metricCache = new MetricCache(totalSort.getMetricKey(), backupScheme);

        this.loggerFactory = loggerFactory;
        this.logger = this.loggerFactory.getLogger(getClass());
    }

    public void setDtoClient(IDtoClient client) {
        this.dtoClient = client;
    }

    /**
     * <p>
     * Remove resources from VROps if they are unknown to the datasource.
     * </p>
     */
    public void removeNonExistingResources(ResourceCollection resourceCollectionFromDataProvider,
            ResourceCollection resourceCollectionFromVROps) {
        final Collection<Resource> nonExistingResources = findNonExistingResources(
                resourceCollectionFromDataProvider, resourceCollectionFromVROps, this.activeSort.getResourceKind());
        deleteFrom(resourceCollectionFromVROps, nonExistingResources);

    }

    /**
     * Find resources that exist in VROps but do not exist in the datasource.
     *
     * @param resourceCollectionFromDataProvider
     *            {@link ResourceCollection} of resources from provider
     * @param resourceCollectionFromVROps
     *            {@link ResourceCollection} of resources from VROps
     * @param resourceKind
     *            Kind of resource to filter by.
     * @return {@link Collection<Resource>} resources that exist in VROps but not in the datasource.
     */
    public static Collection<Resource> findNonExistingResources(
            ResourceCollection resourceCollectionFromDataProvider, ResourceCollection resourceCollectionFromVROps,
            String resourceKind) {
        return resourceCollectionFromVROps.getResourcesOfKind(resourceKind).stream()
                .filter(existingResource -> resourceCollectionFromDataProvider.get(existingResource.getResourceKey()) == null)
                .collect(Collectors.toSet());
    }

    /**
     * Group resource sets into active, inactive, and unreturned groups, where unreturned groups are
     * those that are neither Active or Inactive.
     *
     * @param resourceCollectionFromDataProvider Resources collected from data provider,
     * @param resourceCollectionFromVROps Resources collected from VROps.
     */
    public void updateResources(ResourceCollection resourceCollectionFromDataProvider,
            ResourceCollection resourceCollectionFromVROps) {
        // Provider resources are added after the vROps ones, so any resource present in both is
        // the provider's copy.
        ResourceCollection allResources = new ResourceCollection();
        allResources.addAll(resourceCollectionFromVROps);
        allResources.addAll(resourceCollectionFromDataProvider);

        Collection<Resource> filteredResources = allResources
                .getResourcesOfKind(this.activeSort.getResourceKind());
        categorizeResources(filteredResources);

        // Prune resources
        resourceCollectionFromDataProvider.removeResources(this.unreturnedResources);
        resourceCollectionFromDataProvider.removeResources(this.inactiveResources);

        resourceCollectionFromVROps.addAll(this.activeResources);
        deleteFrom(resourceCollectionFromVROps, this.unreturnedResources);
    }

    /**
     * Splits resources into three disjoint groups. Example: 10 resources, active limit 3 and total
     * limit 7 give 3 active, 4 inactive and 3 unreturned.
     */
    protected void categorizeResources(Collection<Resource> resourceCollection) {
        Collection<Resource> resources = new ArrayList<>();
        resources.addAll(resourceCollection);

        // Active resources are chosen first by the active sort, and only the rest compete for the
        // remaining total slots.
        this.activeResources = take(resources, this.activeLimit, this.activeSort);
        // Active resources are stamped with the current time, so a later run ranks them as
        // recently updated once they turn inactive.
        setLastUpdated(this.activeResources, System.currentTimeMillis());

        resources.removeAll(this.activeResources);

        // The cached last-update times must be filled in before sorting, or the total sort would
        // see no metric data and would order only by resource key.
        populateLastUpdated(resources);
        // When the active count already reaches the total limit, n is zero or negative and take
        // returns an empty list, so every remaining resource is unreturned.
        this.inactiveResources = take(resources, this.totalLimit - this.activeResources.size(),
                this.totalSort);
        resources.removeAll(this.inactiveResources);

        this.unreturnedResources = resources;
    }

    public Collection<Resource> getActiveResources() {
        return this.activeResources;
    }

    public Collection<Resource> getInactiveResources() {
        return this.inactiveResources;
    }

    public Collection<Resource> getUnreturnedResources() {
        return this.unreturnedResources;
    }

    /**
     * A resource that is removed from the collection is also deleted through the client. A
     * resource that was not in the collection only has its cache entry dropped.
     */
    protected void deleteFrom(ResourceCollection collection, Collection<Resource> resources) {
        for (Resource r : resources) {
            if (collection.removeResource(r)) {
                delete(r);
            } else {
                this.metricCache.remove(r);
            }
        }
    }

    public void delete(Collection<Resource> resources) {
        resources.forEach(this::delete);
    }

    /**
     * With no client set, only the cache entry is removed and nothing is deleted remotely.
     */
    public void delete(Resource resource) {
        if (this.dtoClient != null) {
            ResourceDto dto = this.dtoClient.getDto(resource);
            this.dtoClient.delete(dto);
        }
        this.metricCache.remove(resource);
    }

    public void backupCache() {
        this.metricCache.backup();
    }

    protected void setLastUpdated(Collection<Resource> resources, long time) {
        for (Resource r : resources) {
            setLastUpdated(r, time);
        }
    }

    protected void setLastUpdated(Resource resource, long time) {
        this.metricCache.update(resource, time);
    }

    protected void populateLastUpdated(Collection<Resource> resources) {
        this.metricCache.populate(resources);
    }

    protected List<Resource> take(Collection<Resource> unsortedResources, Integer n,
            SortDefinition sortBy) {
        final List<Resource> sortedResources = sort(unsortedResources, sortBy);
        return take(sortedResources, n);
    }

    /**
     * A null n throws on unboxing, and n of zero or less returns an empty list.
     */
    protected List<Resource> take(List<Resource> sortedResources, Integer n) {
        List<Resource> resources = new ArrayList<>();

        for (Resource r : sortedResources) {

            if (resources.size() >= n) {
                break;
            }

            resources.add(r);
        }
        return resources;
    }

    protected List<Resource> sort(Collection<Resource> allResources, SortDefinition sortBy) {
        final List<Resource> resources = new ArrayList<>();
        resources.addAll(allResources);

        Collections.sort(resources, ResourceComparator(sortBy));
        return resources;
    }

    /**
     * Descending order is produced by swapping the arguments, which also swaps the two
     * null-handling branches below. That is why those branches return mirrored signs.
     */
    private Comparator<Resource> ResourceComparator(SortDefinition sortBy) {
        return new Comparator<Resource>() {
            @Override
            public int compare(Resource r1, Resource r2) {
                if (sortBy.getSortType() == SortType.ASCENDING) {
                    return internalCompare(r1, r2);
                } else {
                    return internalCompare(r2, r1);
                }
            }

            private int internalCompare(Resource r1, Resource r2) {
                final Iterable<MetricData> r1Data = r1.getData(
                        MetricKey.parseMetricKey(sortBy.getMetricKey()));
                final Iterable<MetricData> r2Data = r2.getData(
                        MetricKey.parseMetricKey(sortBy.getMetricKey()));

                final MetricData lastR1Data = getLatestData(r1Data);
                final MetricData lastR2Data = getLatestData(r2Data);

                if (lastR1Data == null && lastR2Data == null) {
                    // Both null metric data, order by resource key.
                    return r1.getResourceKey().compareTo(r2.getResourceKey());
                }

                // Together with the argument swap, a resource without data sorts last in both
                // ascending and descending order.
                if (lastR1Data == null) {
                    // Resources without metric data sort last.
                    return sortBy.getSortType() == SortType.ASCENDING ? 1 : -1;
                }

                if (lastR2Data == null) {
                    // Resources with metric data sort first.
                    return sortBy.getSortType() == SortType.ASCENDING ? -1 : 1;
                }

                int comparison = lastR1Data.getValue().compareTo(lastR2Data.getValue());

                // The resource key breaks ties so the order is stable across runs, and the same
                // resources are chosen for each limit.
                if (comparison == 0) {
                    // If values are the same, consistently break tie.
                    comparison = r1.getResourceKey().compareTo(r2.getResourceKey());
                }

                return comparison;
            }

            // Returns the sample with the highest timestamp, keeping the first one when timestamps
            // are equal, or null when there are no samples.
            private MetricData getLatestData(Iterable<MetricData> metricDatas) {
                Iterator<MetricData> iterator = metricDatas.iterator();

                if (!iterator.hasNext()) {
                    return null;
                }

                MetricData ret = iterator.next();

                while (iterator.hasNext()) {
                    MetricData comp = iterator.next();

                    if (comp.getTimestamp() > ret.getTimestamp()) {
                        ret = comp;
                    }
                }

                return ret;
            }
        };
    }
}
