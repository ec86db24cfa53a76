/*
 * Capacity without a bound: it fits any usage, ranks above every Limited, and stays Unlimited when
 * added to anything.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

object Unlimited : LicenseCapacity() {

    override fun compareTo(other: LicenseCapacity): Int {
        return when(other) {
            is Unlimited -> 0
            is Limited -> 1
        }
    }

    override fun hasCapacityFor(usage: Int): Boolean {
        return true
    }

    operator override fun plus(other: LicenseCapacity) = Unlimited

    override fun toString(): String = "Unlimited"

}
