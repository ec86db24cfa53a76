/*
 * License data for a single pack, always licensed by MP.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

open class Single(edition: String, capacity: LicenseCapacity, term: LicenseTerm) :
    LicenseData(edition, LicensedBy.MP, capacity, term)
