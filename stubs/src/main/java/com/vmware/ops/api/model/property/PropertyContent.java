// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.property;

/** A property's samples: the strings in values, and in data the ones that are numbers. */
public class PropertyContent {

   private final String statKey;
   private final long[] timestamps;
   private final String[] values;
   private final double[] data;

   public PropertyContent(String statKey, long[] timestamps, String[] values, double[] data) {
      this.statKey = statKey;
      this.timestamps = timestamps;
      this.values = values;
      this.data = data;
   }

   /**
    * Only data has a getter here; the real class also answers the key, timestamps and values.
    */
   public double[] getData() {
      return data;
   }
}
