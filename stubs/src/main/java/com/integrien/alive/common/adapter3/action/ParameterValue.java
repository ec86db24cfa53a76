// Stand-in of the host's action parameter value: not the real product.
package com.integrien.alive.common.adapter3.action;

public class ParameterValue {

   private final String key;
   private final Object value;

   public ParameterValue(String key, Object value) {
      this.key = key;
      this.value = value;
   }

   public Object getValue() {
      return value;
   }
}
