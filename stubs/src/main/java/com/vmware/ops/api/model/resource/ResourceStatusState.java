// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.resource;

import java.util.UUID;

public class ResourceStatusState {

   private final UUID adapterInstanceId;
   private final ResourceState resourceState;
   private final ResourceDataCollectionStatus resourceStatus;

   public ResourceStatusState(UUID adapterInstanceId, ResourceState resourceState,
         ResourceDataCollectionStatus resourceStatus) {
      this.adapterInstanceId = adapterInstanceId;
      this.resourceState = resourceState;
      this.resourceStatus = resourceStatus;
   }

   public UUID getAdapterInstanceId() {
      return adapterInstanceId;
   }

   public ResourceState getResourceState() {
      return resourceState;
   }

   public ResourceDataCollectionStatus getResourceStatus() {
      return resourceStatus;
   }
}
