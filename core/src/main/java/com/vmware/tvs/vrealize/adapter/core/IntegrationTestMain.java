/*
 * Runs an adapter end to end outside its host platform: it reads three YAML files from the config
 * folder, builds an adapter instance configuration, and creates the adapter entry class by
 * reflection. main calls setUp first, because setUp fills every field the later steps read. It
 * then runs the connection test, discovery plus live collection, discovery plus historical
 * collection, and any configured actions. Each step prints its findings and returns a boolean, and
 * main exits with 0 only when all of them pass. Validation compares the returned resources and
 * metrics with the resource kinds, groups and attributes of the describe YAML, which is kept in
 * resourceKinds.
 */
package com.vmware.tvs.vrealize.adapter.core;

import com.integrien.alive.common.adapter3.DiscoveryParam;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.ResourceStatus;
import com.integrien.alive.common.adapter3.TestParam;
import com.integrien.alive.common.adapter3.action.ActionParam;
import com.integrien.alive.common.adapter3.action.ActionResult;
import com.integrien.alive.common.adapter3.action.ActionResult.ActionStatus;
import com.integrien.alive.common.adapter3.action.ActionableAdapterInterface;
import com.integrien.alive.common.adapter3.action.MethodInstance;
import com.integrien.alive.common.adapter3.action.ParameterValue;
import com.integrien.alive.common.adapter3.action.ResourceParameterGroup;
import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.AdapterCredentialConfig;
import com.integrien.alive.common.adapter3.config.CredentialConfig;
import com.integrien.alive.common.adapter3.config.CredentialFieldConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.adapter3.events.ExternalEvent;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.tvs.vrealize.adapter.core.collection.historical.HistoricalCollector;
import com.vmware.tvs.vrealize.adapter.core.collection.live.LiveCollector;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.discovery.Discoverer;
import com.vmware.tvs.vrealize.adapter.core.licensing.LicenseUtilizationManager;
import com.vmware.tvs.vrealize.adapter.core.licensing.Permanent;
import com.vmware.tvs.vrealize.adapter.core.licensing.Unlimited;
import com.vmware.tvs.vrealize.adapter.core.test.Tester;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * This class provides a standard harness to run the Adapter and attempt
 * gathering metrics.  The test.yml file is loaded from the 'config' folder and is then used to
 * populate the ResourceKey values.
 */
public class IntegrationTestMain {
   /**
    * Adapter components returned by the adapter's factory methods in setUp; they stay null until
    * setUp has run, and the test methods use them afterwards.
    */
   private Discoverer discoverer;
   private LiveCollector liveCollector;
   private HistoricalCollector historicCollector;
   private Tester tester;
   /**
    * Adapter instance configuration built in setUp; it is passed as the instance argument to every
    * discovery, collection and test call.
    */
   private ResourceConfig adapterInstance;
   private AdapterConfig adapterConfig;
   /**
    * The :resource_kinds list from the describe; getResourceKind searches it for every check
    * against the describe, so setUp must have loaded it first.
    */
   private List<Map<String, Object>> resourceKinds;
   /**
    * Set only when test.yml has an :actions key; testActions treats null as "no actions" and still
    * reports success.
    */
   private ActionableAdapterInterface actionInterface;
   /**
    * Filled in setUp together with actionInterface, in the order the actions appear in test.yml;
    * testActions runs them in that order.
    */
   private ArrayList<ActionParam> actionParams;
   /**
    * Printable labels for action statuses, filled in setUp and used only to print an action's
    * final status.
    */
   private HashMap<ActionStatus, String> actionStatusLookup = new HashMap<ActionStatus, String>();

   /**
    * The optional first argument gives how many extra times live collection runs after the first
    * run. A failed connection test ends the run at once with exit code 1, and no collection step
    * runs. The later steps are written as "step() && ok" so that each step still runs after an
    * earlier one has failed.
    */
   public static void main(String[] args) {
      IntegrationTestMain main = new IntegrationTestMain();
      // Parsed before setUp, so a bad argument only prints a message and falls back to 0.
      int extraTimesToRunCollection = getExtraTimesToRunCollection(args);

      try {
         // Setup the Adapter.  This involves loading the test.yml information and creating the discovery, test, collection objects.
         main.setUp();

         // Run the Tester object to test the situation and basic communication.
         if(!main.testOnTest())
            System.exit(1);

         // Run the discovery & collection test
         boolean ok = main.testCurrentMetrics(extraTimesToRunCollection);

         //Run the Historical Collector
         ok = main.testHistoricMetrics() && ok;

         // run any Action Methods that were defined in the test yml
         ok = main.testActions() && ok;

         // Exit code 0 means the live, historical and action checks all returned true; any single
         // false gives 1.
         if(ok)
            System.exit(0);
         else
            System.exit(1);

      } catch (Exception e) {
         // Any exception thrown by setUp or a step that does not catch its own errors ends here
         // and exits with 1.
         e.printStackTrace();
         System.exit(1);
      }
   }

