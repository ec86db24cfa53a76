/*
 * Sealed choice between two usage rules: one names a resource kind, the other adds a metric key.
 */
package com.vmware.tvs.vrealize.adapter.core

sealed class LicenseComputation {
    class ResourceKindCount(val resourceKind: String) : LicenseComputation()
    class MetricSum(val resourceKind: String, val metricKey: String) : LicenseComputation()
}
