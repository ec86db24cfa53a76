// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.common;

public class ApplicationVersion {

   private final String releaseName;

   public ApplicationVersion(String releaseName) {
      this.releaseName = releaseName;
   }

   public String getReleaseName() {
      return releaseName;
   }
}
