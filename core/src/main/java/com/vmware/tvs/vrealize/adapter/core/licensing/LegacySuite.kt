/*
 * Legacy license shaped as a permanent, OSI-licensed Suite. Expiry is read from the legacy data,
 * not the Permanent term.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

class LegacySuite(
    edition: String,
    suite: SuiteType,
    capacity: LicenseCapacity,
    override val legacyLicenseData: BMLicense
) :
    Suite(suite, edition, capacity, Permanent, LicensedBy.OSI), Legacy {

    override fun isExpired(): Boolean = super<Legacy>.isExpired()
}
