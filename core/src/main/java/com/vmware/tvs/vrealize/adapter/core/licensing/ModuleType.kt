/*
 * Lists the integration modules, each pairing an edition key with a product display name. Both
 * values are internal, so only code in the same module can read them.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

enum class ModuleType(internal val edition: String, internal val productName: String) {
    NETWORK("moduleForNetworkDevices", "Aria Operations for Integrations Module for Network Devices"),
    VIRTUALIZATION_AND_CONTAINER(
        "moduleForVirtualizationAndContainer",
        "Aria Operations for Integrations Module for Virtualization and Container"
    ),
    CONNECTOR("moduleForConnectors", "Aria Operations for Integrations Module for Connectors"),
    DATABASE("moduleForDatabases", "Aria Operations for Integrations Module for Databases"),
    APPLICATION("moduleForApplications", "Aria Operations for Integrations Module for Applications")
}
