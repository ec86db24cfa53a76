// Stand-in of the host's open data importer factory: not the real product; it answers from the in-memory host.
package com.integrien.alive.common.adapter3.openapi;

import com.vmware.ops.api.client.InMemoryHost;

import java.rmi.RemoteException;

public class OpenDataImporterFactory {

   /** The importer of the server with this host name (the port is the remote-call port). */
   public static OpenDataImporter3 getOpenDataImporter3(String hostname, int port) throws RemoteException {
      InMemoryHost host = InMemoryHost.running("https://" + hostname + "/suite-api/");
      if (host == null) {
         throw new RemoteException("Connection refused to host: " + hostname + "; port: " + port);
      }
      return new OpenDataImporter3(host);
   }
}
