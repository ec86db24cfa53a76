/*
 * Contract for producing a ResourceCollection from a DiscoveryParam; implementations may abort
 * with InterruptedException.
 */
package com.vmware.tvs.vrealize.adapter.core.discovery;

import com.integrien.alive.common.adapter3.DiscoveryParam;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;

public interface Discoverer {

    ResourceCollection getResources(DiscoveryParam param) throws InterruptedException;
}
