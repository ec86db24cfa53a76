// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

import java.util.List;

public interface VimPortType {

   ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

   UserSession login(ManagedObjectReference _this, String userName, String password, String locale)
         throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg;

   void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

   ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container,
         List<String> type, boolean recursive) throws RuntimeFaultFaultMsg;

   RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet,
         RetrieveOptions options) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

   RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token)
         throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

   void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
}
