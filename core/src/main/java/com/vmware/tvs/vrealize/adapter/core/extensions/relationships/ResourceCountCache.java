/*
 * Remembers one count per adapter and resource kind pair, stored under the key
 * adapterKind::resourceKind.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.relationships;

import java.util.HashMap;
import java.util.Map;

public class ResourceCountCache {

    private Map<String, Integer> resourceCounts = new HashMap<>();


    public Integer getCount(String adapterKind, String resourceKind) {
        // Returns -1 when no count has been stored for the pair.
        return this.resourceCounts.getOrDefault(adapterKind + "::" + resourceKind, -1);
    }

    public void setCount(String adapterKind, String resourceKind, int count) {
        this.resourceCounts.put(adapterKind + "::" + resourceKind, count);
    }

}
