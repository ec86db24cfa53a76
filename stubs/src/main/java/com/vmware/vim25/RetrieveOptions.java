// Stand-in of the virtualization manager's web service types: not the real product.
// The code passes a fresh one (every object in one result) or one with maxObjects (a page of at most that many
// objects per result, the rest fetched with the result's token).
package com.vmware.vim25;

public class RetrieveOptions {
   private Integer maxObjects;

   public Integer getMaxObjects() {
      return maxObjects;
   }

   public void setMaxObjects(Integer maxObjects) {
      this.maxObjects = maxObjects;
   }
}
