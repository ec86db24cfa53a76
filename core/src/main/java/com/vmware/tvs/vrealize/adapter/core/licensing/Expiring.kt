/*
 * Term ending at a fixed instant; it sorts before any later expiry and always before a permanent
 * term.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

import java.time.Instant

data class Expiring(val expirationDate: Instant) : LicenseTerm() {

    override fun isBefore(other: LicenseTerm): Boolean = when (other) {
        is Expiring -> this.expirationDate.isBefore(other.expirationDate)
        is Permanent -> true
    }
}