   /**
    * With no arguments this returns 0. The argument "3" gives 3, and "abc" prints an error and
    * gives 0. A negative number such as "-2" is returned as it is, and the collection loop then
    * runs zero extra times.
    */
   private static int getExtraTimesToRunCollection(String[] args) {
      int extraTimesToRunCollection = 0;
      if (args.length > 0) {
         try {
            extraTimesToRunCollection = Integer.parseInt(args[0]);
         } catch (NumberFormatException e) {
            System.err.println("Failed to parse number of extra times to run collection in Integration Test Main from <" + args[0] + ">");
         }
      }
      return extraTimesToRunCollection;
   }

   /**
    * This sets up the environment for the Adapter by loading adapter_info.yml, test.yml and the describe,
    * and then building the adapter instance configuration prior
    * to invoking the Adapter Object.
    * @throws Exception
    */
   @SuppressWarnings("unchecked")
   public void setUp() throws Exception {
      // Elapsed time is printed in seconds at the end as milliseconds divided by 1000.0. For
      // example, 2500 ms prints as 2.5.
      long timerStart = System.currentTimeMillis();
      System.out.println("");
      System.out.println("-------------------------------");
      System.out.println("Adapter Instance Configuration: ");

      // Load up the Test YML file
      Yaml yaml = new Yaml();

      // adapter_info.yml supplies the entry class name and the adapter kind key. Its keys are read
      // with a leading colon, as all keys in these YAML files are.
      final InputStream adapterInfoStream = new FileInputStream(new File("config/adapter_info.yml"));
      Map<String, Object> adapterInfo = (Map<String, Object>) yaml.load(adapterInfoStream);
      adapterInfoStream.close();

      String adapterEntryClass = (String) adapterInfo.get(":adapter_entry_class");
      String adapterKindKey = (String) adapterInfo.get(":adapter_kind_key");
      String licenseKey = (String) adapterInfo.get(":license_key");

      // test.yml holds the instance settings: identifiers, credentials, optional identifiers and
      // actions.
      final InputStream adapterInstanceConfigurationStream = new FileInputStream(new File("config/test.yml"));
      Map<String, Object> adapterInstanceConfig = (Map<String, Object>) yaml.load(adapterInstanceConfigurationStream);
      adapterInstanceConfigurationStream.close();

      // Load up the Identifiers and Credentials
      Map<String, Object> identifiers = (Map<String, Object>) adapterInstanceConfig.get(":identifiers");
      // The identifiers and credentials maps are iterated without a null check, so test.yml must
      // contain both; :optional_identifiers may be absent.
      Map<String, Object> credentials = (Map<String, Object>) adapterInstanceConfig.get(":credentials");
      Map<String, Object> optionalIdentifiers = (Map<String, Object>) adapterInstanceConfig.get(":optional_identifiers");

      // load up the Describe and determine the adapter instance Resource Kind
      File describeFile = new File("config/adapter_config/describe.yml");
      // Falls back to the internal_resources location when no describe.yml sits directly under
      // adapter_config.
      if(!describeFile.isFile())
      {
         describeFile = new File("config/adapter_config/internal_resources/describe.yml");
      }
      final InputStream describeStream = new FileInputStream(describeFile);
      Map<String, Object> describe = (Map<String, Object>) yaml.load(describeStream);
      describeStream.close();
      Map<String, Object> adapterKind = (Map<String, Object>) describe.get("adapter_kind");
      // Resource kinds are kept in a field because every later validation looks kinds up here.
      resourceKinds = (List<Map<String, Object>>) adapterKind.get(":resource_kinds");
      // Stays empty when no resource kind is flagged as the adapter instance; otherwise it takes
      // the key of the first flagged kind.
      String adapterInstanceResourceKindKey = "";
      for (Map<String, Object> resource : resourceKinds) {
         // The flag is cast to String and compared case-insensitively, so it must load from YAML
         // as a string value such as "true".
         if(resource.containsKey(":is_adapter_instance") && ((String) resource.get(":is_adapter_instance")).equalsIgnoreCase("true")) {
            Map<String, Object> adapterInstanceResourceKind = resource;
            adapterInstanceResourceKindKey = (String) adapterInstanceResourceKind.get(":key");
            break;
         }
      }

      // The entry class must have a (String, Integer) constructor and be an UnlicensedAdapter. The
      // name "testInstance" and id 1 passed here are the same values used below for the
      // ResourceKey name and the resource id.
      Class adapterClass = Class.forName(adapterEntryClass);
      Constructor<?> ctor = adapterClass.getDeclaredConstructor(String.class, Integer.class);
      UnlicensedAdapter base = (UnlicensedAdapter) ctor.newInstance(new Object[] { "testInstance", 1});
      // Gives this adapter kind unlimited licences with a permanent expiration before configure is
      // called on the adapter.
      LicenseUtilizationManager.forSolution(adapterKindKey).setAvailableMpLicenses(Unlimited.INSTANCE);
      LicenseUtilizationManager.forSolution(adapterKindKey).setNextMajorExpirationDate(Permanent.INSTANCE);

      // Build the adapter instance identifiers
      Collection<ResourceIdentifierConfig> identifierList = new ArrayList<ResourceIdentifierConfig>();
      // Entries with a non-String key or a null value are skipped with a message. Every other
      // identifier is added with true as the third constructor argument, while optional
      // identifiers below pass false.
      for (Object key : identifiers.keySet()) {
         if(!(key instanceof String)) {
            System.out.println("Ignoring identifier key '" + key + "', since it's not a string.");
            continue;
         }
         Object value = identifiers.get(key);
         if (value == null) {
            System.out.println("Ignoring identifier key '" + key + "', since its value is null.");
            continue;
         }
         // substring(1) drops the leading colon of the YAML key, so ":host" becomes "host". The
         // value is stored via toString, so a number such as 443 becomes "443".
         String identifier = ((String) key).substring(1);
         System.out.println("Identifier:" + identifier + " " + value);
         ResourceIdentifierConfig identifierConfig = new ResourceIdentifierConfig(identifier, value.toString(), true);
         identifierList.add(identifierConfig);
      }

      // Optional identifiers follow the same skip rules as the required ones and are appended
      // after them in the same list.
      if (optionalIdentifiers != null) {
         for (Object key : optionalIdentifiers.keySet()) {
            if (!(key instanceof String)) {
               System.out.println("Ignoring optional identifier key '" + key + "', since it's not a string.");
               continue;
            }
            Object value = optionalIdentifiers.get(key);
            if (value == null) {
               System.out.println("Ignoring identifier key '" + key + "', since its value is null.");
               continue;
            }
            String identifier = ((String) key).substring(1);
            System.out.println("Optional Identifier:" + identifier + " " + value);
            ResourceIdentifierConfig identifierConfig = new ResourceIdentifierConfig(identifier, value.toString(), false);
            identifierList.add(identifierConfig);
         }
      }

      // The key ":credential_key" sets the credential key itself; every other key becomes a
      // credential field. Field values are cast to String, so they must load from YAML as strings.
      CredentialConfig credentialConfig = new CredentialConfig();
      for (Object key : credentials.keySet()) {
         if (!(key instanceof String)) {
            System.out.println("Ignoring credential key '" + key + "', since it's not a string.");
            continue;
         }
         Object value = credentials.get(key);
         if (((String) key).substring(1).equals("credential_key")) {
            System.out.println("Credential Key: " + value);
            credentialConfig.setCredentialKey(value.toString());
         } else {
            String credential = ((String) key).substring(1);
            System.out.println("Credential:" + credential);
            CredentialFieldConfig credentialFieldConfig = new CredentialFieldConfig(credential, (String) value, false);
            credentialConfig.addCredentialField(credentialFieldConfig);
         }
      }

      // instantiate the ResourceKey
      ResourceKey adapterInstanceResourceKey = new ResourceKey("testInstance", adapterInstanceResourceKindKey, adapterKindKey, identifierList);

      // instantiate a ResourceConfig
      adapterInstance = new ResourceConfig(adapterInstanceResourceKey);
      // Resource id 1 and interval 5 are fixed values used for every run of this harness.
      adapterInstance.setResourceId(1);
      adapterInstance.setResourceCredential(credentialConfig);
      adapterInstance.setInterval(5);

      // Create a pretend status
      ResourceStatus resourceStatus = new ResourceStatus(adapterInstance, null,
                                                         CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);

      // The adapter configuration wraps the instance resource and a fixed set of adapter
      // credentials, and it is also what TestParam and each ActionParam receive.
      adapterConfig = new AdapterConfig(adapterKindKey, 7);
      adapterConfig.setAdapterInstResource(adapterInstance);
      adapterConfig.setAdapterCredentials(new AdapterCredentialConfig("admin", "P@ssw0rd1"));

      // pass ResourceKey & ResourceConfig to all Adapter objects
      base.configure(adapterConfig);
      base.onConfigure(resourceStatus, adapterInstance);
      liveCollector = base.getLiveDataCollector(resourceStatus, adapterInstance);
      historicCollector = base.getHistoricalDataCollector(resourceStatus, adapterInstance);
      discoverer = base.getDiscoverer(resourceStatus, adapterInstance);
      tester = base.getTester(resourceStatus, adapterInstance);

      // Map action statuses to printable names

      actionStatusLookup.put(ActionStatus.UNKNOWN, "UNKNOWN");
      actionStatusLookup.put(ActionStatus.IN_PROGRESS, "IN PROGRESS");
      actionStatusLookup.put(ActionStatus.COMPLETED, "COMPLETED");
      actionStatusLookup.put(ActionStatus.FAILED, "FAILED");
      actionStatusLookup.put(ActionStatus.PARTIAL_SUCCESS, "PARTIAL SUCCESS");
      actionStatusLookup.put(ActionStatus.TIMED_OUT, "TIMED OUT");
      actionStatusLookup.put(ActionStatus.CANCELLED, "CANCELLED");
      actionStatusLookup.put(ActionStatus.NO_DISPATCH, "NO DISPATCH");
      actionStatusLookup.put(ActionStatus.NOT_AVAILABLE, "NOT AVAILABLE");

      // setup the actions to be run
      if (adapterInstanceConfig.containsKey(":actions")) {
         actionParams = new ArrayList<ActionParam>();
         // For example, an entry with :methodName "restart" and a single field {:key "force",
         // :value true} yields one ActionParam whose method holds one ParameterValue("force",
         // true).
         for (Object methodObject : (ArrayList)adapterInstanceConfig.get(":actions")) {
            LinkedHashMap<String, Object> methodDefinition = (LinkedHashMap<String, Object>) methodObject;
            String methodName = (String)methodDefinition.get(":methodName");
            ArrayList<ParameterValue> parameterValues = new ArrayList<ParameterValue>();
            for (Object fieldObject : (ArrayList)methodDefinition.get(":fields")) {
               LinkedHashMap<String, Object> fieldDefinition = (LinkedHashMap<String, Object>)fieldObject;
               parameterValues.add(new ParameterValue((String)fieldDefinition.get(":key"), fieldDefinition.get(":value")));
            }
            // All field values go into a single unnamed ResourceParameterGroup, and the other
            // constructor arguments are empty strings and lists.
            MethodInstance methodInstance = new MethodInstance(methodName, "", new ArrayList<>(), new ArrayList<>(), Arrays.asList(new ResourceParameterGroup("", parameterValues)));
            actionParams.add(new ActionParam("", methodInstance, true, adapterConfig, false));

         }
         // Once actions are configured, the adapter must implement ActionableAdapterInterface,
         // because this cast is unchecked until it runs.
         actionInterface = (ActionableAdapterInterface) base;
      }
      System.out.println("Setup took " + (System.currentTimeMillis() - timerStart) / 1000.0 + " seconds");
      System.out.println("-------------------------------");
   }

