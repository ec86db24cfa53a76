/*
 * Identifies a license entitlement by a version and an edition string, and defines the predefined
 * entitlements as shared constants. Edition strings join the prefix, a suite or module name and a
 * unit suffix with dots; for example, NETWORK_V2 has version "2.0" and edition
 * "vtv.moduleForNetworkDevices.device". The suite, module and suffix constants are also matched as
 * substrings by generateLicenseData and getOsiOrCpuLicenseType to classify incoming editions.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

import java.util.Objects

/**
 * Identifiers of DLFs
 */
class DlfId(var version: String, var edition: String) {

    /**
     * Two ids are equal when both version and edition match, so separately built ids equal the
     * constants below.
     */
    override fun equals(other: Any?): Boolean {
        return this === other ||
                (other is DlfId && version == other.version && edition == other.edition)
    }

    /**
     * Hashes the same two fields as equals. Both fields are var, so an id must not be changed
     * while it is a key in a hash set or map, or lookups stop finding it.
     */
    override fun hashCode(): Int {
        return Objects.hash(version, edition)
    }

    companion object {
        /**
         * Private, so it is used only to build the edition strings of the constants here.
         */
        private const val TVS_PREFIX = "vtv"

        // TVS licenses Edition suffix
        const val OSI = "osi"
        const val CPU = "cpu"
        const val ENDPOINT = "endpoint"
        // TVS licenses Edition Modules prefix
        const val TECH_MODULE = "moduleFor"
        // TVS licenses Edition context of Modules
        const val NETWORK_TECH_MODULE = "moduleForNetworkDevices"
        /**
         * Each module context begins with TECH_MODULE, so any edition containing one also passes
         * the generic module check in generateLicenseData.
         */
        const val VIRTUALIZATION_TECH_MODULE = "moduleForVirtualizationAndContainer"
        const val CONNECTOR_TECH_MODULE = "moduleForConnectors"
        const val DATABASE_TECH_MODULE = "moduleForDatabases"
        const val APPLICATION_TECH_MODULE = "moduleForApplications"
        // TVS licenses Editions
        const val ENTERPRISE_SUITE = "suiteEnterprise"
        const val ADVANCED_SUITE = "suiteAdvanced"
        const val MANAGER_OF_MANAGERS = "managerOfManagers"
        const val SINGLE_MANAGEMENT_PACK = "singleManagementPack"

        // Controlled TVS licenses entitlements
        @JvmField
        val NETWORK_V2 = DlfId("2.0", "$TVS_PREFIX.$NETWORK_TECH_MODULE.device")
        @JvmField
        val VIRTUALIZATION_CONTAINER_V2 = DlfId("2.0", "$TVS_PREFIX.$VIRTUALIZATION_TECH_MODULE.vm")
        @JvmField
        val CONNECTOR_V2 = DlfId("2.0", "$TVS_PREFIX.$CONNECTOR_TECH_MODULE.object")
        /**
         * The only module whose edition ends in the OSI suffix, so getOsiOrCpuLicenseType yields
         * OSI for it and throws for the other modules.
         */
        @JvmField
        val DATABASE_V2 = DlfId("2.0", "$TVS_PREFIX.$DATABASE_TECH_MODULE.$OSI")
        @JvmField
        val APPLICATION_V2 = DlfId("2.0", "$TVS_PREFIX.$APPLICATION_TECH_MODULE.server")
        @JvmField
        val ENTERPRISE_OSI_V2 = DlfId("2.0", "$TVS_PREFIX.$ENTERPRISE_SUITE.$OSI")
        @JvmField
        val ENTERPRISE_CPU_V2 = DlfId("2.0", "$TVS_PREFIX.$ENTERPRISE_SUITE.$CPU")
        @JvmField
        val ADVANCED_OSI_V2 = DlfId("2.0", "$TVS_PREFIX.$ADVANCED_SUITE.$OSI")
        @JvmField
        val ADVANCED_CPU_V2 = DlfId("2.0", "$TVS_PREFIX.$ADVANCED_SUITE.$CPU")
        @JvmField
        val MANAGER_OF_MANAGERS_OSI_V2 = DlfId(
            "2.0",
            "$TVS_PREFIX.$MANAGER_OF_MANAGERS.$OSI"
        )
        @JvmField
        val MANAGER_OF_MANAGERS_CPU_V2 = DlfId(
            "2.0",
            "$TVS_PREFIX.$MANAGER_OF_MANAGERS.$CPU"
        )
        /**
         * Ends in "endpoint", which is neither OSI nor CPU, so getOsiOrCpuLicenseType throws for
         * this edition.
         */
        @JvmField
        val SINGLE_MANAGEMENT_PACK_V2 = DlfId(
            "2.0",
            "$TVS_PREFIX.$SINGLE_MANAGEMENT_PACK.$ENDPOINT"
        )
    }
}
