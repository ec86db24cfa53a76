// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class TraversalSpec extends SelectionSpec {
   private String type;
   private String path;
   private Boolean skip;
   private final List<SelectionSpec> selectSet = new ArrayList<>();

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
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
