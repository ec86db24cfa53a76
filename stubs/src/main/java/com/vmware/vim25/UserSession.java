// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class UserSession {
   private final String key;
   private final XMLGregorianCalendar lastActiveTime;

   public UserSession(String key, XMLGregorianCalendar lastActiveTime) {
      this.key = key;
      this.lastActiveTime = lastActiveTime;
   }

   public String getKey() {
      return key;
   }

   public XMLGregorianCalendar getLastActiveTime() {
      return lastActiveTime;
   }
}
