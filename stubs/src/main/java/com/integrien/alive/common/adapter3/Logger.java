// Stand-in of the host's adapter logger: not the real product; prints to the console.
// Debug and trace lines print only when the system property adapter.debug is "true".
package com.integrien.alive.common.adapter3;

public class Logger {

   private final String name;

   public Logger(String name) {
      this.name = name;
   }

   public boolean isDebugEnabled() {
      return Boolean.getBoolean("adapter.debug");
   }

   public void trace(Object message) {
      if (isDebugEnabled()) {
         print("TRACE", message, null);
      }
   }

   public void debug(Object message) {
      debug(message, null);
   }

   public void debug(Object message, Throwable t) {
      if (isDebugEnabled()) {
         print("DEBUG", message, t);
      }
   }

   public void info(Object message) {
      print("INFO", message, null);
   }

   public void warn(Object message) {
      print("WARN", message, null);
   }

   public void error(Object message) {
      print("ERROR", message, null);
   }

   public void error(Object message, Throwable t) {
      print("ERROR", message, t);
   }

   private void print(String level, Object message, Throwable t) {
      System.out.println(level + " [" + name + "] " + message);
      if (t != null) {
         t.printStackTrace(System.out);
      }
   }
}
