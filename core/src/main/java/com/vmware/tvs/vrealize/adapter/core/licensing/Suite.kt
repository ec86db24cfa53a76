/*
 * Suite license data; unless the caller passes licensedBy, it is derived from the edition.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

open class Suite(
    val suiteType: SuiteType,
    edition: String,
    capacity: LicenseCapacity,
    term: LicenseTerm,
    licensedBy: LicensedBy = getOsiOrCpuLicenseType(edition)
) : LicenseData(edition, licensedBy, capacity, term)
