// Stand-in of the host's credential of a resource: not the real product.
package com.integrien.alive.common.adapter3.config;

import java.util.ArrayList;
import java.util.List;

public class CredentialConfig {

   private String credentialKey;
   private final List<CredentialFieldConfig> credentialFields = new ArrayList<>();

   public String getCredentialKey() {
      return credentialKey;
   }

   public void setCredentialKey(String credentialKey) {
      this.credentialKey = credentialKey;
   }

   public void addCredentialField(CredentialFieldConfig field) {
      credentialFields.add(field);
   }

   public List<CredentialFieldConfig> getCredentialFields() {
      return credentialFields;
   }

   /** The value of the field with this key, or null when there is none. */
   public String getCredentialFieldValue(String key) {
      for (CredentialFieldConfig field : credentialFields) {
         if (field.getKey().equals(key)) {
            return field.getValue();
         }
      }
      return null;
   }
}
