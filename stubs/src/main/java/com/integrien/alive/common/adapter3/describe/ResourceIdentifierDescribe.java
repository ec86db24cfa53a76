// Stand-in of the host's describe of a resource identifier: not the real product.
package com.integrien.alive.common.adapter3.describe;

public class ResourceIdentifierDescribe {

   private String key;
   private String type;
   private int length;
   private boolean required;
   private int nameKey;
   private int displayOrder;
   private int identType;

   public void setKey(String key) {
      this.key = key;
   }

   public void setType(String type) {
      this.type = type;
   }

   public void setLength(int length) {
      this.length = length;
   }

   public void setRequired(boolean required) {
      this.required = required;
   }

   public void setNameKey(int nameKey) {
      this.nameKey = nameKey;
   }

   public void setDisplayOrder(int displayOrder) {
      this.displayOrder = displayOrder;
   }

   public void setIdentType(int identType) {
      this.identType = identType;
   }
}
