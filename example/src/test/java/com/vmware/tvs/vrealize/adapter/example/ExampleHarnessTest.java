/*
 * Runs IntegrationTestMain on the example: once in this JVM on the module's own config, and twice
 * in child JVMs on generated config directories. runHarness writes the adapter info and test yml
 * next to a copy of describe.yml, and returns the child's exit code and merged output. The tests
 * check that output for the tester's error and for an action run. ActionAdapter adds action
 * support whose status check succeeds only for a reboot value.
 */
package com.vmware.tvs.vrealize.adapter.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.integrien.alive.common.adapter3.action.ActionParam;
import com.integrien.alive.common.adapter3.action.ActionResult;
import com.integrien.alive.common.adapter3.action.ActionResult.ActionStatus;
import com.integrien.alive.common.adapter3.action.ActionableAdapterInterface;
import com.vmware.tvs.vrealize.adapter.core.IntegrationTestMain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IntegrationTestMain on the example's config/ (cwd is the example module). */
class ExampleHarnessTest {

   /** The example pack with one action that is in progress once, then completed. */
   public static class ActionAdapter extends ExampleAdapter implements ActionableAdapterInterface {
      public ActionAdapter(String instanceName, Integer instanceId) {
         super(instanceName, instanceId);
      }

      @Override
      public ActionResult onAction(ActionParam actionParam) {
         // The action never finishes in this call; its final status comes only from
         // checkActionStatus.
         return new ActionResult(ActionStatus.IN_PROGRESS);
      }

      @Override
      public ActionResult checkActionStatus(ActionResult actionResult, ActionParam actionParam) {
         // Reads the first value of the first parameter group. The harness test passes mode reboot
         // there, which gives COMPLETED; any other value gives FAILED.
         Object value = actionParam.getMethodInstance().getResourceParameterGroups().get(0).getParameterValues().get(0).getValue();
         return new ActionResult("reboot".equals(value) ? ActionStatus.COMPLETED : ActionStatus.FAILED);
      }
   }

   @Test
   void harnessStagesPassOnTheExample() throws Exception {
      IntegrationTestMain main = new IntegrationTestMain();
      // setUp runs first, and each stage then runs on the harness it prepared.
      main.setUp();
      assertTrue(main.testOnTest());
      assertTrue(main.testCurrentMetrics(1));
      assertTrue(main.testHistoricMetrics());
   }

   /** Runs IntegrationTestMain in its own JVM on a config/ in dir; returns exit code and output. */
   private static String[] runHarness(Path dir, String entryClass, String testYml) throws Exception {
      Files.createDirectories(dir.resolve("config/adapter_config"));
      Files.copy(new File("config/adapter_config/describe.yml").toPath(), dir.resolve("config/adapter_config/describe.yml"));
      // Swapping the entry class here is how the two runs pick ExampleAdapter or ActionAdapter on
      // the same describe.yml.
      Files.write(dir.resolve("config/adapter_info.yml"), Arrays.asList(
            ":adapter_entry_class: " + entryClass, ":adapter_kind_key: ExampleAdapter"));
      Files.write(dir.resolve("config/test.yml"), testYml.getBytes(StandardCharsets.UTF_8));
      // The child gets this JVM's class path plus its ALIVE_BASE and ADAPTER_HOME, and runs in dir
      // so it reads dir/config rather than the module's config.
      Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-DALIVE_BASE=" + System.getProperty("ALIVE_BASE"), "-DADAPTER_HOME=" + System.getProperty("ADAPTER_HOME"),
            "-cp", System.getProperty("java.class.path"), IntegrationTestMain.class.getName())
            .directory(dir.toFile()).redirectErrorStream(true).start();
      // Output is read to the end before waitFor, since waiting first could stall the child on a
      // full pipe.
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // The exit code comes first in the array and the output second.
      return new String[] {String.valueOf(process.waitFor()), output};
   }

   @Test
   void harnessExitsOneWithTheTestersErrorAndRunsActions(@TempDir Path dir) throws Exception {
      String samples = new File("samples/samples.csv").getAbsolutePath();
      String[] missing = runHarness(dir.resolve("missing"), ExampleAdapter.class.getName(),
            ":identifiers:\n  :samples_file: " + samples + ".gone\n:credentials: {}\n");
      assertEquals("1", missing[0], missing[1]);
      assertTrue(missing[1].contains("Error: Cannot read the samples file [" + samples + ".gone]"), missing[1]);

      String[] actions = runHarness(dir.resolve("actions"), ActionAdapter.class.getName(),
            ":identifiers:\n  :samples_file: " + samples + "\n:credentials: {}\n"
                  + ":actions:\n  - :methodName: restart\n    :fields:\n      - :key: mode\n        :value: reboot\n");
      assertEquals("0", actions[0], actions[1]);
      assertTrue(actions[1].contains("Running action method: restart"), actions[1]);
      assertTrue(actions[1].contains("Action exited with status: COMPLETED"), actions[1]);
   }
}
