/*
 * Keeps, per solution id, the license capacity left in four categories (OSI, CPU, MP and module)
 * and the next major expiration term. The companion hands out one shared manager per solution id.
 * Callers set the capacities and the term, then ask the has-methods whether anything is usable.
 * All four capacities start at NoLicenses, so nothing counts as available until a setter runs.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

import com.integrien.alive.common.adapter3.Logger
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

class LicenseUtilizationManager private constructor() {

    @set:Synchronized
    @get:Synchronized
    var availableOsiLicenses: LicenseCapacity = NoLicenses

    @set:Synchronized
    @get:Synchronized
    var availableCpuLicenses: LicenseCapacity = NoLicenses

    @set:Synchronized
    @get:Synchronized
    var availableMpLicenses: LicenseCapacity = NoLicenses

    @set:Synchronized
    @get:Synchronized
    var availableModuleLicenses: LicenseCapacity = NoLicenses

    /**
     * Null until setNextMajorExpirationDate is called; while it is null, hasExpirationDatePassed
     * returns false.
     */
    private var nextMajorExpirationDate: LicenseTerm? = null

    @Synchronized
    fun setNextMajorExpirationDate(licenseTerm: LicenseTerm) {
        this.nextMajorExpirationDate = licenseTerm
    }

    @Synchronized
    fun hasExpirationDatePassed(): Boolean {
        // The local copy lets the safe call work on a mutable property.
        val nextMajorExpirationDate = this.nextMajorExpirationDate
        return nextMajorExpirationDate?.isBefore(
            Expiring(Instant.now(
            ))) ?: false
    }

    @Synchronized
    fun hasAvailableOsiLicenses(): Boolean {
        // Example: Limited(3) compares 3 with 0 and counts as available, and Unlimited always
        // ranks above NoLicenses.
        return availableOsiLicenses > NoLicenses
    }

    @Synchronized
    fun hasAvailableCpuLicenses(): Boolean {
        return availableCpuLicenses > NoLicenses
    }

    @Synchronized
    fun hasAvailableMpLicenses(): Boolean {
        return availableMpLicenses > NoLicenses
    }

    @Synchronized
    fun hasAvailableModuleLicenses(): Boolean {
        return availableModuleLicenses > NoLicenses
    }

    @Synchronized
    fun hasAvailableLicenses(logger: Logger?): Boolean {
        logger?.info("Available OSI Licenses: $availableOsiLicenses. Available CPU Licenses: $availableCpuLicenses. Available MP Licenses: $availableMpLicenses. Available Module Licenses: $availableModuleLicenses.")
        // True when at least one category exceeds zero; a negative Limited capacity counts as
        // none.
        return availableOsiLicenses > NoLicenses ||
                availableCpuLicenses > NoLicenses ||
                availableMpLicenses > NoLicenses ||
                availableModuleLicenses > NoLicenses
    }

    companion object {

        @JvmStatic
        @Synchronized
        fun forSolution(solutionId: String): LicenseUtilizationManager {
            // Creates the manager on the first request for an id, with every capacity at
            // NoLicenses, and returns that same instance afterwards.
            return instances.getOrPut(solutionId) { LicenseUtilizationManager() }
        }

        @Synchronized
        fun clear() {
            // Managers already handed out keep their state, while the next forSolution call for
            // any id builds a fresh one.
            instances.clear()
        }

        private val instances = ConcurrentHashMap<String, LicenseUtilizationManager>()
    }

}
