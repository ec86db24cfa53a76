/*
 * Checks SuperDuperMetrics, which reads script groups from a directory and runs them against a
 * ResourceCollection. Each group names a resource kind and holds parenthesised expressions
 * evaluated with this bound to each resource of that kind. The expressions add metrics, create
 * container resources and relationships, and filter with a bound variable; for kinds outside the
 * local kinds, data comes from a SuiteAPIClient. Scripts that fail their type checks are dropped
 * when parsed, and malformed groups are reported while the others still run. A script limit
 * spreads the executions over several runs.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics;

import com.google.common.collect.Iterables;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.ops.api.client.InMemoryHost;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.tvs.vrealize.adapter.core.data.NoMatchingMetricKeyFoundException;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIClient;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPICredential;
import com.vmware.vrops.logging.AdapterLoggerFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SuperDuperMetricsTest {

   private static final AdapterLoggerFactory LOGGERS = new AdapterLoggerFactory();

   /**
    * JUnit supplies a fresh directory for each test, so script files from one test never reach
    * another.
    */
   @TempDir
   Path dir;

   private ResourceCollection collection;
   private Resource host;

   /** A host with three VMs: cpu|usage 10, 20, 60 and guest|os linux, Linux, windows. */
   @BeforeEach
   void buildCollection() {
      // Only the host is added to the collection; the vm helper still finds the VMs through
      // collection.get, so lookups reach the host's children.
      host = new Resource(new ResourceKey("h1", "HostSystem", "VMWARE"));
      // "linux" and "Linux" differ only in case, which shows that string equality in scripts
      // ignores case.
      String[] os = {"linux", "Linux", "windows"};
      double[] cpu = {10, 20, 60};
      for (int i = 0; i < 3; i++) {
         Resource vm = new Resource(new ResourceKey("vm" + (i + 1), "VirtualMachine", "VMWARE"));
         vm.addData("cpu|usage", cpu[i]);
         vm.addData("guest|os", os[i]);
         host.addChild(vm);
      }
      collection = new ResourceCollection();
      collection.add(host);
   }

   /**
    * Writes the lines to scripts.sdm, reads the whole directory and returns the same instance so
    * that run can be chained.
    */
   private SuperDuperMetrics read(SuperDuperMetrics sdm, String... lines) throws IOException {
      Files.write(dir.resolve("scripts.sdm"), Arrays.asList(lines), StandardCharsets.UTF_8);
      sdm.read(dir.toString());
      return sdm;
   }

   /**
    * Returns the latest value of the metric, or null when the resource has no such key, so that
    * absence can be asserted.
    */
   private static Double value(Resource resource, String key) {
      try {
         return resource.getLatestDataValue(MetricKey.parseMetricKey(key));
      } catch (NoMatchingMetricKeyFoundException e) {
         return null;
      }
   }

   private static Set<String> names(Set<Resource> resources) {
      return resources.stream().map(Resource::getResourceName).collect(Collectors.toSet());
   }

   private Resource vm(String name) {
      return collection.get(new ResourceKey(name, "VirtualMachine", "VMWARE"));
   }

   @Test
   void scriptsAddMetricsContainersAndRelationships() throws Exception {
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try {
         read(new SuperDuperMetrics(LOGGERS, null),
               "HostSystem {",
               "  (addMetric this \"sdm|vmCount\" (count (allChildren this \"VirtualMachine\")))",
               "  (addMetric this \"sdm|cpuAverage\" (average (getMetric (allChildren this \"VirtualMachine\") \"cpu|usage\")))",
               "  (addRelationship (container \"Linux VMs\" \"VmGroup\" \"SDM\")",
               "     (filter (allChildren this \"VirtualMachine\") vm (== (getStringMetric vm \"guest|os\") \"linux\")))",
               "}").run(collection);
      } finally {
         System.setOut(out);
      }

      // Valid calls pass their functions' own type checks too, so nothing is reported.
      assertFalse(printed.toString().contains("Validate failed"));
      // Three VM children are counted.
      assertEquals(3.0, value(host, "sdm|vmCount"));
      // The average of 10, 20 and 60 is 30.
      assertEquals(30.0, value(host, "sdm|cpuAverage"));
      Resource group = collection.get(new ResourceKey("Linux VMs", "VmGroup", "SDM"));
      // The container created by the script overrides auto-discovery.
      assertTrue(group.overridesAutoDiscovery());
      // The comparison with "linux" ignores case, so vm1 (linux) and vm2 (Linux) join the group
      // while vm3 (windows) does not.
      assertEquals(new HashSet<>(Arrays.asList("vm1", "vm2")), names(group.getChildren()));
      // The container is added as a second parent beside h1, and vm3 keeps h1 alone.
      assertEquals(new HashSet<>(Arrays.asList("h1", "Linux VMs")), names(vm("vm1").getParents()));
      assertEquals(Collections.singleton("h1"), names(vm("vm3").getParents()));
   }

   @Test
   void aScriptThatFailsItsTypeChecksIsDroppedAtParseTime() throws Exception {
      read(new SuperDuperMetrics(LOGGERS, null),
            "HostSystem {",
            "  (addMetric this \"sdm|before\" 1)",
            "  (addMetric this \"sdm|unknown\" (noSuchFunction this))",
            "  (addMetric this \"sdm|after\" 1)",       // the rest of a group is dropped with it
            "}",
            "VirtualMachine { (addMetric this \"sdm|countOfString\" (count \"x\")) }",
            "VirtualMachine { (addMetric this \"sdm|stringLess\" (< (nameOf this) \"b\")) }",
            "VirtualMachine { (addMetric this 5 1) }",
            "VirtualMachine { (addMetric this \"sdm|ok\" 1) }").run(collection);

      // The script before the failing one is kept.
      assertEquals(1.0, value(host, "sdm|before"));
      assertNull(value(host, "sdm|unknown"));
      assertNull(value(host, "sdm|after"));
      for (String name : Arrays.asList("vm1", "vm2", "vm3")) {
         // Only the last VirtualMachine group passes its checks: count of a string, < on two
         // strings and a non-string metric name are all refused.
         assertEquals(1.0, value(vm(name), "sdm|ok"));
         assertEquals(3, (int) vm(name).getDataCount());    // cpu|usage, guest|os and sdm|ok
      }
   }

   @Test
   void malformedGroupsAreReportedAndTheOtherGroupsStillRun() throws Exception {
      read(new SuperDuperMetrics(LOGGERS, null),
            "HostSystem { (addMetric this \"sdm|before\" 1) ) }",    // a closing parenthesis too many
            "VirtualMachine { ( }",                                    // an opening one at the end
            "HostSystem (addMetric this \"sdm|noBrace\" 1) }",        // no opening brace
            "VirtualMachine { (addMetric this \"sdm|ok\" 1) }",
            "HostSystem { (addMetric this \"sdm|unclosed\" 1)").run(collection);   // no closing brace

      // The group with one closing parenthesis too many still runs its complete script.
      assertEquals(1.0, value(host, "sdm|before"));
      // A group without an opening brace, and one never closed, add nothing.
      assertNull(value(host, "sdm|noBrace"));
      assertNull(value(host, "sdm|unclosed"));
      // A valid group after the malformed ones still runs.
      assertEquals(1.0, value(vm("vm1"), "sdm|ok"));
   }

   @Test
   void filterBindsEachResourceForNumberAndStringComparisons() throws Exception {
      read(new SuperDuperMetrics(LOGGERS, null),
            "HostSystem {",
            "  (addMetric this \"sdm|cheap\" (count (filter (allChildren this \"VirtualMachine\") vm",
            "     (< (sum (getMetric vm \"cpu|usage\")) 50))))",
            "  (addMetric this \"sdm|hostOfThree\" (count (filter this h (== (count (allChildren h)) 3))))",
            "  (addMetric this \"sdm|named\" (count (filter (allChildren this) r (== (nameOf r) \"VM2\"))))",
            "}").run(collection);

      // The VMs with cpu below 50 are those at 10 and 20, which gives 2; the one at 60 is left
      // out.
      assertEquals(2.0, value(host, "sdm|cheap"));
      // filter also accepts the single resource this: h1 has 3 children, so it passes and the
      // count is 1.
      assertEquals(1.0, value(host, "sdm|hostOfThree"));
      // "VM2" matches vm2 because the name comparison ignores case.
      assertEquals(1.0, value(host, "sdm|named"));
   }

   @Test
   void kindsOutsideTheLocalKindsComeFromTheHost() throws Exception {
      String url = "https://localhost/sdm-test/suite-api/";
      // The client needs ALIVE_BASE with a user directory, so one is created here only when the
      // property is unset.
      if (System.getProperty("ALIVE_BASE") == null) {
         Files.createDirectories(dir.resolve("alive/user"));
         System.setProperty("ALIVE_BASE", dir.resolve("alive").toString());
      }
      InMemoryHost suite = InMemoryHost.at(url);
      suite.addUser("sdm", "secret");
      // On the host, h1 has children ds1, ds2 and vmRemote and parents c1 and f1, and f1 in turn
      // has the parent f2.
      ResourceDto h1 = suite.putResource("VMWARE", "HostSystem", "h1", Collections.emptyMap());
      for (String kindAndName : Arrays.asList("Datastore/ds1", "Datastore/ds2", "VirtualMachine/vmRemote")) {
         String[] parts = kindAndName.split("/");
         suite.addRelationship(h1, suite.putResource("VMWARE", parts[0], parts[1], Collections.emptyMap()));
      }
      ResourceDto f1 = suite.putResource("VMWARE", "Folder", "f1", Collections.emptyMap());
      suite.addRelationship(suite.putResource("VMWARE", "Cluster", "c1", Collections.emptyMap()), h1);
      suite.addRelationship(f1, h1);
      suite.addRelationship(suite.putResource("VMWARE", "Folder", "f2", Collections.emptyMap()), f1);
      SuiteAPIClient client = new SuiteAPIClient(LOGGERS, new SuiteAPICredential("sdm", "secret", url));

      // VirtualMachine is a local kind, so its children are taken from the collection, while
      // Datastore, Cluster and Folder are asked of the host.
      read(new SuperDuperMetrics(LOGGERS, client, Collections.singleton("VirtualMachine")),
            "HostSystem {",
            "  (addMetric this \"sdm|datastores\" (count (children this \"Datastore\")))",
            "  (addMetric this \"sdm|vms\" (count (children this \"VirtualMachine\")))",
            "  (addMetric this \"sdm|clusters\" (count (parents this \"Cluster\")))",
            "  (addRelationship (recursiveParents this \"Folder\") this)",
            "}").run(collection);

      // The two datastores come from the host.
      assertEquals(2.0, value(host, "sdm|datastores"));
      // The 3 local VMs are counted, not the single vmRemote held by the host.
      assertEquals(3.0, value(host, "sdm|vms"));            // local kind: the host is not asked
      assertEquals(1.0, value(host, "sdm|clusters"));
      // Walking the folders up from h1 through f1 to f2 makes only f2 a parent of the local host;
      // f1 is not added.
      assertEquals(Collections.singleton("f2"), names(host.getParents()));
   }

   @Test
   void eachRunExecutesAtMostTheScriptLimit() throws Exception {
      // A limit of 2 and an empty set of local kinds.
      SuperDuperMetrics sdm = read(new SuperDuperMetrics(LOGGERS, null, new HashSet<String>(), 2),
            "VirtualMachine { (addMetric this \"sdm|seen\" 1) }");
      Set<Resource> vms = host.getChildren();
      MetricKey seen = MetricKey.parseMetricKey("sdm|seen");

      // With a limit of 2, the first run reaches only two of the three VMs.
      sdm.run(collection);
      // Exactly two VMs received the metric in the first run.
      assertEquals(2, vms.stream().filter(vm -> !Iterables.isEmpty(vm.getLocalData(seen))).count());
      sdm.run(collection);                                   // the rest of the queue, nothing new
      for (Resource vm : vms) {
         assertEquals(1, Iterables.size(vm.getLocalData(seen)));
      }
      sdm.run(collection);                                   // queue empty: all scripts again
      for (Resource vm : vms) {
         assertEquals(2, Iterables.size(vm.getLocalData(seen)));
      }
   }
}
