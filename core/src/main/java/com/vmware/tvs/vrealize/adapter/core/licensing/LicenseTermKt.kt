/*
 * A present expiration date yields Expiring at that instant; a missing date yields Permanent.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

import com.vmware.licensecheck.LicenseAttributes

fun LicenseAttributes.getTerm(): LicenseTerm {
    return when (expirationDate != null) {
        true -> Expiring(expirationDate.time.toInstant())
        else -> Permanent
    }
}
