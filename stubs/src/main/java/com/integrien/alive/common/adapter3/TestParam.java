// Stand-in of the host's test-connection request: not the real product.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.AdapterConfig;

public class TestParam {

   private final AdapterConfig adapterConfig;
   private String errorMsg;

   public TestParam(AdapterConfig adapterConfig) {
      this.adapterConfig = adapterConfig;
   }

   public AdapterConfig getAdapterConfig() {
      return adapterConfig;
   }

   public String getErrorMsg() {
      return errorMsg;
   }

   public void setErrorMsg(String errorMsg) {
      this.errorMsg = errorMsg;
   }
}
