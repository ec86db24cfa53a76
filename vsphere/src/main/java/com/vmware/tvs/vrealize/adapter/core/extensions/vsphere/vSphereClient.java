/*
 * Logs in to a vSphere SDK endpoint when constructed, then answers lookups through the property
 * collector. A MAC lookup asks for all hosts or VMs, and each of those asks for every datacenter
 * under the root folder. It then opens a container view on each datacenter's host or VM folder,
 * reads the named properties page by page, and destroys the view. connect() fills vimPort,
 * serviceContent, userSession and rootObject, which every query uses. close() clears them, and the
 * only connect() call is in the constructor, so a closed instance cannot query again.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.vsphere;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.tvs.vrealize.adapter.core.extensions.vsphere.builders.vSphereObjectSpecBuilder;
import com.vmware.tvs.vrealize.adapter.core.extensions.vsphere.builders.vSpherePropertyFilterSpecBuilder;
import com.vmware.tvs.vrealize.adapter.core.extensions.vsphere.builders.vSpherePropertySpecBuilder;
import com.vmware.tvs.vrealize.adapter.core.extensions.vsphere.builders.vSphereTraversalSpecBuilder;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.xml.ws.BindingProvider;

public class vSphereClient implements IVSphereClient {
   private final Logger logger;
   private VimService vimService;
   private VimPortType vimPort;
   private ServiceContent serviceContent;
   private UserSession userSession;
   private ManagedObjectReference svcInstRef;
   private ManagedObjectReference rootObject;
   private URL url;
   private String username;
   private String password = "";
   /**
    * The JVM's SSL context and hostname verifier as they were at construction, put back as the JVM
    * defaults on disconnect.
    */
   private SSLContext defaultContext;
   private HostnameVerifier defaultVerifier;
   private Map headers;
   /**
    * Used as both the type and the value of the reference from which the service content is
    * fetched.
    */
   public static final String SERVICE_INSTANCE = "ServiceInstance";

   /**
    * Throws if the URL is malformed or the login is refused, so a constructed instance always
    * holds a logged-in session.
    */
   public vSphereClient(AdapterLoggerFactory loggerFactory, String urlString, String username, String password) throws MalformedURLException, RuntimeFaultFaultMsg, InvalidLocaleFaultMsg, InvalidLoginFaultMsg, SSLException {
      this.logger = loggerFactory.getLogger(this.getClass());
      if (!urlString.contains("https://")) {
         urlString = "https://" + urlString;
      }

      // "/sdk" is appended in every case, so the caller passes the server address without this
      // path.
      urlString = urlString + "/sdk";
      this.url = new URL(urlString);
      this.username = username;
      this.password = password;
      // The JVM defaults are saved before connecting, so disconnect() has them to restore.
      this.setSSLContext();
      this.connect();
   }

   /**
    * Each call with a session makes a round trip to the server and replaces the cached session
    * with the one returned.
    */
   public boolean isConnected() {
      if (this.userSession == null) {
         return false;
      } else {
         // The session is read anew from the service; none there, or a failed call, is not connected.
         try {
            // Asks the property collector for the currentSession property of the SessionManager
            // object only.
            RetrieveResult result = this.vimPort.retrievePropertiesEx(this.serviceContent.getPropertyCollector(), Arrays.asList((new vSpherePropertyFilterSpecBuilder()).propSet((new vSpherePropertySpecBuilder()).type("SessionManager").pathSet("currentSession")).objectSet((new vSphereObjectSpecBuilder()).obj(this.serviceContent.getSessionManager()))), new RetrieveOptions());
            this.userSession = (UserSession)result.getObjects().get(0).getPropSet().get(0).getVal();
         } catch (Exception e) {
            return false;
         }

         // The session counts as alive for 30 minutes after its last activity.
         long expiryTime = this.userSession.getLastActiveTime().toGregorianCalendar().getTime().getTime() + 1800000L;
         long now = (new Date()).getTime();
         // For example, with a last activity at 10:00, the expiry is 10:30, so a call at 10:29
         // returns true and one at 10:31 returns false.
         return now < expiryTime;
      }
   }

   /**
    * Maps each given MAC that appears on a host's physical NIC to that host's name; MACs found
    * nowhere are absent from the map.
    */
   public Map<String, String> getHostNamesThatMatchMacAddress(String... macAddress) {
      // Matching is exact string equality, and repeated input MACs collapse to one entry.
      Set<String> macLookup = new HashSet<>(Arrays.asList(macAddress));
      Map<String, String> macToHostMap = new HashMap<>();

      try {
         // Reads only the name and network config of each host, which is all this matching needs.
         List<ObjectContent> hosts = this.getHostsWithProperties(new RetrieveOptions(), vSphereConstants.NAME_PROPERTY, vSphereConstants.HOST_NETWORK_CONFIG_PROPERTY);
         Iterator<ObjectContent> hostIterator = hosts.iterator();

         while(hostIterator.hasNext()) {
            ObjectContent host = hostIterator.next();
            String hostName = "";
            List<String> macAddrs = new ArrayList<>();
            Iterator<DynamicProperty> propertyIterator = host.getPropSet().iterator();

            while(propertyIterator.hasNext()) {
               DynamicProperty property = propertyIterator.next();
               if (property.getName().equals(vSphereConstants.HOST_NETWORK_CONFIG_PROPERTY)) {
                  HostNetworkInfo networkInfo = (HostNetworkInfo)property.getVal();
                  Iterator<PhysicalNic> nicIterator = networkInfo.getPnic().iterator();

                  while(nicIterator.hasNext()) {
                     PhysicalNic pNic = nicIterator.next();
                     if (macLookup.contains(pNic.getMac())) {
                        this.logger.debug("Found match for mac address [" + pNic.getMac() + "]");
                        // Every matching NIC of the host is recorded.
                        macAddrs.add(pNic.getMac());
                     }
                  }
               } else if (property.getName().equals(vSphereConstants.NAME_PROPERTY)) {
                  hostName = (String)property.getVal();
               }

               // Checked after each property, so the host is recorded only once both its name and
               // at least one matching NIC have been seen; the rest of its properties are then
               // skipped.
               if (!macAddrs.isEmpty() && !hostName.isEmpty()) {
                  this.logger.debug("Matched mac address for host [" + hostName + "]");
                  for (String macAddr : macAddrs) {
                     // If two hosts report the same MAC, the host read later overwrites the
                     // earlier entry.
                     macToHostMap.put(macAddr, hostName);
                  }
                  break;
               }
            }
         }

         return macToHostMap;
      } catch (Exception e) {
         this.logger.error("Error occurred while trying to find hosts: " + e.getMessage(), e);
         return macToHostMap;
      }
   }

   /**
    * Same matching as the host lookup, but over guest NICs, and the value is the id from the VM's
    * own reference in its summary rather than a name.
    */
   public Map<String, String> getVMObjectIDThatMatchMacAddress(String... macAddress) {
      Set<String> macLookup = new HashSet<>(Arrays.asList(macAddress));
      Map<String, String> macToVMMap = new HashMap<>();

      try {
         List<ObjectContent> vms = this.getVMsWithProperties(new RetrieveOptions(), vSphereConstants.VM_GUEST_PROPERTY, vSphereConstants.VM_ENTITY_REFERENCE_PROPERTY);
         Iterator<ObjectContent> vmIterator = vms.iterator();

         while(vmIterator.hasNext()) {
            ObjectContent vm = vmIterator.next();
            String vmEntityID = "";
            List<String> macAddrs = new ArrayList<>();
            Iterator<DynamicProperty> propertyIterator = vm.getPropSet().iterator();

            while(propertyIterator.hasNext()) {
               DynamicProperty property = propertyIterator.next();
               if (property.getName().equals(vSphereConstants.VM_GUEST_PROPERTY)) {
                  GuestInfo guestInfo = (GuestInfo)property.getVal();
                  Iterator<GuestNicInfo> nicIterator = guestInfo.getNet().iterator();

                  while(nicIterator.hasNext()) {
                     GuestNicInfo guestNic = nicIterator.next();
                     if (macLookup.contains(guestNic.getMacAddress())) {
                        this.logger.debug("Found match for mac address [" + guestNic.getMacAddress() + "]");
                        macAddrs.add(guestNic.getMacAddress());
                     }
                  }
               } else if (property.getName().equals(vSphereConstants.VM_ENTITY_REFERENCE_PROPERTY)) {
                  // The reference's value string is stored, not the reference object.
                  vmEntityID = ((ManagedObjectReference)property.getVal()).getValue();
               }

               if (!macAddrs.isEmpty() && !vmEntityID.isEmpty()) {
                  this.logger.debug("Matched mac address for vm [" + vmEntityID + "]");
                  for (String macAddr : macAddrs) {
                     macToVMMap.put(macAddr, vmEntityID);
                  }
                  break;
               }
            }
         }

         return macToVMMap;
      } catch (Exception e) {
         this.logger.error("Error occurred while trying to find vms: " + e.getMessage(), e);
         return macToVMMap;
      }
   }

   /**
    * Works in two steps: it reads each datacenter's hostFolder, then searches that folder for
    * HostSystem objects with the requested properties. The same retrieveOptions apply to both
    * steps, and with no datacenters the list is empty.
    */
   public List<ObjectContent> getHostsWithProperties(RetrieveOptions retrieveOptions, String... properties) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
      List<ObjectContent> hosts = new ArrayList<>();
      List<ObjectContent> datacenters = this.getDatacentersWithProperties(retrieveOptions, vSphereConstants.NAME_PROPERTY, vSphereConstants.HOST_FOLDER_PROPERTY);
      Iterator<ObjectContent> datacenterIterator = datacenters.iterator();

      while(datacenterIterator.hasNext()) {
         ObjectContent datacenter = datacenterIterator.next();
         Iterator<DynamicProperty> propertyIterator = datacenter.getPropSet().iterator();

         while(propertyIterator.hasNext()) {
            DynamicProperty property = propertyIterator.next();
            // Only the hostFolder property matters here; once it is found the loop breaks, so the
            // datacenter's name is not used.
            if (property.getName().equals(vSphereConstants.HOST_FOLDER_PROPERTY)) {
               this.logger.debug("Collecting Host Systems from Datacenter");
               List<ObjectContent> results = this.getObjectsInFolderByType((ManagedObjectReference)property.getVal(), vSphereConstants.HOST_TYPE, retrieveOptions, properties);
               // A null result means no hosts in that datacenter and adds nothing.
               if (results != null) {
                  hosts.addAll(results);
               }

               this.logger.debug("Finished collecting Host Systems from Datacenter");
               break;
            }
         }
      }

      return hosts;
   }

   /**
    * Works the same way as getHostsWithProperties, but over each datacenter's vmFolder and
    * VirtualMachine objects.
    */
   public List<ObjectContent> getVMsWithProperties(RetrieveOptions retrieveOptions, String... properties) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
      List<ObjectContent> vms = new ArrayList<>();
      List<ObjectContent> datacenters = this.getDatacentersWithProperties(retrieveOptions, vSphereConstants.NAME_PROPERTY, vSphereConstants.VM_FOLDER_PROPERTY);
      Iterator<ObjectContent> datacenterIterator = datacenters.iterator();

      while(datacenterIterator.hasNext()) {
         ObjectContent datacenter = datacenterIterator.next();
         Iterator<DynamicProperty> propertyIterator = datacenter.getPropSet().iterator();

         while(propertyIterator.hasNext()) {
            DynamicProperty property = propertyIterator.next();
            if (property.getName().equals(vSphereConstants.VM_FOLDER_PROPERTY)) {
               this.logger.debug("Collecting VMs from Datacenter");
               List<ObjectContent> results = this.getObjectsInFolderByType((ManagedObjectReference)property.getVal(), vSphereConstants.VM_TYPE, retrieveOptions, properties);
               if (results != null) {
                  vms.addAll(results);
               }

               this.logger.debug("Successfully collected VMs from Datacenter");
               break;
            }
         }
      }

      return vms;
   }

   public List<ObjectContent> getDatacentersWithProperties(RetrieveOptions retrieveOptions, String... properties) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
      this.logger.debug("Collecting Datacenter objects from vSphere");
      // Starts at the root folder, so datacenters nested in subfolders are found as well.
      return this.getObjectsInFolderByType(this.rootObject, vSphereConstants.DATACENTER_TYPE, retrieveOptions, properties);
   }

   /**
    * Returns null, not an empty list, when the collector returns no result; every page of results is
    * returned, so a page limit set in retrieveOptions only sets how many objects each call fetches.
    */
   public List<ObjectContent> getObjectsInFolderByType(ManagedObjectReference folder, String type, RetrieveOptions retrieveOptions, String... properties) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
      // The container view is created here, before the try, so if creating it fails there is no
      // view for the finally block to destroy.
      PropertyFilterSpec[] propertyFilterSpecs = this.propertyFilterSpecs(folder, type, properties);
      ManagedObjectReference propertyCollector = this.serviceContent.getPropertyCollector();
      try {
         RetrieveResult results = this.vimPort.retrievePropertiesEx(propertyCollector, Arrays.asList(propertyFilterSpecs), retrieveOptions);
         if (results != null) {
            List<ObjectContent> objects = results.getObjects();
            // A result carrying a token has more pages, fetched until one comes without.
            while (results.getToken() != null) {
               results = this.vimPort.continueRetrievePropertiesEx(propertyCollector, results.getToken());
               // Each page is appended to the list from the first page.
               objects.addAll(results.getObjects());
            }

            return objects;
         } else {
            this.logger.error("No objects found of type [" + type + "] in folder [" + folder + "]");
            return null;
         }
      } finally {
         // The container view is destroyed once its objects are read, also when reading fails.
         this.vimPort.destroyView(propertyFilterSpecs[0].getObjectSet().get(0).getObj());
      }
   }

   public ManagedObjectReference getRootObject() {
      return this.rootObject;
   }

   /**
    * Ends the session through disconnect(); after this the instance holds no service objects.
    */
   public void close() throws Exception {
      this.disconnect();
   }

   /**
    * Builds the reference once and reuses it on later calls.
    */
   private ManagedObjectReference getServiceInstanceReference() {
      if (this.svcInstRef == null) {
         ManagedObjectReference svcInstRef = new ManagedObjectReference();
         svcInstRef.setType(SERVICE_INSTANCE);
         svcInstRef.setValue(SERVICE_INSTANCE);
         this.svcInstRef = svcInstRef;
      }

      return this.svcInstRef;
   }

   /**
    * Must run before any query, since it sets every field the queries read.
    */
   private void connect() throws RuntimeFaultFaultMsg, InvalidLocaleFaultMsg, InvalidLoginFaultMsg {
      this.logger.debug("Creating connection to vSphere " + this.url.toString() + " with user " + this.username);
      this.vimService = new VimService();
      this.vimPort = this.vimService.getVimPort();
      Map<String, Object> ctx = ((BindingProvider)this.vimPort).getRequestContext();
      ctx.put("javax.xml.ws.service.endpoint.address", this.url.toString());
      // Keeps the session cookie from login on the port, so later calls run in the same logged-in
      // session.
      ctx.put("javax.xml.ws.session.maintain", true);
      // The service content comes first, since it supplies the session manager, property
      // collector, view manager and root folder.
      this.serviceContent = this.vimPort.retrieveServiceContent(this.getServiceInstanceReference());
      // Logs in with no locale, and the returned session is what isConnected() later refreshes.
      this.userSession = this.vimPort.login(this.serviceContent.getSessionManager(), this.username, this.password, null);
      this.rootObject = this.serviceContent.getRootFolder();
      this.logger.debug("Successfully connected to vSphere " + this.url.toString());
   }

   /**
    * Does nothing when isConnected() is false, including when the server call in it fails, so the
    * fields are then left as they are.
    */
   private void disconnect() {
      if (this.isConnected()) {
         this.logger.debug("Disconnecting from vSphere " + this.url.toString());

         try {
            // The saved JVM defaults are put back before logging out.
            SSLContext.setDefault(this.defaultContext);
            HttpsURLConnection.setDefaultHostnameVerifier(this.defaultVerifier);
            this.vimPort.logout(this.serviceContent.getSessionManager());
         } catch (Exception e) {
            this.logger.error("Unable to disconnect from vSphere " + this.url.toString() + " due to " + e.getMessage(), e);
         } finally {
            // The fields are cleared even if logout fails, so no later call reuses a half-closed
            // session.
            this.userSession = null;
            this.serviceContent = null;
            this.vimPort = null;
            this.vimService = null;
            this.rootObject = null;
         }
      }

   }

   /**
    * Builds a single filter spec that fetches only the named properties, never all of them, for
    * each object of the type inside a new container view.
    */
   private PropertyFilterSpec[] propertyFilterSpecs(ManagedObjectReference folder, String type, String... properties) throws RuntimeFaultFaultMsg {
      ManagedObjectReference viewManager = this.serviceContent.getViewManager();
      // A recursive container view of the given type under the folder; getObjectsInFolderByType
      // destroys it once its objects are read.
      ManagedObjectReference containerView = this.vimPort.createContainerView(viewManager, folder, Arrays.asList(type), true);
      // The view itself is skipped and only the objects reached through its "view" property are
      // reported. The caller destroys the view, which reads the view from the first object spec of
      // the first filter spec.
      return new PropertyFilterSpec[]{(new vSpherePropertyFilterSpecBuilder()).propSet((new vSpherePropertySpecBuilder()).all(false).type(type).pathSet(properties)).objectSet((new vSphereObjectSpecBuilder()).obj(containerView).skip(true).selectSet((new vSphereTraversalSpecBuilder()).name("view").path("view").skip(false).type("ContainerView")))};
   }

   /**
    * Despite its name, this method changes nothing: it only records the current JVM SSL defaults.
    */
   private void setSSLContext() {
      try {
         // Keep the JVM defaults so disconnect() can restore them.
         this.defaultContext = SSLContext.getDefault();
         this.defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
      } catch (NoSuchAlgorithmException e) {
         // Without a default context, disconnect() later sets a null context.
         this.defaultContext = null;
         this.logger.error("Exception while setting ssl context for vsphere client " + e.getMessage(), e);
      }

   }
}
