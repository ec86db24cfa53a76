/*
 * Sort direction for SortDefinition; ASCENDING ranks the smallest metric values first.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter;

public enum SortType {
    ASCENDING,
    DESCENDING
}
