// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

import java.util.Objects;

public class ManagedObjectReference {
   private String type;
   private String value;

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof ManagedObjectReference && Objects.equals(type, ((ManagedObjectReference) o).type)
            && Objects.equals(value, ((ManagedObjectReference) o).value);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value);
   }

   @Override
   public String toString() {
      return type + ":" + value;
   }
}
