// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

public class DynamicProperty {
   private final String name;
   private final Object val;

   public DynamicProperty(String name, Object val) {
      this.name = name;
      this.val = val;
   }

   public String getName() {
      return name;
   }

   public Object getVal() {
      return val;
   }
}
