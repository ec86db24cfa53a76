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

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public int getLength() {
      return length;
   }

   public void setLength(int length) {
      this.length = length;
   }

   public boolean isRequired() {
      return required;
   }

   public void setRequired(boolean required) {
      this.required = required;
   }

   public int getNameKey() {
      return nameKey;
   }

   public void setNameKey(int nameKey) {
      this.nameKey = nameKey;
   }

   public int getDisplayOrder() {
      return displayOrder;
   }

   public void setDisplayOrder(int displayOrder) {
      this.displayOrder = displayOrder;
   }

   /** 1 identifying, 2 informational (CommonConstants.IdentifierType). */
   public int getIdentType() {
      return identType;
   }

   public void setIdentType(int identType) {
      this.identType = identType;
   }
}
