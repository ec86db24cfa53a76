// Stand-in of the host's status of a resource handed to an adapter: not the real product.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.util.CommonConstants.ResourceStatusEnum;

public class ResourceStatus {

   private final ResourceConfig resource;
   private final ResourceConfig adapterInstResource;
   private final ResourceStatusEnum status;

   public ResourceStatus(ResourceConfig resource, ResourceConfig adapterInstResource) {
      this(resource, adapterInstResource, ResourceStatusEnum.RESOURCE_STATUS_NONE);
   }

   public ResourceStatus(ResourceConfig resource, ResourceConfig adapterInstResource, ResourceStatusEnum status) {
      this.resource = resource;
      this.adapterInstResource = adapterInstResource;
      this.status = status;
   }
}
