// Stand-in of the virtualization manager's web service types: not the real product.
// Each port talks to the in-memory service (InMemoryVimService) registered for its endpoint address.
package com.vmware.vim25;

public class VimService {

   public VimPortType getVimPort() {
      return new InMemoryVimPort();
   }
}
