// Stand-in of the host's metric information of a resource: not the real product. The code only
// creates an empty one to hand to a resource config.
package com.integrien.alive.common.adapter3.config;

public class MetricInfo {
}
