// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.resource;

public enum ResourceDataCollectionStatus {
   NO_DATA_RECEIVING, DATA_RECEIVING, OLD_DATA_RECEIVING
}
