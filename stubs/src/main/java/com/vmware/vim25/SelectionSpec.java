// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

public class SelectionSpec {
   private String name;

   public void setName(String name) {
      this.name = name;
   }
}
