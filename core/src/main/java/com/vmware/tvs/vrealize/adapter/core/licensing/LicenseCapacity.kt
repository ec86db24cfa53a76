/*
 * Sealed capacity contract: subclasses must check whether a usage fits, compare with and add to
 * other capacities, and print themselves.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

sealed class LicenseCapacity {
    abstract fun hasCapacityFor(usage: Int): Boolean
    abstract operator fun compareTo(other: LicenseCapacity): Int
    abstract operator fun plus(other: LicenseCapacity): LicenseCapacity
    abstract override fun toString(): String
}