   /**
    * This runs the Discovery and Historic Collection.
    * @return
    * @throws Exception
    */
   public boolean testHistoricMetrics() throws Exception {
      // Returns true without running discovery when the adapter provides no historical collector.
      if(historicCollector == null)
         return true;

      // Call getResources
      System.out.println("");
      System.out.println("-------------------------------");
      System.out.println("Calling getResources ...");
      long timerStart = System.currentTimeMillis();
      DiscoveryParam param = new DiscoveryParam(adapterInstance);
      // Runs its own discovery rather than reusing the collection from testCurrentMetrics, so this
      // check does not depend on whether the live test ran.
      ResourceCollection resourceCollection = discoverer.getResources(param);
      System.out.println("getResources took " + (System.currentTimeMillis() - timerStart) / 1000.0 + " seconds");
      boolean isGood = testResources(resourceCollection);
      System.out.println("-------------------------------");

      // Call getHistoricMetrics
      System.out.println("");
      System.out.println("-------------------------------");
      System.out.println("Calling getHistoricMetrics for last hour ...");
      long endTime = System.currentTimeMillis();
      // The window is the hour before now: 60 * 60 * 1000 = 3,600,000 ms, so an endTime of
      // 10,000,000 gives a startTime of 6,400,000.
      long startTime = endTime - (60 * 60 * 1000);

      timerStart = System.currentTimeMillis();
      resourceCollection = historicCollector.getHistoricMetrics(adapterInstance, resourceCollection, startTime, endTime);
      System.out.println("getHistoricMetrics took " + (System.currentTimeMillis() - timerStart) / 1000.0 + " seconds");
      // testMetrics is placed first so it always runs and prints its report, even when the
      // resource check already failed.
      isGood = testMetrics(resourceCollection) && isGood;
      System.out.println("-------------------------------");
      return isGood;
   }

