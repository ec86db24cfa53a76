/*
 * Turns license counts into capacity. Counts of zero or less become Unlimited; other counts are
 * scaled by a multiplier.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

import com.vmware.licensecheck.LicenseAttributes

fun LicenseAttributes.getCapacity(licensingMultiplier: Int = 1): LicenseCapacity {
    // A count of 0 or less means Unlimited capacity.
    return if (count <= 0) {
        Unlimited
    } else {
        limitedLicenseFactory(count, licensingMultiplier)
    }
}

fun limitedLicenseFactory(capacity: Long, multiplier: Int = 1): LicenseCapacity {
    // Long arithmetic, so count times multiplier cannot overflow here for int-sized inputs.
    val totalCapacity = capacity * multiplier
    // Totals beyond Int range become Unlimited; for example, 3,000,000,000 × 1 exceeds
    // 2,147,483,647.
    return if (totalCapacity > Int.MAX_VALUE) {
        com.vmware.tvs.vrealize.adapter.core.licensing.Unlimited
    } else {
        com.vmware.tvs.vrealize.adapter.core.licensing.Limited(totalCapacity.toInt())
    }
}
