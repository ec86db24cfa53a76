package com.vmware.tvs.vrealize.adapter.core.licensing

/**
 * The unit a license counts: operating system instances, CPUs, the pack's own resources or a
 * module's usage.
 */
enum class LicensedBy {
    /**
     * Declaration order sets ordinal() and compareTo, so reordering changes both.
     */
    OSI,
    CPU,
    MP,
    MODULE
}
