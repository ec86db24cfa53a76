// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

public class RuntimeFaultFaultMsg extends Exception {

   public RuntimeFaultFaultMsg(String message) {
      super(message);
   }
}
