/*
 * Shared RelationshipInfo instances for common VMWARE and EP Ops resource kinds, each naming an
 * adapter kind, one or more resource kinds, a key and its key type. Because each is a single
 * shared instance, several definitions that use the same constant collapse to one entry in
 * RelationshipCoalescer's flat external info set.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.relationships;

import java.util.Arrays;

public class RelationshipConstants {

    /**
     * General VMWARE bindings for VirtualMachines
     */
    public static final RelationshipInfo VMWARE_VM_BY_MAC_ADDRESS = new RelationshipInfo("VMWARE", "VirtualMachine", "net:4000|mac_address", RelationshipInfo.KEY_TYPE.PROPERTY);
    public static final RelationshipInfo VMWARE_VM_BY_IP = new RelationshipInfo("VMWARE", "VirtualMachine", "summary|guest|ipAddress", RelationshipInfo.KEY_TYPE.PROPERTY);
    /**
     * Unlike the two PROPERTY keys above, this is an IDENTIFIER key, so on a local Resource
     * getRawValue reads it from the resource identifiers, matched ignoring case, rather than from
     * metric data.
     */
    public static final RelationshipInfo VMWARE_VM_BY_NAME = new RelationshipInfo("VMWARE", "VirtualMachine", "VMEntityName", RelationshipInfo.KEY_TYPE.IDENTIFIER);

    /**
     * General VMWARE EP Ops Bindings
     */
    public static final RelationshipInfo VMWARE_EPOPS_BY_IP = new RelationshipInfo("EP Ops Adapter", Arrays.asList("AIX", "HPUX", "Linux", "Solaris", "Windows"), "ip", RelationshipInfo.KEY_TYPE.PROPERTY);

    /**
     * General VMWARE bindings for HostSystems
     */
    public static final RelationshipInfo VMWARE_HOSTSYSTEM_BY_UUID = new RelationshipInfo("VMWARE", "HostSystem", "summary|hostuuid", RelationshipInfo.KEY_TYPE.PROPERTY);
    public static final RelationshipInfo VMWARE_HOSTSYSTEM_BY_MANAGEMENT_IP = new RelationshipInfo("VMWARE", "HostSystem", "net|mgmt_address", RelationshipInfo.KEY_TYPE.PROPERTY);

    /**
     * General VMWARE bindings for Datastores
     */
    public static final RelationshipInfo VMWARE_DATASTORE_BY_NAME = new RelationshipInfo("VMWARE", "Datastore", "VMEntityName", RelationshipInfo.KEY_TYPE.IDENTIFIER);
    public static final RelationshipInfo VMWARE_DATASTORE_BY_PATH = new RelationshipInfo("VMWARE", "Datastore", "DataStrorePath", RelationshipInfo.KEY_TYPE.IDENTIFIER);

}
