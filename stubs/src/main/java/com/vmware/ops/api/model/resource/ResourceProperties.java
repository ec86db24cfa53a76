// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.resource;

import com.vmware.ops.api.model.common.NameValuePair;

import java.util.List;

public class ResourceProperties {

   private final List<NameValuePair> resourceProperties;

   public ResourceProperties(List<NameValuePair> resourceProperties) {
      this.resourceProperties = resourceProperties;
   }

   public List<NameValuePair> getResourceProperties() {
      return resourceProperties;
   }
}
