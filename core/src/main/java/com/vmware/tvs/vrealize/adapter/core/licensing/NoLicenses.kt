/*
 * Shared zero capacity, used as the default and as the baseline in availability checks.
 */
package com.vmware.tvs.vrealize.adapter.core.licensing

object NoLicenses : Limited(0)
