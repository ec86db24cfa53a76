// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.common;

/** The name is answered both as the key and as the name. */
public class NameValuePair {

   private final String name;
   private final String value;

   public NameValuePair(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public String getKey() {
      return name;
   }

   public String getName() {
      return name;
   }

   public String getValue() {
      return value;
   }
}