   /**
    * Runs discovery, then current collection once plus the given number of extra times,
    * then events and relationships.
    * @param extraTimesToRunCollection
    * @return
    * @throws Exception
    */
   public boolean testCurrentMetrics(int extraTimesToRunCollection) throws Exception {
      // Call getResources
      System.out.println("");
      System.out.println("-------------------------------");
      System.out.println("Calling getResources ...");
      long timerStart = System.currentTimeMillis();
      DiscoveryParam param = new DiscoveryParam(adapterInstance);
      // Discovery output feeds every later call here: each collector call takes the previous
      // collection and returns the one the next call uses.
      ResourceCollection resourceCollection = discoverer.getResources(param);
      System.out.println("getResources took " + (System.currentTimeMillis() - timerStart) / 1000.0 + " seconds");
      boolean isGood = testResources(resourceCollection);
      System.out.println("-------------------------------");

      // Call getCurrentMetrics
      System.out.println("");
      System.out.println("-------------------------------");
      System.out.println("Calling getCurrentMetrics ...");
      timerStart = System.currentTimeMillis();
      // Only this first collection is timed; the extra runs below are not.
      resourceCollection = liveCollector.getCurrentMetrics(adapterInstance, resourceCollection);
      System.out.println("getCurrentMetrics took " + (System.currentTimeMillis() - timerStart) / 1000.0 + " seconds");
      // Each extra run receives the collection returned by the run before it. An argument of 2
      // gives three getCurrentMetrics calls in total, and only the final collection is validated.
      for (int i = 0; i < extraTimesToRunCollection; i++) {
         resourceCollection = liveCollector.getCurrentMetrics(adapterInstance, resourceCollection);
      }
      isGood = testMetrics(resourceCollection) && isGood;
      System.out.println("-------------------------------");

      // Call getEvents
      System.out.println("");
      System.out.println("-------------------------------");
      System.out.println("Calling getEvents ...");
      timerStart = System.currentTimeMillis();
      // Events and relationships are gathered on the collection returned by the last metric run.
      resourceCollection = liveCollector.getEvents(adapterInstance, resourceCollection);
      System.out.println("getEvents took " + (System.currentTimeMillis() - timerStart) / 1000.0 + " seconds");
      isGood = testEvents(resourceCollection) && isGood;
      System.out.println("-------------------------------");

      // Call getRelationships
      System.out.println("");
      System.out.println("-------------------------------");
      System.out.println("Calling getRelationships ...");
      timerStart = System.currentTimeMillis();
      // The relationship result then goes to the cycle check, which reports whether the
      // parent-child links contain a cycle.
      resourceCollection = liveCollector.getRelationships(adapterInstance, resourceCollection);
      System.out.println("getRelationships took " + (System.currentTimeMillis() - timerStart) / 1000.0 + " seconds");
      isGood = testRelationships(resourceCollection) && isGood;
      System.out.println("-------------------------------");
      return isGood;
   }

