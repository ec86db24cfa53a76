/*
 * A license term that never expires: isBefore is false for any other term.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

object Permanent : LicenseTerm() {

    override fun isBefore(other: LicenseTerm): Boolean {
        return false
    }

}
