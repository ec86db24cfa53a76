// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.stat;

public class StatContent {

   private String statKey;
   private long[] timestamps;
   private double[] data;

   public String getStatKey() {
      return statKey;
   }

   public void setStatKey(String statKey) {
      this.statKey = statKey;
   }

   public long[] getTimestamps() {
      return timestamps;
   }

   public void setTimestamps(long[] timestamps) {
      this.timestamps = timestamps;
   }

   public double[] getData() {
      return data;
   }

   public void setData(double[] data) {
      this.data = data;
   }
}
