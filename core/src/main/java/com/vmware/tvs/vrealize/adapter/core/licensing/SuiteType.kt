/*
 * The suite tiers that a Suite license records in its suiteType.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

enum class SuiteType {
    ENTERPRISE,
    ADVANCED,
    MANAGER_OF_MANAGERS
}
