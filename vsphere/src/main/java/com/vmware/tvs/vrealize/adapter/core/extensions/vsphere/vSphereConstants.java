/*
 * Holds the string names that vSphereClient passes to the vSphere API: managed-object types, and
 * the property paths to read from them.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.vsphere;

public class vSphereConstants {
   public static final String VSPHERE_USERNAME = "vsphere_username";
   public static final String VSPHERE_PASSWORD = "vsphere_password";
   public static final String VSPHERE_HOSTNAME = "vsphere_hostname";
   /**
    * Type names passed to the container view and property spec; they must match the API's type
    * names exactly.
    */
   public static final String HOST_TYPE = "HostSystem";
   public static final String VM_TYPE = "VirtualMachine";
   public static final String FOLDER_TYPE = "Folder";
   public static final String NETWORK_TYPE = "Network";
   public static final String DATASTORE_TYPE = "Datastore";
   public static final String CLUSTER_TYPE = "ClusterComputeResource";
   public static final String DATACENTER_TYPE = "Datacenter";
   /**
    * Property names are also compared with DynamicProperty names in results, so each must be
    * spelled the same as in the request.
    */
   public static final String NAME_PROPERTY = "name";
   public static final String DATASTORE_FOLDER_PROPERTY = "datastoreFolder";
   public static final String HOST_FOLDER_PROPERTY = "hostFolder";
   public static final String NETWORK_FOLDER_PROPERTY = "networkFolder";
   public static final String VM_FOLDER_PROPERTY = "vmFolder";
   /**
    * Dotted paths reach a nested property, such as the network part of a host's config.
    */
   public static final String HOST_NETWORK_CONFIG_PROPERTY = "config.network";
   public static final String VM_GUEST_PROPERTY = "guest";
   public static final String VM_ENTITY_REFERENCE_PROPERTY = "summary.vm";
}
