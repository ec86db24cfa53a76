// Stand-in of the host's adapter configuration: not the real product.
package com.integrien.alive.common.adapter3.config;

/** What the host hands an adapter: its adapter kind, its instance resource and its API account. */
public class AdapterConfig {

   private final String adapterKind;
   private final int adapterId;
   private ResourceConfig adapterInstResource;
   private AdapterCredentialConfig adapterCredentials;

   public AdapterConfig(String adapterKind, int adapterId) {
      this.adapterKind = adapterKind;
      this.adapterId = adapterId;
   }

   public String getAdapterKind() {
      return adapterKind;
   }

   public ResourceConfig getAdapterInstResource() {
      return adapterInstResource;
   }

   public void setAdapterInstResource(ResourceConfig adapterInstResource) {
      this.adapterInstResource = adapterInstResource;
   }

   public AdapterCredentialConfig getAdapterCredentials() {
      return adapterCredentials;
   }

   public void setAdapterCredentials(AdapterCredentialConfig adapterCredentials) {
      this.adapterCredentials = adapterCredentials;
   }
}
