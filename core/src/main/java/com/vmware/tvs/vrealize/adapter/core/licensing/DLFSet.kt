package com.vmware.tvs.vrealize.adapter.core.licensing

/**
 * Groups the DLF ids a pack can allow; a DLF matches a set when both its version and edition
 * match one of the set's ids.
 */
enum class DLFSet(private vararg val dlfIds: DlfId) {
    NETWORK(DlfId.NETWORK_V2),
    VIRTUALIZATION_CONTAINER(DlfId.VIRTUALIZATION_CONTAINER_V2),
    CONNECTOR(DlfId.CONNECTOR_V2),
    DATABASE(DlfId.DATABASE_V2),
    APPLICATION(DlfId.APPLICATION_V2),
    /**
     * Sets with two ids accept either the OSI or the CPU id.
     */
    ENTERPRISE(DlfId.ENTERPRISE_OSI_V2, DlfId.ENTERPRISE_CPU_V2),
    ADVANCED(DlfId.ADVANCED_OSI_V2, DlfId.ADVANCED_CPU_V2),
    MANAGER_OF_MANAGERS(DlfId.MANAGER_OF_MANAGERS_OSI_V2, DlfId.MANAGER_OF_MANAGERS_CPU_V2),
    SINGLE_MANAGEMENT_PACK(DlfId.SINGLE_MANAGEMENT_PACK_V2);

    /**
     * Returns false when no id matches both values; nothing is thrown.
     */
    fun containsEdition(version: String, edition: String): Boolean =
        dlfIds.contains(DlfId(version, edition))
}
