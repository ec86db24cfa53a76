/*
 * Adds licensing to an adapter: it decodes license keys, totals the capacities they grant,
 * measures how much of that capacity is in use and gates collection on the result. License keys of
 * 29 characters are checked against DLF files under the adapter's conf/lic directory, and other
 * keys are treated as legacy BMLicense keys; both become LicenseData. updateLicense folds all
 * current keys into per-type capacities held by the LicenseUtilizationManager for the solution id.
 * It also remembers its argument, so hasValidLicense can rerun it once the earliest expiration
 * passes. Each onCollect first counts usage through the Suite API and publishes it on a
 * per-solution licensing resource and a shared global one; if the license is invalid and one is
 * required it reports only those two resources, otherwise it hands them to the base collect, after
 * which processMetrics compares usage with capacity and raises a critical event on overuse.
 * onDiscard zeroes the module usage this instance published.
 */
package com.vmware.tvs.vrealize.adapter.core

import com.integrien.alive.common.adapter3.LicensableSolution
import com.integrien.alive.common.adapter3.LicenseUpdateParam
import com.integrien.alive.common.adapter3.ResourceKey
import com.integrien.alive.common.adapter3.config.ResourceConfig
import com.integrien.alive.common.adapter3.describe.ResourceKindReferenceDescribe
import com.integrien.alive.common.adapter3.describe.SolutionLicense
import com.integrien.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum
import com.integrien.alive.common.adapter3.events.EventFactory
import com.integrien.alive.common.adapter3.exception.InvalidLicenseKeyException
import com.integrien.alive.common.adapter3.exception.SolutionLicensingException
import com.integrien.alive.common.util.CommonConstants
import com.vmware.licensecheck.DLFException
import com.vmware.licensecheck.DLFPathFactory
import com.vmware.licensecheck.IDLFFactory
import com.vmware.licensecheck.LicenseChecker
import com.vmware.ops.api.model.resource.ResourceDataCollectionStatus
import com.vmware.ops.api.model.resource.ResourceDto
import com.vmware.ops.api.model.stat.ResourceStatContent
import com.vmware.ops.api.model.stat.ResourceStatContent.ResourcesStatContents
import com.vmware.ops.api.model.stat.StatContent
import com.vmware.tvs.vrealize.adapter.core.configuration.Constants
import com.vmware.tvs.vrealize.adapter.core.data.Resource
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection
import com.vmware.tvs.vrealize.adapter.core.licensing.BMLicense
import com.vmware.tvs.vrealize.adapter.core.licensing.DLFSet
import com.vmware.tvs.vrealize.adapter.core.licensing.Expiring
import com.vmware.tvs.vrealize.adapter.core.licensing.Legacy
import com.vmware.tvs.vrealize.adapter.core.licensing.LegacySingle
import com.vmware.tvs.vrealize.adapter.core.licensing.LegacySuite
import com.vmware.tvs.vrealize.adapter.core.licensing.LicenseCapacity
import com.vmware.tvs.vrealize.adapter.core.licensing.LicenseData
import com.vmware.tvs.vrealize.adapter.core.licensing.LicenseTerm
import com.vmware.tvs.vrealize.adapter.core.licensing.LicenseUtilizationManager
import com.vmware.tvs.vrealize.adapter.core.licensing.LicensedBy
import com.vmware.tvs.vrealize.adapter.core.licensing.Limited
import com.vmware.tvs.vrealize.adapter.core.licensing.Module
import com.vmware.tvs.vrealize.adapter.core.licensing.ModuleType
import com.vmware.tvs.vrealize.adapter.core.licensing.NoLicenses
import com.vmware.tvs.vrealize.adapter.core.licensing.Permanent
import com.vmware.tvs.vrealize.adapter.core.licensing.Single
import com.vmware.tvs.vrealize.adapter.core.licensing.Suite
import com.vmware.tvs.vrealize.adapter.core.licensing.SuiteType
import com.vmware.tvs.vrealize.adapter.core.licensing.Unlimited
import com.vmware.tvs.vrealize.adapter.core.licensing.generateLicenseData
import com.vmware.tvs.vrealize.adapter.core.licensing.limitedLicenseFactory
import com.vmware.vcops.common.l10n.LocalizedMsg
import java.io.File
import java.util.Date
import java.util.Locale

/**
 * Subclasses supply the solution identity, the accepted DLF editions, the legacy validation key
 * and the way MP usage is counted; the licensing flow itself is shared here. A usage count of
 * Int.MIN_VALUE anywhere in this class means the count could not be determined.
 */
