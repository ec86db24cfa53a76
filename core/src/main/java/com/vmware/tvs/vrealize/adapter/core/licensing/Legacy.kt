/*
 * Mix-in that takes accumulation and expiry from the wrapped BMLicense data instead of the term.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

interface Legacy {
    val legacyLicenseData: BMLicense

    fun isAccumulating(): Boolean = legacyLicenseData.accumulating
    fun isExpired(): Boolean = legacyLicenseData.isExpired
}
