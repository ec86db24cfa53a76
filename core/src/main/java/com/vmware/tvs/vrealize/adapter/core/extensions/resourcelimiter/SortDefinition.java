package com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter;

/**
 * Represents a sorting filter for resources based on resource kind and metric key.
 */
public class SortDefinition {
    /**
     * The resource kind serves both as a filter for which resources are limited and as part of the
     * sort.
     */
    private final String resourceKind;
    private final String metricKey;
    private final SortType sortType;

    /**
     * Constructor
     * @param resourceKind Kind of resource to filter based on.
     * @param metricKey Metric key of value to sort by (in {group}|{key} format)
     * @param sortType Sort type (Ascending or Descending)
     */
    public SortDefinition(String resourceKind, String metricKey, SortType sortType) {
        this.resourceKind = resourceKind;
        this.metricKey = metricKey;
        this.sortType = sortType;
    }

    public String getResourceKind() {
        return this.resourceKind;
    }

    public String getMetricKey() {
        return this.metricKey;
    }

    public SortType getSortType() {
        return this.sortType;
    }
}