abstract class Adapter @JvmOverloads constructor(
        instanceName: String? = null,
        instanceId: Int? = -1
) : UnlicensedAdapter(instanceName, instanceId), LicensableSolution {
    /**
     * Multiplies the capacity of legacy (non-29-character) keys through limitedLicenseFactory; DLF
     * keys do not use it.
     */
    protected open val licensingMultiplier: Int
        get() = 1
    /**
     * Editions that a 29-character key may carry; a key whose version and edition no set contains
     * is rejected in getLicenseData, and the set names are listed in the error.
     */
    protected abstract val allowedDLFs: Set<DLFSet>
    /**
     * Its productName prefixes every module usage metric key, both the local one and the global
     * ones.
     */
    protected abstract val module: ModuleType

    /**
     * The means of computing the number of licensing
     * resources in the adapter's domain.
     */
    protected abstract val licenseComputation: LicenseComputation

    /**
     * Registered on each decoded SolutionLicense under solutionId, next to the global licensing
     * kind that is added to every license.
     */
    protected abstract val allowableResourceKinds: Collection<String>
    protected abstract val solutionName: String
    /**
     * Adapter kind used to find the local licensing resource, to key the LicenseUtilizationManager
     * and to sum MetricSum usage.
     */
    protected abstract val solutionId: String
    /**
     * Passed to BMLicense.validateKey for every key that is not 29 characters long.
     */
    protected abstract fun getLicenseKey(): String

    /**
     * Final and always true: every licensing query in this class goes through suiteAPIClient.
     */
    final override fun useBuiltinSuiteApiClient(): Boolean {
        return true
    }

    /**
     * Looks up the per-solution licensing resource by adapter kind solutionId and kind
     * TVL_RESOURCE_KIND with no other filters and takes the first match; an empty result throws
     * NoSuchElementException, which the callers here catch.
     */
    private fun getTvlResource() = suiteAPIClient.getResources(
            listOf(solutionId),
            listOf(TVL_RESOURCE_KIND),
            listOf(),
            listOf(),
            listOf(),
            listOf()
    ).firstOrNull() ?: throw NoSuchElementException("SuiteAPI could not find the TVL Resource.")

    /**
     * Local module usage key, the bare product name, written on the per-solution licensing
     * resource.
     */
    private fun getModuleLicenseMetricKey(): String {
        return module.productName
    }

    /**
     * Same lookup as getTvlResource but under the global licensing adapter kind, so every adapter
     * instance resolves the same resource.
     */
    private fun getGlobalTvlResource() = suiteAPIClient.getResources(
            listOf(GLOBAL_TVL_ADAPTER_KIND),
            listOf(GLOBAL_TVL_RESOURCE_KIND),
            listOf(),
            listOf(),
            listOf(),
            listOf()
    ).firstOrNull() ?: throw NoSuchElementException("SuiteAPI could not find the Global TVL Resource.")

    /**
     * With productName P and solutionName S, instanced gives "P:S|Usage" (what this instance
     * writes) and not instanced gives "P|Usage" (what computeModuleLicenses reads).
     */
    private fun getGlobalModuleLicenseMetricKey(instanced: Boolean): String {
        return module.productName + (if (instanced) ":$solutionName" else "") + "|Usage"
    }

    /**
     * Posts one data point stamped with the current time straight through the REST resources
     * client, outside the collect cycle; the stats are always submitted under
     * GLOBAL_TVL_ADAPTER_KIND, even for the per-solution resource.
     */
    private fun sendData(resource: ResourceDto, metricKey: String, value: Double) {
        val client = suiteAPIClient.client.resourcesClient()
        val contents = ResourceStatContent().apply {
            id = resource.identifier
            addStatContent(StatContent().apply {
                statKey = metricKey
                timestamps = longArrayOf(System.currentTimeMillis())
                data = doubleArrayOf(value)
            })
        }
        client.addStatsForResources(GLOBAL_TVL_ADAPTER_KIND, ResourcesStatContents(listOf(contents)), true)
    }

    /**
     * Both resets share one try, so if the global resource lookup fails the local reset is skipped
     * as well; errors are only logged, so the base discard still runs.
     */
    override fun onDiscard() {
        try {
            // Reset the module license usage
            sendData(getGlobalTvlResource(), getGlobalModuleLicenseMetricKey(true), 0.0)
            sendData(getTvlResource(), getModuleLicenseMetricKey(), 0.0)
        } catch (t: Throwable) {
            logger.error("Aria Operations REST API failed with the following message: '${t
                    .message}'.")
            logger.error("Module license usage was not reset after adapter instance discard for '${
                    getGlobalModuleLicenseMetricKey(true)}'.")
        }
        super.onDiscard()
    }

    /**
     * Decodes the incoming license key string, returning license data.
     *
     * @param licenseKey The license serial key.
     * @return A SolutionLicense instance encapsulating the metadata included in the license serial key.
     */
    override fun decodeLicenseKey(licenseKey: String?): SolutionLicense {
        logger.info("Starting license decoding.")
        // The trim with it <= ' ' strips spaces and control characters, so a key made only of
        // whitespace counts as empty.
        if (licenseKey == null || licenseKey.trim { it <= ' ' }.isEmpty()) {
            val error = "License key must not be null or empty."
            logger.error(error)
            logger.error("Finished license decoding with error.")
            throw SolutionLicensingException(error)
        }
        // An unreadable or incompatible key throws InvalidLicenseKeyException here, which leaves
        // this method unchanged.
        val data = getLicenseData(licenseKey)
        val license = SolutionLicense()
        // The edition key comes from the LicenseData subtype: the suite type name, the module
        // product name, or a fixed label for single licenses.
        license.editionKey = when (data) {
            is Suite -> data.suiteType.toString()
            is Module -> data.moduleType.productName
            is Single -> "Single Management Pack"
        }
        // Unlimited capacity is reported as Int.MAX_VALUE because SolutionLicense holds a plain
        // integer.
        license.licenseCapacity = when (val capacity = data.capacity) {
            is Limited -> capacity.capacity
            is Unlimited -> Int.MAX_VALUE
        }
        val term = data.term
        // Permanent terms leave expirationDate unset.
        if (term is Expiring) {
            license.expirationDate = Date.from(term.expirationDate)
        }
        // Decoded licenses are never flagged as evaluation licenses.
        license.isEval = false
        license.licenseSerial = licenseKey
        license.solutionId = solutionId
        license.productName = solutionName
        for (allowableResourceKind in allowableResourceKinds) {
            license.addAllowableResourceKind(solutionId, allowableResourceKind)
        }
        // The global licensing kind is added to every license, so the shared global resource stays
        // allowed whichever solution holds the license.
        license.addAllowableResourceKind(GLOBAL_TVL_ADAPTER_KIND,
                GLOBAL_TVL_RESOURCE_KIND)

        // Chooses which resource and metric usage is measured against: OSI, CPU and MODULE all
        // point at the per-solution licensing resource with different metric keys, while MP
        // follows the subclass's licenseComputation.
        when (data.licensedBy) {
            LicensedBy.OSI -> {
                license.licensableResourceKind = ResourceKindReferenceDescribe(solutionId, TVL_RESOURCE_KIND)
                license.usageMetricName = TVL_OSI_METRIC_KEY
            }
            LicensedBy.CPU -> {
                license.licensableResourceKind = ResourceKindReferenceDescribe(solutionId, TVL_RESOURCE_KIND)
                license.usageMetricName = TVL_CPU_METRIC_KEY
            }
            LicensedBy.MP -> {
                when (val computation = licenseComputation) {
                    is LicenseComputation.ResourceKindCount -> {
                        // With ResourceKindCount no usage metric is set, so usage is the number of
                        // resources of that kind.
                        license.licensableResourceKind = ResourceKindReferenceDescribe(solutionId, computation
                                .resourceKind)
                    }
                    is LicenseComputation.MetricSum -> {
                        license.licensableResourceKind = ResourceKindReferenceDescribe(solutionId, computation
                                .resourceKind)
                        // MetricSum measures usage as the sum of this metric over resources of its
                        // kind.
                        license.usageMetricName = computation.metricKey
                    }
                }
            }
            LicensedBy.MODULE -> {
                license.licensableResourceKind = ResourceKindReferenceDescribe(solutionId, TVL_RESOURCE_KIND)
                // Module usage is read from the bare product-name metric that onCollect writes on
                // the local licensing resource.
                license.usageMetricName = getModuleLicenseMetricKey()
            }
        }
        logger.info("Finished license decoding")
        return license
    }

    /**
     * Recomputes capacities from every key in the parameter and stores them in the
     * LicenseUtilizationManager. Returns true on success, throws InvalidLicenseKeyException when
     * no key is usable and at least one failed, and wraps other failures in
     * SolutionLicensingException.
     */
    override fun updateLicense(licenseUpdateParam: LicenseUpdateParam?): Boolean {
        if (licenseUpdateParam != null) {
            // Saved before the null check so hasValidLicense can replay the latest non-null
            // parameter; a null argument keeps the previous one.
            lastLicenseUpdateParam = licenseUpdateParam
        }
        return try {
            if (licenseUpdateParam == null) {
                logger.debug("Leaving updateLicense() because licenseUpdateParam is null")
                return true
            }
            logger.debug("*****")
            logger.debug("LicenseUpdateParam investigation.")
            logger.debug("**")
            logger.debug("licenseUpdateParam.getErrorMsg():          [" + licenseUpdateParam.errorMsg + "]")
            logger.debug("licenseUpdateParam.toString():             [" + licenseUpdateParam.toString() + "]")
            logger.debug("licenseUpdateParam.getVcopsEdition():      [" + licenseUpdateParam.vcopsEdition + "]")
            logger.debug("licenseUpdateParam.hasLicenseKeyChanged(): [" + licenseUpdateParam.hasLicenseKeyChanged() + "]")
            logger.debug("***")
            // validLicense turns true only for keys that decode and are not expired.
            var validLicense = false
            var lastException: InvalidLicenseKeyException? = null
            // Use highest capacity license as basis
            var nextExpirationDate: LicenseTerm = Permanent
            // For each licensing type the largest single non-accumulating capacity is kept apart
            // from the running sum of accumulating legacy capacities, because the two are combined
            // differently below.
            var largestNonAccumulatingMpLicense: LicenseCapacity = NoLicenses
            var largestNonAccumulatingOsiLicense: LicenseCapacity = NoLicenses
            var largestNonAccumulatingCpuLicense: LicenseCapacity = NoLicenses
            var largestNonAccumulatingModuleLicense: LicenseCapacity = NoLicenses
            var accumulatingMpLicenseSum: LicenseCapacity = NoLicenses
            var accumulatingOsiLicenseSum: LicenseCapacity = NoLicenses
            // Set by any key that is not Legacy and checked before the expiry test, so even an
            // expired non-legacy key switches capacities to the largest-key rule.
            var hasVmwareLicense = false
            for (licenseKey in getLicenseKeys(licenseUpdateParam)) {
                try {
                    val licenseData = getLicenseData(licenseKey)
                    if (licenseData !is Legacy) {
                        hasVmwareLicense = true
                    }
                    // Expired keys contribute nothing, not even to validLicense, so a set of only
                    // expired keys ends with validLicense false and no exception.
                    if (licenseData.isExpired()) {
                        logger.warn("An expired license exists with key [$licenseKey].")
                        continue
                    }
                    // CPU and MODULE only ever use the largest single key; OSI and MP also feed
                    // the accumulating sum.
                    when (licenseData.licensedBy) {
                        LicensedBy.OSI -> {
                            accumulatingOsiLicenseSum = calculateAccumulatingLicenseSum(licenseData, accumulatingOsiLicenseSum)
                            largestNonAccumulatingOsiLicense = calculateLargestNonAccumulatingLicense(licenseData, largestNonAccumulatingOsiLicense)
                        }
                        LicensedBy.CPU -> largestNonAccumulatingCpuLicense = calculateLargestNonAccumulatingLicense(licenseData, largestNonAccumulatingCpuLicense)
                        LicensedBy.MP -> {
                            accumulatingMpLicenseSum = calculateAccumulatingLicenseSum(licenseData, accumulatingMpLicenseSum)
                            largestNonAccumulatingMpLicense = calculateLargestNonAccumulatingLicense(licenseData, largestNonAccumulatingMpLicense)
                        }
                        LicensedBy.MODULE -> {
                            largestNonAccumulatingModuleLicense = calculateLargestNonAccumulatingLicense(licenseData, largestNonAccumulatingModuleLicense)
                        }
                        else -> {}
                    }
                    // isBefore on LicenseTerm picks the sooner of the two terms; the result is
                    // later handed to setNextMajorExpirationDate.
                    if (licenseData.term.isBefore(nextExpirationDate)) {
                        nextExpirationDate = licenseData.term
                    }
                    validLicense = true
                } catch (e: InvalidLicenseKeyException) {
                    logger.warn(
                            "There is a problem with the license with key [$licenseKey]. " +
                                    e.message
                    )
                    // A bad key does not stop the loop; only the last failure is kept for
                    // rethrowing.
                    lastException = e
                }
            }
            // Throws only when nothing usable was found; one valid key is enough to mask errors on
            // all the others.
            if (lastException != null && !validLicense) {
                throw lastException
            }

            // Set the license capacities within the LicenseUtilizationManager
            if (hasVmwareLicense) {
                // With any non-legacy key only the largest key per type counts: legacy OSI keys of
                // 100 (non-accumulating), 50 and 30 (accumulating) give 100 here, but 180 in the
                // else branch.
                licenseUtilizationManager.availableOsiLicenses = largestNonAccumulatingOsiLicense
                licenseUtilizationManager.availableCpuLicenses = largestNonAccumulatingCpuLicense
                licenseUtilizationManager.availableMpLicenses = largestNonAccumulatingMpLicense
                licenseUtilizationManager.availableModuleLicenses = largestNonAccumulatingModuleLicense
            } else {
                // Legacy-only case: the largest key plus the accumulating sum. CPU and module
                // capacities are not assigned in this branch, so they keep whatever the manager
                // already held.
                licenseUtilizationManager.availableOsiLicenses = largestNonAccumulatingOsiLicense.plus(accumulatingOsiLicenseSum)
                licenseUtilizationManager.availableMpLicenses = largestNonAccumulatingMpLicense.plus(accumulatingMpLicenseSum)
            }

            logger.info("Setting available OSI Licenses to ${licenseUtilizationManager.availableOsiLicenses}.")
            logger.info("Setting available CPU Licenses to ${licenseUtilizationManager.availableCpuLicenses}.")
            logger.info("Setting available MP Licenses to ${licenseUtilizationManager.availableMpLicenses}.")
            logger.info("Setting available Module Licenses to ${licenseUtilizationManager.availableModuleLicenses}.")

            // Only a finite earliest expiry is handed on; hasValidLicense later asks the manager
            // whether it has passed to trigger a recompute.
            if (nextExpirationDate != Permanent) {
                logger.debug("Next licensing capacity recalculation date is: $nextExpirationDate")
                licenseUtilizationManager.setNextMajorExpirationDate(nextExpirationDate)
            }
            // The log lines from here on only describe the capacities just set; they change no
            // state.
            if (licenseUtilizationManager.hasAvailableOsiLicenses())
                logger.info("Solution [$solutionId] is licensed for a maximum of [${licenseUtilizationManager
                        .availableOsiLicenses}] " +
                        "resources as defined by metric [$TVL_OSI_METRIC_KEY] of resource kind [$TVL_RESOURCE_NAME].")
            if (licenseUtilizationManager.hasAvailableCpuLicenses())
                logger.info("Solution [$solutionId] is licensed for a maximum of [${licenseUtilizationManager
                        .availableCpuLicenses}] " +
                        "resources as defined by metric [$TVL_CPU_METRIC_KEY] of resource kind [$TVL_RESOURCE_NAME].")
            if (licenseUtilizationManager.hasAvailableMpLicenses()) {
                // The MP message names the measured resource kind, plus the metric for MetricSum.
                when (val computation = licenseComputation) {
                    is LicenseComputation.ResourceKindCount -> {
                        logger.info("Solution [$solutionId] is licensed for a maximum of [${licenseUtilizationManager
                                .availableMpLicenses}] resources of the " +
                                "following kind: [${computation.resourceKind}].")
                    }
                    is LicenseComputation.MetricSum -> {
                        logger.info("Solution [$solutionId] is licensed for a maximum of [${licenseUtilizationManager
                                .availableMpLicenses}] resources as defined by metric [${computation
                                .metricKey}] of resource kind [${computation.resourceKind}].")
                    }
                }
            }
            if(licenseUtilizationManager.hasAvailableModuleLicenses())
                logger.info("Solution [$solutionId] is licensed for a maximum of [${licenseUtilizationManager.availableModuleLicenses}] " +
                        "module resources" +
                        " [${module.productName}|sum] of resource kind [$TVL_RESOURCE_NAME].")
            true
        } catch (e: InvalidLicenseKeyException) {
            // Key errors pass through unchanged so the caller sees which key failed; anything else
            // becomes a SolutionLicensingException carrying the cause.
            throw e
        } catch (e: Exception) {
            logger.error(
                    "Encountered an unexpected exception in Adapter.updateLicense() with message [" + e.message + "]."
            )
            throw SolutionLicensingException(
                    "Encountered an unexpected exception in Adapter.updateLicense() with message [" + e.message + "].",
                    e
            )
        }
    }

    /**
     * Perform a check to see whether the license is valid. If it has expired, the
     * licenses are reloaded to determine whether there is another valid license.
     *
     * @return A Boolean indicating whether the license is valid.
     */
    private fun hasValidLicense(): Boolean {
        logger.info("Determining whether license is valid")
        // Once the earliest expiry passes, capacities are recomputed from the saved parameter so
        // expired keys drop out. This needs an earlier non-null updateLicense call, otherwise the
        // !! throws; any exception from updateLicense propagates to the caller.
        if (licenseUtilizationManager.hasExpirationDatePassed()) {
            logger.info("Expiration date has passed, calling updateLicense().")
            updateLicense(lastLicenseUpdateParam!!)
        }
        logger.info("Determining whether license utilization manager has available licenses.")
        // Whether any capacity remains is decided by LicenseUtilizationManager, which is given the
        // logger for its own messages.
        return licenseUtilizationManager.hasAvailableLicenses(logger)
    }

    private fun getLicenseKeys(licenseUpdateParam: LicenseUpdateParam): Set<String> {
        // Only the map keys, the license strings, are used; copying them into a HashSet removes
        // duplicates.
        val licenseKeys = HashSet(licenseUpdateParam.licenseKeys.keys)
        logger.debug("${licenseKeys.size} unique licenses were found.")
        return licenseKeys
    }

    private fun calculateAccumulatingLicenseSum(
            licenseData: LicenseData, accumulatingLicenseSum: LicenseCapacity
    ): LicenseCapacity {
        // Only accumulating Legacy keys add to the sum, and every other key leaves it unchanged;
        // e.g. a sum of 50 plus an accumulating 30 gives 80.
        return if (licenseData is Legacy && licenseData.isAccumulating()) {
            accumulatingLicenseSum.plus(licenseData.capacity)
        } else accumulatingLicenseSum
    }

    private fun calculateLargestNonAccumulatingLicense(
            licenseData: LicenseData, largestNonAccumulatingLicense: LicenseCapacity
    ): LicenseCapacity {
        // Accumulating Legacy keys never become the largest; otherwise the bigger of the two
        // capacities wins, and a tie keeps the current one.
        return if ((licenseData is Legacy && licenseData.isAccumulating()) || licenseData.capacity <=
                largestNonAccumulatingLicense) {
            largestNonAccumulatingLicense
        } else licenseData.capacity
    }

    /**
     * Resolved from solutionId on every access; updateLicense writes capacities through this
     * lookup, and the collect path reads them back through it.
     */
    private val licenseUtilizationManager: LicenseUtilizationManager
        get() = LicenseUtilizationManager.forSolution(solutionId)

    @Throws(InvalidLicenseKeyException::class)
    private fun getLicenseData(licenseKey: String): LicenseData {
        return try {
            // Keys exactly 29 characters long take the DLF path; every other length is handled as
            // a legacy BMLicense key.
            if (licenseKey.length == 29) {
                // DLF files are read from the conf/lic directory under this adapter's directory
                // inside the adapter home.
                val dlfPathFactory = DLFPathFactory("dir://${Constants.getAdapterHome()}${File.separator}" +
                        "${getAdapterDirectory()}${File.separator}conf${File.separator}lic",
                        null,
                        "vROps True Visibility")

                val licenseAttributes = try {
                    LicenseChecker().checkSerial(licenseKey, dlfPathFactory as IDLFFactory)
                } catch (e: DLFException) {
                    // A DLFException with error code 4 still yields the attributes it carries; any
                    // other code is rethrown and then wrapped below.
                    if (e.errorCode == 4L) {
                        e.licenseAttributes
                    } else {
                        throw e
                    }
                }

                // The text after the last "desc=" in the attribute data is used only to name the
                // edition in the error.
                val description = licenseAttributes.data.substringAfterLast("desc=")
                if (allowedDLFs.none { it.containsEdition(licenseAttributes.licenseVersion, licenseAttributes.licenseEdition) }) {
                    // With a single allowed set the list reads "edition: A.", with several it
                    // reads "editions are: A, B.".
                    val editions = if (allowedDLFs.size == 1) "edition: " else "editions are: "
                    val compatible = allowedDLFs.joinToString(", ", editions, ".") { it.name }
                    val error = "The provided license (edition: $description) is not compatible with this " +
                            "Management Pack. Compatible $compatible"
                    logger.error(error)
                    throw InvalidLicenseKeyException(licenseKey, error)
                }

                return generateLicenseData(licenseAttributes)
            } else {
                // A key starting with '1' is paired with its entry in BMLicense.productNames;
                // other keys pass themselves as the second argument.
                val bmLicense = if (licenseKey[0] == '1') {
                    BMLicense(licenseKey, BMLicense.productNames[licenseKey])
                } else {
                    BMLicense(licenseKey, licenseKey)
                }

                // An exception from validateKey is rewrapped as InvalidLicenseKeyException below.
                bmLicense.validateKey(getLicenseKey())

                // A maximum of 1,000,000 or more resources is treated as unlimited; below that,
                // e.g. 250 with a multiplier of 2 becomes limitedLicenseFactory(250, 2).
                val capacity = if (bmLicense.maxResourceCount >= 1_000_000) {
                    Unlimited
                } else {
                    limitedLicenseFactory(bmLicense.maxResourceCount, licensingMultiplier)
                }

                // Legacy keys for OSI resources become enterprise suite licenses; all other legacy
                // keys become single licenses.
                return if (bmLicense.licensedResourceType == "OSI") {
                    LegacySuite(bmLicense.licenseType, suite = SuiteType.ENTERPRISE, capacity = capacity, legacyLicenseData = bmLicense)
                } else {
                    LegacySingle(bmLicense.licenseType, capacity = capacity, legacyLicenseData = bmLicense)
                }
            }
        } catch (e: Exception) {
            // Every failure, including the InvalidLicenseKeyException thrown for an incompatible
            // edition, is logged and rewrapped with its message.
            val error = e.message
            logger.error(error)
            logger.error("Finished license decoding with error.")
            throw InvalidLicenseKeyException(licenseKey, error)
        }
    }

    /**
     * Last non-null argument to updateLicense; hasValidLicense replays it when the next expiry
     * passes.
     */
    private var lastLicenseUpdateParam: LicenseUpdateParam? = null
    override fun onCollect(
            adapterInstanceResource: ResourceConfig,
            resourceConfigs: MutableCollection<out ResourceConfig>
    ) {
        // Usage is counted before the license check, so the licensing resources are reported even
        // when the license is invalid.
        licenseUsageMetrics = licenseMetricCounts
        // Per-solution licensing resource carrying the OSI and CPU counts, plus module usage when
        // it could be read.
        val collectedTvlResource = Resource(ResourceKey(
                TVL_RESOURCE_NAME,
                TVL_RESOURCE_KIND,
                solutionId
        )).also {
            it.setOverridesAutoDiscovery(true)
            it.addData(TVL_OSI_METRIC_KEY, licenseUsageMetrics.osiCount.toDouble())
            it.addData(TVL_CPU_METRIC_KEY, licenseUsageMetrics.cpuCount.toDouble())
            // Int.MIN_VALUE means computeModuleLicenses failed or found no stats, so no module
            // value is written.
            if (licenseUsageMetrics.moduleCount != Int.MIN_VALUE) {
                val moduleLicenseMetricKey = getModuleLicenseMetricKey()
                it.addData(moduleLicenseMetricKey, licenseUsageMetrics.moduleCount.toDouble())
            }
        }

        // The first collect, with no previous metrics, always updates; after that, only when the
        // MP count changed or when collectionCount is 1, 101, 201 and so on.
        val updateGlobalLicenseMetric = prevLicenseUsageMetrics?.mpCount?.let {
            // Force an update of global TVL resource every 100th collect.
            it != licenseUsageMetrics.mpCount || collectionCount % 100 == 1
        } ?: true

        // The global resource uses GLOBAL_TVL_RESOURCE_KIND as both name and kind and belongs to
        // another adapter kind, which is why forced processing is set.
        val collectedTvlGlobalResource = Resource(ResourceKey(
                GLOBAL_TVL_RESOURCE_KIND,
                GLOBAL_TVL_RESOURCE_KIND,
                GLOBAL_TVL_ADAPTER_KIND
        )).also {
            it.setOverridesAutoDiscovery(true)
            it.setForceProcessingWhenExternalAdapterKind(true)
            // The MP count is published under this instance's global module key; when skipped, the
            // resource only gets a data-receiving status and no value.
            if (updateGlobalLicenseMetric) {
                val globalModuleLicenseMetricKey = getGlobalModuleLicenseMetricKey(true)
                it.addData(globalModuleLicenseMetricKey, licenseUsageMetrics.mpCount.toDouble())
            } else
                it.setStatus(CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING, "")
        }
        // Stored before the license check, so next cycle's comparison uses this cycle's counts
        // even when collection stops early.
        prevLicenseUsageMetrics = licenseUsageMetrics

        // Collection stops only when the license is invalid and managementPackMustBeLicensed()
        // also requires a license.
        if (!hasValidLicense() && managementPackMustBeLicensed()) {
            // Invalid license - do not process metrics from management pack instances
            val licenseFileErrorMessage = "Invalid license - no metrics are being collected."
            setResourceDown(
                adapterInstanceResource,
                System.currentTimeMillis(),
                true,
                LocalizedMsg._tr(licenseFileErrorMessage)
            )
            val s = String.format(Locale.US, licenseFileErrorMessage)
            logger.error(s)
            // Report only the licensing resources
            processDataForResource(collectedTvlResource)
            processDataForResource(collectedTvlGlobalResource)
            // Flushed here directly because returning now skips the base onCollect.
            metricDataCache.flushCachedData()
            return
        }
        // The two licensing resources go to the base collect as extra resources alongside the
        // configured ones.
        super.onCollect(
                adapterInstanceResource,
                resourceConfigs,
                listOf(collectedTvlResource, collectedTvlGlobalResource)
        )
    }

    /**
     * Assigned at the start of each onCollect; processMetrics reads it, so reading it before the
     * first collect throws UninitializedPropertyAccessException.
     */
    private lateinit var licenseUsageMetrics: LicenseUsageMetrics

    /**
     * Null until the first collect, which forces the first global update.
     */
    private var prevLicenseUsageMetrics: LicenseUsageMetrics? = null
    /**
     * Get usage records for OSI and CPU metrics from the Universe container,
     * falling back to vSphere resources if that is unavailable.
     *
     * @return A LicenseUsageMetrics object, which contains the number of MP licensing units,
     * OSIs and CPUs in use, as well as the module usage.
     */
    private val licenseMetricCounts: LicenseUsageMetrics
        get() {
            // Each count is tried from the Universe container first; a null result (lookup failed)
            // falls back to vSphere sources, and a count still null becomes 0.
            logger.debug("Getting OSI usage from Universe container")
            var osiUsage: Int? = getLicenseMetricCount(
                    CONTAINER_ADAPTER_KIND,
                    UNIVERSE_RESOURCE_KIND,
                    UNIVERSE_OSI_METRIC,
                    false
            )
            logger.debug("Getting CPU usage from Universe container")
            var cpuUsage: Int? = getLicenseMetricCount(
                    CONTAINER_ADAPTER_KIND,
                    UNIVERSE_RESOURCE_KIND,
                    UNIVERSE_CPU_METRIC,
                    false
            )
            if (osiUsage == null) {
                logger.debug("Getting OSI usage from vSphere World Resources")
                osiUsage = getLicenseMetricCount(
                        OSI_METRIC_ADAPTER_KIND,
                        OSI_METRIC_RESOURCE_KIND,
                        OSI_METRIC,
                        false
                )
            }
            if (cpuUsage == null) {
                logger.debug("Getting CPU usage from Host System Resources")
                // This fallback sums a property of host systems rather than a metric.
                cpuUsage = getLicenseMetricCount(
                        CPU_METRIC_ADAPTER_KIND,
                        CPU_METRIC_RESOURCE_KIND,
                        CPU_METRIC,
                        true
                )
            }
            // MP and module counts keep Int.MIN_VALUE when they cannot be determined, unlike OSI
            // and CPU, which fall back to 0.
            val mpLicenses = computeMPLicenses()
            val moduleLicenses = computeModuleLicenses()
            return LicenseUsageMetrics(
                    mpCount = mpLicenses,
                    osiCount = osiUsage ?: 0,
                    cpuCount = cpuUsage ?: 0,
                    moduleCount = moduleLicenses
            )
        }

    private fun getLicenseMetricCount(
            adapterKind: String,
            resource: String,
            metric: String,
            isProperty: Boolean
    ): Int? {
        // Double.MIN_VALUE marks "no answer": it survives only when the Suite API call throws, and
        // then null is returned.
        var metricCount = Double.MIN_VALUE
        try {
            // Only resources whose collection status is data receiving or old data receiving are
            // summed.
            metricCount = if (isProperty) {
                suiteAPIClient.getSumOfPropertyFromAllResources(
                        adapterKind,
                        resource,
                        metric,
                        listOf(
                                ResourceDataCollectionStatus.DATA_RECEIVING,
                                ResourceDataCollectionStatus.OLD_DATA_RECEIVING
                        )
                )
            } else {
                suiteAPIClient.getSumOfMetricFromAllResources(
                        adapterKind,
                        resource,
                        metric,
                        listOf(
                                ResourceDataCollectionStatus.DATA_RECEIVING,
                                ResourceDataCollectionStatus.OLD_DATA_RECEIVING
                        )
                )
            }
        } catch (ex: Exception) {
            val message = "Unable to get a sum of [$metric] from the resource [$resource]."
            logger.error(message, ex)
        }
        if (metricCount != Double.MIN_VALUE) {
            // toInt truncates toward zero, so a sum of 12.7 becomes 12.
            logger.debug("Usage from vSphere World Resource determined to be [${metricCount.toInt()}].")
            return metricCount.toInt()
        }
        return null
    }

    /**
     * Usage snapshot from one collect; mpCount and moduleCount hold Int.MIN_VALUE when unknown.
     */
    private inner class LicenseUsageMetrics(
        val mpCount: Int,
        val osiCount: Int,
        val cpuCount: Int,
        val moduleCount: Int
    )

    /**
     * Compute the number of resources used by the intended adapter/management pack
     * amongst installed instances. The number should represent the "units"
     * of compute resources in the domain of the adapter. This might
     * be the number of resources of a given kind, or a number
     * representing the accumulated sum of a metric across all resource of a given kind.
     *
     * @return The number of licensing units used in the pack.
     */
    private fun computeMPLicenses(): Int {
        /**
         * Any failure is logged, reported as a critical notification event on the adapter instance
         * and turned into Int.MIN_VALUE.
         */
        return try {
            when (val computation = licenseComputation) {
                is LicenseComputation.ResourceKindCount -> {
                    // Counts resources of the single kind in either data-receiving state.
                    suiteAPIClient.getResourceCount(
                            listOf(computation.resourceKind),
                            listOf(
                                    ResourceDataCollectionStatus.DATA_RECEIVING,
                                    ResourceDataCollectionStatus.OLD_DATA_RECEIVING
                            )
                    )
                }
                is LicenseComputation.MetricSum -> {
                    val metricSum = suiteAPIClient.getSumOfMetricFromAllResources(
                            solutionId,
                            computation.resourceKind,
                            computation.metricKey,
                            listOf(
                                    ResourceDataCollectionStatus.DATA_RECEIVING,
                                    ResourceDataCollectionStatus.OLD_DATA_RECEIVING
                            )
                    )
                    // A negative sum only causes a warning; it is still truncated and returned.
                    if(metricSum < 0)
                    {
                        logger.warn("The sum of metric [${computation.metricKey}] across all kinds of type [${computation.resourceKind}], " +
                                "[$metricSum], is less than zero.")
                    }
                    metricSum.toInt()
                }
            }
        } catch (t: Throwable) {
            logger.error("Aria Operations REST API failed with the following message: '${t
                    .message}'.")
            val message = "Cannot determine the correct number of licensable resources due to failed Suite API call."
            logger.error(message)
            val event =
                    EventFactory.createNotificationEvent(System.currentTimeMillis(), message, false)
            event.criticality = AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL
            addEvent(adapterInstResource, event)
            Int.MIN_VALUE
        }
    }

    private fun computeModuleLicenses(): Int {
        return try {
            val tvlResource = getGlobalTvlResource()
            // Reads the latest values of the non-instanced global module key; no stats for the
            // global resource returns Int.MIN_VALUE directly, without an event.
            val stats = suiteAPIClient.getLatestStats(listOf(tvlResource.identifier),
                    listOf(getGlobalModuleLicenseMetricKey(false)))?.firstOrNull { it.id == tvlResource
                    .identifier } ?: return Int.MIN_VALUE
            // Sums the last point of each stat, counting missing data as 0; e.g. latest points 3.0
            // and 4.9 give 3 + 4 = 7.
            stats.stats.statList.sumOf { it.data?.lastOrNull()?.toInt() ?: 0 }
        } catch (t: Throwable) {
            // Failures are handled as in computeMPLicenses: logged, a critical event, and
            // Int.MIN_VALUE.
            logger.error("Aria Operations REST API failed with the following message: '${t
                    .message}'.")
            val message = "Cannot determine the correct number of licensable resources due to failed Suite API call."
            logger.error(message)
            val event =
                    EventFactory.createNotificationEvent(System.currentTimeMillis(), message, false)
            event.criticality = AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL
            addEvent(adapterInstResource, event)
            Int.MIN_VALUE
        }
    }

    override fun processMetrics(
        adapterInstanceResource: ResourceConfig,
        collectedResources: ResourceCollection
    ): Int {
        val tvlResource = collectedResources.firstOrNull {
            it.resourceKey == ResourceKey(TVL_RESOURCE_NAME, TVL_RESOURCE_KIND, solutionId)
        }
        // The base class processes the metrics first; the license summary below only logs and may
        // add an event, and the returned count is the base count.
        val addedMetricsCount = super.processMetrics(adapterInstanceResource, collectedResources)
        // Int.MIN_VALUE counts print as UNKNOWN; MP and module counts are printed as raw numbers,
        // so an unknown one shows as -2147483648.
        val osiUsageText =
                if (licenseUsageMetrics.osiCount == Int.MIN_VALUE) "UNKNOWN" else licenseUsageMetrics.osiCount.toString()
        val cpuUsageText =
                if (licenseUsageMetrics.cpuCount == Int.MIN_VALUE) "UNKNOWN" else licenseUsageMetrics.cpuCount.toString()
        val utilization = String.format(
                Locale.US,
                "The standard license usage/capacity is %s/%s. The OSI license usage/capacity" +
                        " is %s/%s. The CPU license usage/capacity is %s/%s. The Module license usage/capacity is %s/%s.",
                licenseUsageMetrics.mpCount,
                licenseUtilizationManager.availableMpLicenses,
                osiUsageText,
                licenseUtilizationManager.availableOsiLicenses,
                cpuUsageText,
                licenseUtilizationManager.availableCpuLicenses,
                licenseUsageMetrics.moduleCount,
                licenseUtilizationManager.availableModuleLicenses
        )
        logger.info(utilization)
        // Overuse, or usage that cannot be confirmed against any capacity, raises a critical
        // notification event on the adapter instance without stopping collection.
        if (isOverLicensed(licenseUsageMetrics)) {
            val message =
                    "License usage exceeded its capacity or capacity cannot be determined. $utilization"
            logger.error(message)
            val event =
                    EventFactory.createNotificationEvent(System.currentTimeMillis(), message, false)
            event.criticality = AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL
            addEvent(adapterInstResource, event)
        }
        return addedMetricsCount
    }

    // Note: if CPU or OSI are set to Int.MIN_VALUE, the fact that we can collect but don't have a value means we don't have a license for it
    private fun isOverLicensed(allUsedLicenses: LicenseUsageMetrics): Boolean {
        return when {
            !hasValidLicense() -> false
            licenseUtilizationManager.hasAvailableMpLicenses() &&
                    licenseUtilizationManager.availableMpLicenses.hasCapacityFor(allUsedLicenses.mpCount) -> false
            // A matching capacity is not enough on its own: an unknown OSI, CPU or module count of
            // Int.MIN_VALUE never counts as covered.
            licenseUtilizationManager.hasAvailableOsiLicenses() &&
                    licenseUtilizationManager.availableOsiLicenses.hasCapacityFor(allUsedLicenses.osiCount) &&
                    allUsedLicenses.osiCount != Int.MIN_VALUE -> false
            licenseUtilizationManager.hasAvailableCpuLicenses() &&
                    licenseUtilizationManager.availableCpuLicenses.hasCapacityFor(allUsedLicenses.cpuCount) &&
                    allUsedLicenses.cpuCount != Int.MIN_VALUE -> false
            licenseUtilizationManager.hasAvailableModuleLicenses() &&
                    licenseUtilizationManager.availableModuleLicenses.hasCapacityFor(allUsedLicenses.moduleCount) &&
                    allUsedLicenses.moduleCount != Int.MIN_VALUE -> false
            else -> true
        }
    }

    companion object {
        /**
         * Adapter kinds, resource kinds and metric keys used to read usage and to name the
         * licensing resources.
         */
        const val CONTAINER_ADAPTER_KIND = "container"

        // OSI Quantity in case we use it as a total metric
        const val UNIVERSE_RESOURCE_KIND = "Universe"
        /**
         * Summed across Universe resources of the container adapter kind as the first source of
         * OSI and CPU counts.
         */
        const val UNIVERSE_OSI_METRIC = "billing_objects|summary|total_osi_count"
        const val UNIVERSE_CPU_METRIC = "billing_objects|summary|total_cpu_count"
        const val OSI_METRIC_ADAPTER_KIND = "VMWARE"
        const val OSI_METRIC_RESOURCE_KIND = "vSphere World"
        /**
         * Fallback OSI source, summed over vSphere World resources.
         */
        const val OSI_METRIC = "summary|number_running_vms"
        const val CPU_METRIC_ADAPTER_KIND = "VMWARE"
        const val CPU_METRIC_RESOURCE_KIND = "HostSystem"
        /**
         * Fallback CPU source, read as a property of host systems.
         */
        const val CPU_METRIC = "hardware|cpuInfo|numCpuPackages"
        const val TVL_RESOURCE_KIND = "true_visibility_licensing"
        const val TVL_RESOURCE_NAME = "True Visibility Licensing"
        /**
         * Metric keys on the per-solution licensing resource; decodeLicenseKey names them as the
         * usage metrics for OSI and CPU licenses.
         */
        const val TVL_OSI_METRIC_KEY = "OSI Count"
        const val TVL_CPU_METRIC_KEY = "CPU Count"
        /**
         * Serves as both the name and the kind of the global licensing resource.
         */
        const val GLOBAL_TVL_RESOURCE_KIND = "True Visibility Licensing"
        const val GLOBAL_TVL_ADAPTER_KIND = "TVL"
    }
}
