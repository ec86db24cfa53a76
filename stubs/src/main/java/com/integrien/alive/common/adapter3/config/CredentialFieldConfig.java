// Stand-in of the host's credential field: not the real product.
package com.integrien.alive.common.adapter3.config;

public class CredentialFieldConfig {

   private final String key;
   private final String value;
   private final boolean password;

   public CredentialFieldConfig(String key, String value, boolean password) {
      this.key = key;
      this.value = value;
      this.password = password;
   }
}
