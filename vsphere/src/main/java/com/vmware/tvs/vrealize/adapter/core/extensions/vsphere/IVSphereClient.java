/*
 * Defines the contract for a vSphere client: checking the session, matching MAC addresses to host
 * names or VM ids, and reading chosen properties of hosts, VMs, datacenters or any type under a
 * folder. It extends AutoCloseable, so it can be opened in a try-with-resources block whose exit
 * ends the session.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.vsphere;

import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.util.List;
import java.util.Map;

public interface IVSphereClient extends AutoCloseable {
   boolean isConnected();

   Map<String, String> getHostNamesThatMatchMacAddress(String... macAddress);

   Map<String, String> getVMObjectIDThatMatchMacAddress(String... macAddress);

   List<ObjectContent> getHostsWithProperties(RetrieveOptions retrieveOptions, String... properties) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg;

   List<ObjectContent> getVMsWithProperties(RetrieveOptions retrieveOptions, String... properties) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg;

   List<ObjectContent> getDatacentersWithProperties(RetrieveOptions retrieveOptions, String... properties) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg;

   /**
    * Searches everything of the given type under the folder, not only its direct children, and
    * returns only the named properties of each object found.
    */
   List<ObjectContent> getObjectsInFolderByType(ManagedObjectReference folder, String type, RetrieveOptions retrieveOptions, String... properties) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg;

   ManagedObjectReference getRootObject();
}