   /**
    * This calls the Test() method on the Adapter.
    * @return
    */
   public boolean testOnTest() {
      // Any exception from building TestParam or from tester.test is caught and reported as a
      // failure instead of being thrown, and main then exits with 1.
      long timerStart = 0;
      try {
         System.out.println("");
         System.out.println("-------------------------------");
         System.out.println("Calling test (testConnection) ...");
         TestParam testParam = new TestParam(adapterConfig);
         timerStart = System.currentTimeMillis();
         tester.test(testParam);
         System.out.println("test took " + (System.currentTimeMillis() - timerStart) / 1000.0 + " seconds");
         System.out.println("Success");
         System.out.println("-------------------------------");
         return true;
      } catch(Exception e) {
         System.out.println("test took " + (System.currentTimeMillis() - timerStart) / 1000.0 + " seconds");
         System.out.println("Error: " + e.getLocalizedMessage());
         System.out.println("-------------------------------");
         return false;
      }
   }

   /**
    * For each Resource kind returned, this validates the identifiers.
    * @param resourceCollection
    * @return true if no errors are detected from the describe
    */
   @SuppressWarnings("unchecked")
   private boolean testResources(ResourceCollection resourceCollection) {
      // Checks are made in this order: returned kinds against the describe, a non-empty result,
      // then the identifiers of each resource. Every problem sets isGood to false, but checking
      // continues so that all problems are printed.
      System.out.println("Returned " + resourceCollection.getResources().size() + " resources");
      System.out.println("Returned " + resourceCollection.getResourceKinds().size() + " resource kinds");
      boolean isGood = true;
      // Confirm that the Resource KInd's are in the describe
      for (String resourceKind : resourceCollection.getResourceKinds()) {
         if (getResourceKind(resourceKind) == null) {
            isGood = false;
            System.out.println("Resource Kind returned was not in describe: " + resourceKind);
          }
      }

      // confirm that there are some resources
      if (resourceCollection.getResources().size() == 0)
      {
         isGood = false;
         System.out.println("No resources were returned");
      }

      // ensure that the required resource identifiers are returned and extra ones are not
      for (Resource resource : resourceCollection.getResources()) {
          Map<String, Object> resourceKind = this.getResourceKind(resource.getResourceKind());
          if (resourceKind != null) {
             List<Map<String, Object>> identifiers = (List<Map<String, Object>>) resourceKind.get(":identifiers");
             if (identifiers != null) {
                for (Map<String, Object> resourceIdentifier : identifiers) {
                   boolean hasIdentifier = false;
                   ResourceIdentifierConfig resourceIdentifierConfig = null;
                   String identifierKey = (String) resourceIdentifier.get(":key");
                   for (ResourceIdentifierConfig identifierConfig : resource.getIdentifiers()) {
                      if (identifierConfig.getKey().equals(identifierKey) && identifierConfig.getValue() != null) {
                         resourceIdentifierConfig = identifierConfig;
                         hasIdentifier = true;
                         break;
                      }
                   }
                   // Compares the uniqueness flag on the returned identifier with the value the
                   // describe gives through identifierIsPartOfUniqueness; any mismatch fails the
                   // resource.
                   if (hasIdentifier && resourceIdentifierConfig.isPartOfUniqueness() != identifierIsPartOfUniqueness(resourceIdentifier)) {
                      isGood = false;
                      System.out.println(resource.getResourceKind() + " <" + resource.getResourceName() + "> has a ResourceIdentifierConfig with key [" + identifierKey + "] that is marked as unique although the describe has the identifier as a non-key");
                      break;
                   }
                   if (!hasIdentifier) {
                      isGood = false;
                      String message;
                      // A missing optional identifier fails the resource just as a missing
                      // required one does; only the printed message differs.
                      if (identifierIsRequired(resourceIdentifier))
                      {
                         message = resource.getResourceKind() + " <" + resource.getResourceName() + "> did not have required identifier: <" + identifierKey + ">";
                      }
                      else
                      {
                         message = resource.getResourceKind() + " <" + resource.getResourceName() + "> did not have identifier: <" + identifierKey + ">.  Even though it is not required, vR Ops needs us to return an empty String value so that the resource is not repeatedly considered 'new'.";
                      }
                      System.out.println(message);
                      break;
                   }
                }
                // The reverse check: every identifier the resource returns must have a key listed
                // in the describe for its kind. Only the first extra key is reported.
                for (ResourceIdentifierConfig identifierConfig : resource.getIdentifiers()) {
                   boolean hasIdentifier = false;
                   for (Map<String, Object> resourceIdentifier : identifiers) {
                      String identifierKey = (String) resourceIdentifier.get(":key");
                      if (identifierConfig.getKey().equals(identifierKey)) {
                         hasIdentifier = true;
                      }
                   }
                   if (!hasIdentifier) {
                      isGood = false;
                      System.out.println(resource.getResourceKind() + " <" + resource.getResourceName() + "> has an extra identifier: <" + identifierConfig.getKey() + ">");
                      break;
                   }
                }
             } else {
                isGood = false;
                System.out.println("Resource Kind did not have identifiers: " + resource.getResourceKind());

             }
          } else {
             isGood = false;
             System.out.println("Resource Kind returned was not in describe: " + resource.getResourceKind());
         }
      }
      if (isGood) {
         System.out.println("Success");
         return true;
      } else {
         System.out.println("Error");
         return false;
      }
   }

