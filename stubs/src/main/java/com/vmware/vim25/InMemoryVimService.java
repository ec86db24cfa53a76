// Stand-in of the virtualization manager's web service: not the real product. One in-memory service per
// endpoint URL (e.g. "https://vc.example/sdk") holding users, sessions and a small inventory of managed
// objects with their properties; tests and tries put the inventory in through the public add* members.
package com.vmware.vim25;

import java.time.Clock;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class InMemoryVimService {
   private static final Map<String, InMemoryVimService> SERVICES = new ConcurrentHashMap<>();
   // The property paths each managed object type has; asking for another one is an InvalidProperty fault.
   private static final Map<String, List<String>> PATHS = new HashMap<>();

   static {
      PATHS.put("Folder", Arrays.asList("name", "parent"));
      PATHS.put("Datacenter", Arrays.asList("name", "parent", "hostFolder", "vmFolder"));
      PATHS.put("HostSystem", Arrays.asList("name", "parent", "config.network"));
      PATHS.put("VirtualMachine", Arrays.asList("name", "parent", "guest", "summary.vm"));
      PATHS.put("ContainerView", Arrays.asList("container", "type", "recursive", "view"));
      PATHS.put("SessionManager", Arrays.asList("currentSession"));
   }

   private final Map<ManagedObjectReference, Map<String, Object>> objects = new LinkedHashMap<>();
   private final Map<String, String> passwords = new HashMap<>();
   private final Map<String, UserSession> sessions = new HashMap<>();
   // The pages still to be fetched, by the token of the result before them.
   private final Map<String, RetrieveResult> pages = new HashMap<>();
   private Clock clock = Clock.systemDefaultZone();
   private final ServiceContent serviceContent;
   private int nextId;

   private InMemoryVimService() {
      serviceContent = new ServiceContent(add("Folder", null, "Datacenters"), reference("PropertyCollector", "propertyCollector"),
            reference("ViewManager", "ViewManager"), reference("SessionManager", "SessionManager"));
   }

   /** The service at this endpoint URL, created empty on first use. */
   public static InMemoryVimService at(String url) {
      return SERVICES.computeIfAbsent(url, u -> new InMemoryVimService());
   }

   static InMemoryVimService find(String url) {
      return url == null ? null : SERVICES.get(url);
   }

   public synchronized void addUser(String userName, String password) {
      passwords.put(userName, password);
   }

   public ManagedObjectReference getRootFolder() {
      return serviceContent.getRootFolder();
   }

   /** A folder under a folder, or under a datacenter's VM folder. */
   public synchronized ManagedObjectReference addFolder(ManagedObjectReference parent, String name) {
      return add("Folder", folder(parent, "vmFolder"), name);
   }

   /** A datacenter under a folder, with its own host and VM folders. */
   public synchronized ManagedObjectReference addDatacenter(ManagedObjectReference folder, String name) {
      ManagedObjectReference datacenter = add("Datacenter", folder, name);
      objects.get(datacenter).put("hostFolder", add("Folder", datacenter, "host"));
      objects.get(datacenter).put("vmFolder", add("Folder", datacenter, "vm"));
      return datacenter;
   }

   /** A host in a folder, or in a datacenter's host folder, with physical NICs of these MAC addresses. */
   public synchronized ManagedObjectReference addHost(ManagedObjectReference parent, String name, String... nicMacs) {
      ManagedObjectReference host = add("HostSystem", folder(parent, "hostFolder"), name);
      HostNetworkInfo network = new HostNetworkInfo();
      for (String mac : nicMacs) {
         network.getPnic().add(new PhysicalNic(mac));
      }
      objects.get(host).put("config.network", network);
      return host;
   }

   /** A VM in a folder, or in a datacenter's VM folder, whose guest reports NICs of these MAC addresses. */
   public synchronized ManagedObjectReference addVm(ManagedObjectReference parent, String name, String... guestMacs) {
      ManagedObjectReference vm = add("VirtualMachine", folder(parent, "vmFolder"), name);
      GuestInfo guest = new GuestInfo();
      for (String mac : guestMacs) {
         guest.getNet().add(new GuestNicInfo(mac));
      }
      objects.get(vm).put("guest", guest);
      objects.get(vm).put("summary.vm", vm);
      return vm;
   }

   /** Sets a property of an object; a null value leaves the property unset. */
   public synchronized void setProperty(ManagedObjectReference obj, String path, Object value) {
      objects.get(obj).put(path, value);
   }

   /** The clock a session's last activity is read from; a test sets it to age a session. */
   public synchronized void setClock(Clock clock) {
      this.clock = clock;
   }

   /** The number of container views the service holds. */
   public synchronized long containerViews() {
      return objects.keySet().stream().filter(obj -> "ContainerView".equals(obj.getType())).count();
   }

   ServiceContent getServiceContent() {
      return serviceContent;
   }

   synchronized UserSession login(String userName, String password) throws InvalidLoginFaultMsg {
      if (password == null || !password.equals(passwords.get(userName))) {
         throw new InvalidLoginFaultMsg("Cannot complete login due to an incorrect user name or password.");
      }
      String key = UUID.randomUUID().toString();
      sessions.put(key, session(key));
      return sessions.get(key);
   }

   // An authenticated call of the session, which makes now its last activity.
   synchronized boolean hasSession(String key) {
      // Sessions never expire here, however old their last activity is. The real service drops
      // sessions that stay idle too long.
      return sessions.computeIfPresent(key, (k, session) -> session(k)) != null;
   }

   synchronized void logout(String key) {
      sessions.remove(key);
   }

   synchronized ManagedObjectReference createContainerView(ManagedObjectReference container, List<String> types, boolean recursive)
         throws RuntimeFaultFaultMsg {
      if (!objects.containsKey(container)) {
         throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: " + container);
      }
      ManagedObjectReference view = add("ContainerView", null, null);
      objects.get(view).put("container", container);
      objects.get(view).put("type", new ArrayList<>(types));
      objects.get(view).put("recursive", recursive);
      return view;
   }

   synchronized void destroyView(ManagedObjectReference view) {
      objects.remove(view);
   }

   /**
    * Reaches the objects of each object spec through its traversal specs and returns the properties asked for,
    * at most options' maxObjects of them per result; the SessionManager's currentSession is the calling session.
    */
   synchronized RetrieveResult retrieve(List<PropertyFilterSpec> specSet, RetrieveOptions options, String sessionKey)
         throws InvalidPropertyFaultMsg {
      List<ObjectContent> found = new ArrayList<>();
      for (PropertyFilterSpec spec : specSet) {
         for (ObjectSpec objectSpec : spec.getObjectSet()) {
            Set<ManagedObjectReference> reached = new LinkedHashSet<>();
            if (!Boolean.TRUE.equals(objectSpec.isSkip())) {
               reached.add(objectSpec.getObj());
            }
            follow(objectSpec.getObj(), objectSpec.getSelectSet(), reached);
            for (ManagedObjectReference obj : reached) {
               for (PropertySpec propertySpec : spec.getPropSet()) {
                  if (propertySpec.getType().equals(obj.getType())) {
                     found.add(content(obj, propertySpec, sessionKey));
                  }
               }
            }
         }
      }
      // As the service does, an empty result comes back as no result at all.
      return found.isEmpty() ? null : page(found, options.getMaxObjects());
   }

   synchronized RetrieveResult continueRetrieve(String token) {
      return pages.remove(token);
   }

   private RetrieveResult page(List<ObjectContent> objects, Integer maxObjects) {
      RetrieveResult result = new RetrieveResult();
      // The real service may put fewer objects than maxObjects in a page. This one fills every
      // page but the last.
      int size = maxObjects == null ? objects.size() : Math.min(maxObjects, objects.size());
      result.getObjects().addAll(objects.subList(0, size));
      if (size < objects.size()) {
         result.setToken(UUID.randomUUID().toString());
         pages.put(result.getToken(), page(objects.subList(size, objects.size()), maxObjects));
      }
      return result;
   }

   private void follow(ManagedObjectReference from, List<SelectionSpec> selectSet, Set<ManagedObjectReference> reached) {
      for (SelectionSpec selection : selectSet) {
         // Only TraversalSpecs are followed. A plain SelectionSpec that names a traversal is
         // skipped here, while the real property collector follows the traversal it names.
         if (selection instanceof TraversalSpec && ((TraversalSpec) selection).getType().equals(from.getType())) {
            TraversalSpec traversal = (TraversalSpec) selection;
            Object value = value(from, traversal.getPath());
            Collection<?> next = value instanceof Collection ? (Collection<?>) value
                  : value == null ? Collections.emptyList() : Collections.singletonList(value);
            for (Object obj : next) {
               if (!Boolean.TRUE.equals(traversal.isSkip())) {
                  reached.add((ManagedObjectReference) obj);
               }
               follow((ManagedObjectReference) obj, traversal.getSelectSet(), reached);
            }
         }
      }
   }

   private ObjectContent content(ManagedObjectReference obj, PropertySpec propertySpec, String sessionKey) throws InvalidPropertyFaultMsg {
      ObjectContent content = new ObjectContent();
      List<String> paths = Boolean.TRUE.equals(propertySpec.isAll()) ? PATHS.get(obj.getType()) : propertySpec.getPathSet();
      for (String path : paths) {
         if (!PATHS.get(obj.getType()).contains(path)) {
            throw new InvalidPropertyFaultMsg("InvalidProperty: " + obj.getType() + " has no property " + path);
         }
         Object value = "currentSession".equals(path) ? sessions.get(sessionKey) : value(obj, path);
         if (value != null) {
            content.getPropSet().add(new DynamicProperty(path, value));
         }
      }
      return content;
   }

   // A container view's "view" lists the container's descendants (or children) of the view's types.
   private Object value(ManagedObjectReference obj, String path) {
      Map<String, Object> properties = objects.get(obj);
      if (!"view".equals(path) || !"ContainerView".equals(obj.getType())) {
         return properties.get(path);
      }
      List<ManagedObjectReference> view = new ArrayList<>();
      collect((ManagedObjectReference) properties.get("container"), (List<?>) properties.get("type"), (Boolean) properties.get("recursive"), view);
      return view;
   }

   private void collect(ManagedObjectReference container, List<?> types, boolean recursive, List<ManagedObjectReference> view) {
      for (Map.Entry<ManagedObjectReference, Map<String, Object>> entry : objects.entrySet()) {
         if (container.equals(entry.getValue().get("parent"))) {
            if (types.contains(entry.getKey().getType())) {
               view.add(entry.getKey());
            }
            if (recursive) {
               collect(entry.getKey(), types, true, view);
            }
         }
      }
   }

   private ManagedObjectReference folder(ManagedObjectReference parent, String datacenterFolder) {
      return "Datacenter".equals(parent.getType()) ? (ManagedObjectReference) objects.get(parent).get(datacenterFolder) : parent;
   }

   private ManagedObjectReference add(String type, ManagedObjectReference parent, String name) {
      ManagedObjectReference obj = reference(type, type.toLowerCase() + "-" + (++nextId));
      Map<String, Object> properties = new HashMap<>();
      properties.put("parent", parent);
      properties.put("name", name);
      objects.put(obj, properties);
      return obj;
   }

   private UserSession session(String key) {
      try {
         return new UserSession(key, DatatypeFactory.newInstance().newXMLGregorianCalendar(GregorianCalendar.from(ZonedDateTime.now(clock))));
      } catch (DatatypeConfigurationException e) {
         throw new IllegalStateException(e);
      }
   }

   private static ManagedObjectReference reference(String type, String value) {
      ManagedObjectReference obj = new ManagedObjectReference();
      obj.setType(type);
      obj.setValue(value);
      return obj;
   }
}
