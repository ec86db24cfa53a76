// Stand-in of the host's resource group: not the real product. The code only carries a resource's
// (empty here) set of groups.
package com.integrien.alive.common.adapter3.config;

public class ResourceGroupConfig {
}
