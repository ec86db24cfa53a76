// Stand-in of the host's adapter credential (the account an adapter instance uses on the host's
// API): not the real product.
package com.integrien.alive.common.adapter3.config;

public class AdapterCredentialConfig {

   private final String userName;
   private final String password;

   public AdapterCredentialConfig(String userName, String password) {
      this.userName = userName;
      this.password = password;
   }

   public String getUserName() {
      return userName;
   }

   public String getPassword() {
      return password;
   }
}
