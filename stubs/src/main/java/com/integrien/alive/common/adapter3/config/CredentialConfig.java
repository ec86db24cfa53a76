// Stand-in of the host's credential of a resource: not the real product.
package com.integrien.alive.common.adapter3.config;

import java.util.ArrayList;
import java.util.List;

public class CredentialConfig {

   private String credentialKey;
   private final List<CredentialFieldConfig> credentialFields = new ArrayList<>();

   public void setCredentialKey(String credentialKey) {
      this.credentialKey = credentialKey;
   }

   public void addCredentialField(CredentialFieldConfig field) {
      credentialFields.add(field);
   }
}