   /**
    * @param identifier
    * @return true if the identifier is required in the describe, false if not required
    */
   private boolean identifierIsRequired(Map<String, Object> identifier) {
      // An absent :required counts as true. Otherwise the value's toString must equal "true"
      // exactly, so a YAML boolean true passes while the string "True" does not.
      Object required = identifier.get(":required");
      if (required == null) {  //describe default is true
         return true;
      } else {
         return "true".equals(required.toString());
      }
   }

   /**
    * @param identifier
    * @return true if the identifier is part of uniqueness in the describe, false if not
    */
   private boolean identifierIsPartOfUniqueness(Map<String, Object> identifier) {

      // With neither flag present, the identifier counts as part of uniqueness. With only
      // :is_not_part_of_uniqueness present, the result is its inverse, so true gives false. When
      // :is_part_of_uniqueness is present it decides the result, compared case-insensitively, and
      // the other flag is ignored.
      Object notPartOfUniqueness = identifier.get(":is_not_part_of_uniqueness");
      Object partOfUniqueness = identifier.get(":is_part_of_uniqueness");
      if( notPartOfUniqueness == null && partOfUniqueness == null ) {  //these are identical except for the default
         // identifiers default to being part of the unique identifiers according to the describe
         return true;
      }
      else if ( partOfUniqueness == null ) {
         return !"true".equals(notPartOfUniqueness.toString());
      }
      return "true".equalsIgnoreCase(partOfUniqueness.toString());
   }

   /**
    * Tests all the metrics in the resourceCollection against the information in the describe.
    * @param resourceCollection
    * @return
    */
   private boolean testMetrics(ResourceCollection resourceCollection) {
      // Runs two passes. The first screens every metric for a null key, value or timestamp. The
      // second checks each metric with a key against its kind's groups and attributes in the
      // describe, and both passes feed the same isGood.
      int metricCount = 0;
      boolean isGood = true;
      // first check the resource list for null metric keys, values and timestamps
      for (Resource resource : resourceCollection) {
         getResourceKind(resource.getResourceKind());
         for (MetricData metricData : resource.getAllData()) {
            // A null entry cannot be checked further, so the loop counts it as a failure and moves
            // on; it is not included in metricCount.
            if (metricData == null) {
               System.out.println("Found null metric data (in resource " + resource.getResourceKey() + ").");
               isGood = false;
               continue;
            }
            MetricKey key = metricData.getMetricKey();
            if (key == null) {
               System.out.println("Found null metric key (in resource " + resource.getResourceKey() + ").");
               isGood = false;
            }
            String stringValue = metricData.getStringValue();
            Double doubleValue = metricData.getValue();
            // A metric passes this check as long as it has either a string value or a double
            // value.
            if(stringValue == null && doubleValue == null) {
               System.out.println("Metric data with key " + key + " has no string or double value (in resource " + resource.getResourceKey() + ").");
               isGood = false;
            }
            Long timestamp = metricData.getTimestamp();
            if(timestamp == null) {
               System.out.println("Metric data with key " + key + " has no timestamp (in resource " + resource.getResourceKey() + ").");
               isGood = false;
            }
            metricCount++;
         }
      }
      System.out.println("Screened " + metricCount + " metrics for null keys, values, and timestamps.");

      // Next check the describe file for problems
      // Get the list of problems collated by resource kind
      metricCount = 0;
      for (String resourceKind : resourceCollection.getResourceKinds()) {
         // Keyed by message text, so identical problems across many metrics of one kind print once
         // with an occurrence count. For example, 40 metrics in a missing group print one line
         // ending "(40 occurrences)".
         Map<String, Integer> messageCounts = new HashMap<String, Integer>();
         for (Resource resource : resourceCollection.getResourcesOfKind(resourceKind)) {
            Map<String, Object> resourceKindDescribe = getResourceKind(resource.getResourceKind());
            for (MetricData metricData : resource.getAllData()) {
               // Null data and null keys were reported by the screening above.
               if (metricData == null || metricData.getMetricKey() == null)
                  continue;
               // testMetric is called first so that it still runs, and records its message, after
               // an earlier metric has failed.
               isGood = testMetric(metricData, resourceKindDescribe, messageCounts) && isGood;
               metricCount++;
            }
         }
         //print the problems for this resource kind
         System.out.println(" *** Describe Summary for Resource Kind '" + resourceKind + "'");
         if(messageCounts.size() > 0) {
            System.out.println("     Found " + messageCounts.size() + " describe issue(s).");
            for (String message : messageCounts.keySet()) {
               System.out.println("     " + message + " (" + messageCounts.get(message) + " occurrences)");
            }
            System.out.println("");
         }
         else {
            System.out.println("     Describe OK.");
            System.out.println("");
         }
      }
      System.out.println("Screened " + metricCount + " metrics for consistency with describe.yml.");
      if (isGood) {
         System.out.println("Success");
      } else {
         System.out.println("Error");
      }
      return isGood;
   }

