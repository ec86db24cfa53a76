/*
 * License data for one integration module, always licensed by MODULE.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

class Module(val moduleType: ModuleType, edition: String, capacity: LicenseCapacity, term: LicenseTerm) :
    LicenseData(edition, LicensedBy.MODULE, capacity, term)
