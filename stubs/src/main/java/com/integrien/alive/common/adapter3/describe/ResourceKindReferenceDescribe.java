// Stand-in of the host's reference to a resource kind: not the real product.
package com.integrien.alive.common.adapter3.describe;

public class ResourceKindReferenceDescribe {

   private final String adapterKind;
   private final String resourceKind;

   public ResourceKindReferenceDescribe(String adapterKind, String resourceKind) {
      this.adapterKind = adapterKind;
      this.resourceKind = resourceKind;
   }
}