   /**
    * Counts the events returned for all resources.
    * @param resourceCollection
    * @return
    */
   private boolean testEvents(ResourceCollection resourceCollection) {
      // Only counts and prints the events; this check always returns true.
      int eventCount = 0;
      for (Resource resource : resourceCollection) {
         for (ExternalEvent externalEvent : resource.getEvents()) {
            eventCount++;
         }
      }
      System.out.println("Returned " + (eventCount) + " events");
      System.out.println("Success");
      return true;
   }

   /**
    * Tests to make sure parent-child relationships in vR Ops are cycle free.
    * @param resourceCollection
    * @return
    */
   private boolean testRelationships(ResourceCollection resourceCollection) {
      // Returns false when the collection reports a cycle and prints whether one was found.
      boolean hasCycle = resourceCollection.hasCycle();
      System.out.println("Relationships are cycle-free? " + !hasCycle);
      if (!hasCycle) {
         System.out.println("Success");
      } else {
         System.out.println("Error - relationships contain one or more cycles.");
      }
      return !hasCycle;
   }

   /**
    * Retrieve the ResourceKind data from the describe.
    * @param resourceKindKey
    * @return
    */
   @SuppressWarnings("unchecked")
   private Map getResourceKind(String resourceKindKey) {
      // Matches on :key case-insensitively and returns the first matching kind, or null if none
      // matches. Every resource kind entry must have a :key, since the value is dereferenced
      // without a null check.
      for (Map<String, Object> resource : resourceKinds) {
         String resourceKind = (String) resource.get(":key");
         if(resourceKind.equalsIgnoreCase(resourceKindKey)) {
            return resource;
         }
      }
      return null;
   }

   /**
    * This method tests the bits and pieces that describe the metric.
    * @param metricData
    * @param resourceKindDescribe
    * @param messages
    * @return
    */
   @SuppressWarnings("unchecked")
   private boolean testMetric(MetricData metricData, Map resourceKindDescribe, Map<String, Integer> messages) {
      // Walks the describe along the metric key. For example, "cpu:0|usage" splits on "|" into
      // "cpu:0" and "usage". "cpu:0" becomes the group "cpu", and because it contains ":" it
      // counts as instanced. That group is looked up in the kind's :groups, and "usage" is looked
      // up in that group's :attributes. Deeper keys look up each next group inside the previous
      // group. The first problem found is recorded in messages and ends the check with false.
      Map<String, Object> describe = resourceKindDescribe;
      String attribute = "";
      // A kind missing from the describe returns false without a message here; testResources
      // reports that case.
      if (resourceKindDescribe == null)
         return false;

      MetricKey metricKey = metricData.getMetricKey();
      List<String> metricParts = Arrays.asList(metricKey.getMetric().split("\\|"));
      // A key with no "|", such as "uptime", has no group and is rejected at once.
      if (metricParts.size() == 1) {
         String message = "Metric '" + metricData.getMetricKey() + "' has no group associated with it";
         Integer count = messages.get(message);
         if(count == null)
            messages.put(message, count = 0);
         messages.put(message, count.intValue() + 1);
         return false;
      }
      for (String metricPart : metricParts.subList(0, metricParts.size() - 1)) {
         String attributePart = metricPart.split(":")[0];
         // attribute accumulates a leading "|" for each part, so after "cpu" and then "core" it
         // reads "|cpu|core"; replaceFirst removes the first pipe before the value is printed.
         attribute += "|" + attributePart;
         boolean instanced = metricPart.contains(":");
         describe = getGroup(attributePart, describe);
         if (describe == null) {
            String message = "Describe does not have " + (instanced ? "instanced " : "") + "group '" + attribute.replaceFirst("\\|", "") + "'";
            Integer count = messages.get(message);
            if(count == null)
               messages.put(message, count = 0);
            messages.put(message, count.intValue() + 1);
            return false;
         }
         // properlyInstanced returns an empty string when the group's :instanced setting agrees
         // with the metric key, so any non-empty text counts as a problem.
         String message = properlyInstanced(instanced, attribute.replaceFirst("\\|", ""), describe);
         if (!message.isEmpty()) {  // i.e. if there is a message of a problem
            Integer count = messages.get(message);
            if(count == null)
               messages.put(message, count = 0);
            messages.put(message, count.intValue() + 1);
            return false;
         }
      }

      // The last key part is looked up as written, without splitting on ":".
      describe = getAttribute(metricParts.get(metricParts.size() - 1), describe);
      if (describe == null) {
         attribute += "|" + metricParts.get(metricParts.size() - 1);
         String message = "Describe does not have attribute '" + attribute.replaceFirst("\\|", "") + "'";
         Integer count = messages.get(message);
         if(count == null)
            messages.put(message, count = 0);
         messages.put(message, count.intValue() + 1);
         return false;
      }
      // A metric is treated as a string metric whenever it has a string value, and as a double
      // metric otherwise.
      String valueType =  metricData.getStringValue() != null ? "string" : "double";
      // The describe type passes when it matches after "float" or "integer" is mapped to "double".
      // An "integer" attribute with a double value passes through the second test, while a
      // "string" attribute holding a double fails both.
      if(!((String) describe.get(":type")).replace("float", "double").equalsIgnoreCase(valueType) &&
         !((String) describe.get(":type")).replace("integer", "double").equalsIgnoreCase(valueType) ) {
         String message = "Type mismatch. Metric " + metricKey + " is " + valueType + ", describe is " + describe.get(":type");
         Integer count = messages.get(message);
         if(count == null)
            messages.put(message, count = 0);
         messages.put(message, count.intValue() + 1);
         return false;
      }
      return true;
   }

