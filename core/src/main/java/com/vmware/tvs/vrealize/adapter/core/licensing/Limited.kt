/*
 * Finite license capacity, ranked below Unlimited and compared with other Limited values by count.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

open class Limited(val capacity: Int) : LicenseCapacity() {

    override fun compareTo(other: LicenseCapacity): Int {
        return when(other) {
            is Unlimited -> -1
            is Limited -> capacity.compareTo(other.capacity)
        }
    }

    override fun hasCapacityFor(usage: Int): Boolean {
        // Usage equal to capacity still fits: capacity 5 allows usage 5 but not 6.
        return usage <= capacity
    }

    operator override fun plus(other: LicenseCapacity): LicenseCapacity {
        return when(other) {
            is Unlimited -> Unlimited
            is Limited -> limitedLicenseFactory(capacity.toLong(
            ) + other.capacity)
        }
    }

    override fun toString(): String = capacity.toString()

}
