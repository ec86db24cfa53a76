/*
 * Checked exception that holds the MetricKey which could not be matched, so a handler can read it
 * back through getKeyNotFound.
 */
package com.vmware.tvs.vrealize.adapter.core.data;

import com.integrien.alive.common.adapter3.MetricKey;

public class NoMatchingMetricKeyFoundException extends Exception {

    private MetricKey keyNotFound;

    public NoMatchingMetricKeyFoundException(MetricKey keyNotFound) {
        this.keyNotFound = keyNotFound;
    }

    public MetricKey getKeyNotFound() {
        return keyNotFound;
    }
}
