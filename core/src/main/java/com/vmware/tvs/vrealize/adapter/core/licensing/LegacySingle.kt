/*
 * Legacy license shaped as a permanent Single. isExpired must choose Legacy's version, since the
 * term check would always say false.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

class LegacySingle(
    edition: String,
    capacity: LicenseCapacity,
    override val legacyLicenseData: BMLicense
) : Single(edition, capacity, Permanent), Legacy {

    override fun isExpired(): Boolean = super<Legacy>.isExpired()
}
