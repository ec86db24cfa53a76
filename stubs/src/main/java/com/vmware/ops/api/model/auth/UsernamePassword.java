// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.auth;

public class UsernamePassword {

   private String username;
   private String password;

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }
}
