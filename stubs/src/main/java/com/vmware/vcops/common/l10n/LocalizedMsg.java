// Stand-in of the host's localized message: not the real product; it carries its text unchanged.
package com.vmware.vcops.common.l10n;

public class LocalizedMsg {

   private final String text;

   public LocalizedMsg(String text) {
      this.text = text;
   }

   public static LocalizedMsg _tr(String text) {
      return new LocalizedMsg(text);
   }

   @Override
   public String toString() {
      return text;
   }
}
