/*
 * Common base of license kinds, holding edition, licensing unit, capacity and term.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

import java.time.Instant

sealed class LicenseData(
    val edition: String,
    val licensedBy: LicensedBy,
    val capacity: LicenseCapacity,
    val term: LicenseTerm
) {

    /**
     * Permanent never expires. Expiring is expired once its date is before now, so the result
     * changes over time. Legacy subclasses override this.
     */
    open fun isExpired(): Boolean {
        return when (term) {
            is Permanent -> false
            is Expiring -> (term as Expiring).expirationDate.isBefore(Instant.now())
        }
    }
}