 /**
  * This calls all the Action Methods that were defined in the test yml file.
  * @return
  */   
  private boolean testActions() {
      // Returns true when no actions are configured, and also when every action ends, whatever its
      // final status is. Only an exception thrown by onAction or by the status checks makes this
      // return false.
      long timerStart = 0;
      try {
         System.out.println("");
         System.out.println("-------------------------------");
         System.out.println("Calling test (onAction) ...");
         timerStart = System.currentTimeMillis();
         if (actionInterface == null) {
            System.out.println("No Actions for this adapter");
         } else {
            for (ActionParam actionParam : actionParams) {
               System.out.println("Running action method: " + actionParam.getMethodInstance().getKey());
               ActionResult actionResult = actionInterface.onAction(actionParam);
               // Polls the adapter with checkActionStatus for as long as the status stays
               // IN_PROGRESS; the loop has no delay and no limit.
               while (actionResult.getActionStatus() == ActionStatus.IN_PROGRESS) {
                  actionResult = actionInterface.checkActionStatus(actionResult, actionParam);
               }
               System.out.println("Action exited with status: " + actionStatusLookup.get(actionResult.getActionStatus()));
            }
            System.out.println("test took " + (System.currentTimeMillis() - timerStart) / 1000.0 + " seconds");
            System.out.println("Success");
         }
         System.out.println("-------------------------------");
         return true;
      } catch (Exception e) {
         System.out.println("test took " + (System.currentTimeMillis() - timerStart) / 1000.0 + " seconds");
         System.out.println("Error: " + e.getLocalizedMessage());
         System.out.println("-------------------------------");
         return false;
      }
   }
   /**
    * Returns an empty string when the group's :instanced setting agrees with whether the key part
    * contained ":", and otherwise the text of the problem. An absent key counts as false. A string
    * value is compared case-insensitively with "true" or "false", and any other value is cast to
    * Boolean. For example, an instanced part under ":instanced: false" returns a mismatch message.
    */
   private String properlyInstanced(boolean instanced, String group, Map describe) {
      Boolean mismatch = false;
      String instancedString = instanced ? "true" : "false";
      if(!describe.containsKey(":instanced")) {  //the default value in the describe is false
         mismatch = instanced;
         if (mismatch)
            return "Group '" + group + "' is instanced, but :instanced: key is not set.";
      }
      else if(describe.get(":instanced") instanceof String) {
         mismatch = !((String) describe.get(":instanced")).equalsIgnoreCase(instancedString);
         if (mismatch)
            return "Group '" + group + "' is " + (instanced ? "" : "not ") + "instanced, but :instanced: key is set to " + describe.get(":instanced");
      }
      else {
         mismatch = ((Boolean) describe.get(":instanced")).booleanValue() != instanced;
         if (mismatch)
            return "Group '" + group + "' is " + (instanced ? "" : "not ") + "instanced, but :instanced: key is set to " + describe.get(":instanced");
      }
      return "";
   }

   /**
    * Retrieves the Group information for the particular metric group from the Describe.
    * @param groupName
    * @param resourceKindDescribe
    * @return
    */
   @SuppressWarnings("unchecked")
   private Map getGroup(String groupName, Map resourceKindDescribe) {
      // Searches only the :groups list of the given map (a resource kind or a parent group),
      // matches :key case-insensitively, and returns null when there is no list or no match.
      List<Map<String, Object>> groups = (List<Map<String, Object>>) resourceKindDescribe.get(":groups");
      if (groups == null) {
         return null;
      }
      for (Map<String, Object> group : groups) {
         String groupKey = (String) group.get(":key");
         if (groupKey.equalsIgnoreCase(groupName)) {
            return group;
         }
      }
      return null;
   }

   /**
    * Retrieves the Attribute information for a particular metric from the Describe.
    * @param attributeName
    * @param groupDescribe
    * @return
    */
   @SuppressWarnings("unchecked")
   private Map getAttribute(String attributeName, Map groupDescribe) {
      // Searches the :attributes list of the given group, matches :key case-insensitively, and
      // returns null when there is no list or no match; testMetric turns null into a "does not
      // have attribute" message.
      List<Map<String, Object>> attributes = (List<Map<String, Object>>) groupDescribe.get(":attributes");
      if (attributes == null) {
         return null;
      }
      for (Map<String, Object> attribute : attributes) {
         String attributeKey = (String) attribute.get(":key");
         if (attributeKey.equalsIgnoreCase(attributeName)) {
            return attribute;
         }
      }
      return null;
   }
}
