/*
 * Sealed license term, either Expiring or Permanent, ordered by isBefore.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

sealed class LicenseTerm {
    abstract fun isBefore(other: LicenseTerm): Boolean
}
