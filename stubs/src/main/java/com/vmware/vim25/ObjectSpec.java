// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectSpec {
   private ManagedObjectReference obj;
   private Boolean skip;
   private final List<SelectionSpec> selectSet = new ArrayList<>();

   public ManagedObjectReference getObj() {
      return obj;
   }

   public void setObj(ManagedObjectReference obj) {
      this.obj = obj;
   }

   public Boolean isSkip() {
      return skip;
   }

   public void setSkip(Boolean skip) {
      this.skip = skip;
   }

   public List<SelectionSpec> getSelectSet() {
      return selectSet;
   }
}
