/*
 * Builds LicenseData from license attributes by matching the edition string against DlfId names.
 * Capacity and term come from the attribute extension functions, and the edition picks the
 * subclass and, for modules, the ModuleType. Editions that match no known name throw DLFException.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

import com.vmware.licensecheck.DLFException
import com.vmware.licensecheck.LicenseAttributes

fun generateLicenseData(licenseAttributes: LicenseAttributes, multiplier: Int = 1): LicenseData {
    val edition = licenseAttributes.licenseEdition
    val capacity = licenseAttributes.getCapacity(multiplier)
    val term: LicenseTerm = licenseAttributes.getTerm()

    // Branches are tried in order with substring matching, so the first match wins; for example,
    // "vtv.suiteAdvanced.cpu" becomes an ADVANCED Suite.
    return when {
        edition.contains(DlfId.ENTERPRISE_SUITE) -> Suite(
            SuiteType.ENTERPRISE,
            edition, capacity, term
        )
        edition.contains(DlfId.ADVANCED_SUITE) -> Suite(
            SuiteType.ADVANCED,
            edition, capacity, term
        )
        edition.contains(DlfId.MANAGER_OF_MANAGERS) -> Suite(
            SuiteType.MANAGER_OF_MANAGERS,
            edition, capacity, term
        )
        edition.contains(DlfId.SINGLE_MANAGEMENT_PACK) -> Single(
            edition, capacity, term
        )
        // Catches every module edition; getModuleType then narrows it and throws if no ModuleType
        // fits.
        edition.contains(DlfId.TECH_MODULE) -> Module(
            moduleType = getModuleType(
                licenseAttributes
            ),
            edition = edition, capacity = capacity, term = term
        )
        else -> throw DLFException(0L, "Unknown edition $edition")
    }
}

/**
 * The unit comes from the edition suffix, e.g. "vtv.suiteEnterprise.osi" gives OSI. A suffix such
 * as "device" or "endpoint" throws.
 */
internal fun getOsiOrCpuLicenseType(edition: String): LicensedBy = when {
    edition.endsWith(DlfId.OSI) -> LicensedBy.OSI
    edition.endsWith(DlfId.CPU) -> LicensedBy.CPU
    else -> throw DLFException(0L, "Unknown edition $edition")
}

private fun getModuleType(licenseAttributes: LicenseAttributes): ModuleType {
    // Takes the first ModuleType, in declaration order, whose edition value occurs in the license
    // edition.
    return ModuleType.values().firstOrNull {
        licenseAttributes.licenseEdition.contains(it.edition)
    } ?: throw DLFException(
        0L,
        "Unknown edition '${licenseAttributes.licenseEdition}'."
    )
}
