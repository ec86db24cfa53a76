// Stand-in of the virtualization manager's web service types: not the real product.
package com.vmware.vim25;

public class ServiceContent {
   private final ManagedObjectReference rootFolder;
   private final ManagedObjectReference propertyCollector;
   private final ManagedObjectReference viewManager;
   private final ManagedObjectReference sessionManager;

   public ServiceContent(ManagedObjectReference rootFolder, ManagedObjectReference propertyCollector,
         ManagedObjectReference viewManager, ManagedObjectReference sessionManager) {
      this.rootFolder = rootFolder;
      this.propertyCollector = propertyCollector;
      this.viewManager = viewManager;
      this.sessionManager = sessionManager;
   }

   public ManagedObjectReference getRootFolder() {
      return rootFolder;
   }

   public ManagedObjectReference getPropertyCollector() {
      return propertyCollector;
   }

   public ManagedObjectReference getViewManager() {
      return viewManager;
   }

   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }
}
