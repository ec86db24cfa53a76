// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.resource;

public enum ResourceState {
   STARTED, STOPPED
}
