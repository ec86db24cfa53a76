package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIClient;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.AddRelationship;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/* Responsible for reading in all SDM scripts and running them */
public class SuperDuperMetrics {
   /* Max scripts to execute before releasing the thread.  Note that this can be overridden using setter method. */
   private int maxScriptsPerExecution;


   /**
    * Scripts whose top-level class is in this list are skipped when relationship updates are off.
    * Only the outer functor's class is checked.
    */
   private static final List<Class<?>> RELATIONSHIP_FUNCTORS = getRelationshipFunctors();

   /* Data members */
   private Parser parser;
   private Logger logger;
   private RuntimeEnvironment runtimeEnvironment;
   /**
    * The queue persists across runs, so a large batch is worked off over several calls.
    */
   private Queue<FunctorResourceBooleanTriplet> queue = new LinkedList<>();
   private boolean firstExecution;


   public SuperDuperMetrics(AdapterLoggerFactory loggerFactory, SuiteAPIClient suiteAPIClient) {
      this(loggerFactory, suiteAPIClient, new HashSet<String>());
   }

   @SuppressWarnings("WeakerAccess")
   public SuperDuperMetrics(AdapterLoggerFactory loggerFactory,
                            SuiteAPIClient suiteAPIClient,
                            Set<String> localResourceKinds) {
      // With Integer.MAX_VALUE, the first run executes every queued script at once.
      this(loggerFactory, suiteAPIClient, localResourceKinds, Integer.MAX_VALUE);
   }

   public SuperDuperMetrics(AdapterLoggerFactory loggerFactory,
                            SuiteAPIClient suiteAPIClient,
                            Set<String> localResourceKinds,
                            int maxScriptsPerExecution) {
      logger = loggerFactory.getLogger(SuperDuperMetrics.class);
      logger.info("Creating SDM with maximum scripts per execution [" + maxScriptsPerExecution + "]");
      this.maxScriptsPerExecution = maxScriptsPerExecution;
      this.runtimeEnvironment = new RuntimeEnvironment(loggerFactory, suiteAPIClient, localResourceKinds);
      this.parser = new Parser(loggerFactory, runtimeEnvironment);
      firstExecution = true;
   }

   /* Read in SDM files from the specified script directory */
   public void read(String scriptDirectory) {
      File dir = new File(scriptDirectory);
      if (!dir.exists()) {
         logger.debug("Script directory " + dir.getAbsolutePath() + " does not exist.  Creating it now.");
         // A missing directory is created and nothing is read from it; scripts added later are
         // picked up on the next read.
         dir.mkdirs();
         return;
      }

      FilenameFilter filter = new FilenameFilter() {
         @Override
         public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(".sdm");
         }
      };

      // Only files ending in .sdm, in any letter case, are parsed. An unreadable file is logged
      // and skipped.
      for (File file: dir.listFiles(filter)) {
         logger.debug("Reading script file " + file.getAbsolutePath());
         try {
            parser.parse(file);
         }
         catch (FileNotFoundException e) {
            logger.error(e.getLocalizedMessage());
            logger.debug("Stack trace:", e);
         }
      }
   }

   /**
    * Use run() instead.
    */
   @Deprecated
   public void execute(ResourceCollection rc) throws InterruptedException {
      run(rc, true);
   }

   /**
    * Use run() instead.
    */
   @Deprecated
   public void execute(ResourceCollection rc, boolean updateRelationships) throws InterruptedException {
      run(rc, updateRelationships);
   }

   /**
    * Convenience method for run(ResourceCollection, true);
    */
   public void run(ResourceCollection rc) throws InterruptedException {
      run(rc, true);
   }

   /**
    * Run the SDM scripts or execute the next chunk queued from an earlier execution.
    * If the queue is not empty, this will simply execute the next chunk of scripts without
    * adding any new scripts.
    * If the queue is empty, this method will queue all SDM scripts and then execute the first chunk.
    */
   public void run(ResourceCollection rc, boolean updateRelationships) throws InterruptedException {
      // While earlier work is pending, no new scripts are queued. The resource collection passed
      // in is used only as the environment for the remaining entries.
      if (!queue.isEmpty()) {
         int queueSize = queue.size();
         logger.info("SDM already has " + queueSize + " requests queued. Not adding additional items until queue is cleared.");
         logger.info("Executing the next " + maxScriptsPerExecution + " script(s).");
         executeNextChunk(rc);
         logger.info("Finished executing " + (queueSize - queue.size()) + " script(s).");
         return;
      }
      logger.info("SDM queue is empty. Adding scripts.");
      // Add all the SDM scripts to the queue.
      // De-reference to ensure iteration is completed and no ConcurrentModificationExceptions are thrown.
      List<Resource> resources = new ArrayList<>(rc.getResources());
      for (Resource resource: resources) {
         String rk = resource.getResourceKind();
         Collection<Functor> scripts = parser.getFunctions(rk);
         if (scripts != null) {
            logger.debug("Adding " + scripts.size() + " scripts for resource " + resource.getResourceName() + " of kind " + resource.getResourceKind() + " to the queue.");
            for (Functor script: scripts) {
               logger.debug("Adding script " + script.getClass() + " to the queue.");
               // Each entry records its own relationship flag, so a queued entry keeps the flag of
               // the run that queued it.
               queue.add(new FunctorResourceBooleanTriplet(script, resource, updateRelationships));
            }
         }
         // This checks for interruption once per resource. Entries already queued remain for the
         // next run.
         if (Thread.interrupted()) {
            logger.info("SDM thread was interrupted before all scripts finished.");
            throw new InterruptedException();
         }
      }
      logger.info("Finished adding " + queue.size() + " script(s) to the queue. Executing the next " + maxScriptsPerExecution + " now.");
      executeNextChunk(rc);
      logger.info("Finished executing the next chunk.");
      // After the first full pass, the limit drops to 100 per call. This also overrides any value
      // set through setMaxScriptsPerExecution before the first run.
      if (firstExecution) {
         // Throttle down the number of scripts per execution after the first run.
         maxScriptsPerExecution = 100;
         logger.info("First SDM execution complete. Throttling down to " + maxScriptsPerExecution + " scripts per execution.");
         firstExecution = false;
      }
   }

   /**
    * Convenience method for changing the scripts per execution setting from other classes
    */
   public void setMaxScriptsPerExecution(int scriptsPerExecution) {
      logger.info("Max SDM scripts per execution set to [" + scriptsPerExecution + "].");
      this.maxScriptsPerExecution = scriptsPerExecution;
   }

   /**
    * Executes the next chunk of queued scripts.
    * Will not execute additional scripts than the maximum number of allowed scripts per execution.
    */
   private void executeNextChunk(ResourceCollection rc) throws InterruptedException {
      /* Any runtime information not in scope for the SuperDuperMetrics class
       * is held by the runtime environment.
       */
      runtimeEnvironment.setResourceCollection(rc);
      Set<FunctorResourceBooleanTriplet> scriptsOnThisChunk = getNextChunkScripts();

      for (FunctorResourceBooleanTriplet functorResourceBooleanTriplet : scriptsOnThisChunk) {
         Functor script = functorResourceBooleanTriplet.getFunctor();
         Resource resource = functorResourceBooleanTriplet.getResource();
         Boolean updateRelationships = functorResourceBooleanTriplet.getBool();
         logger.debug("Attempting to execute script " + script.getClass() + " for resource " + resource.getResourceName() + " of kind " + resource.getResourceKind());
         execute(resource, script, updateRelationships);
      }
   }

   private void execute(Resource resource, Functor script, boolean updateRelationships) throws InterruptedException {
      // Each script starts with no variables and with this resource bound to "this".
      runtimeEnvironment.clearVariables();
      runtimeEnvironment.setThisResource(resource);
      try {
         if (!updateRelationships && RELATIONSHIP_FUNCTORS.contains(script.getClass())) {
            logger.debug("Skipping <" + script.getClass() + "> for <" + resource.getResourceName() + "> because relationships are disabled for this collection.");
            return;
         }
         script.eval();
      } catch (Exception e) {
         logger.error("Caught Runtime Exception in SuperDuperMetric: " + script.getClass());
         logger.debug("Stacktrace:", e);
      }
      // Interruption is checked after every script. Entries not yet run in this chunk are already
      // removed from the queue and are lost.
      if (Thread.interrupted()) {
         throw new InterruptedException();
      }
   }

   private static List<Class<?>> getRelationshipFunctors() {
      List<Class<?>> relationshipFunctors = new ArrayList<>();
      relationshipFunctors.add(AddRelationship.class);
      return relationshipFunctors;
   }

   /**
    * Get the next classes of scripts up to maxScriptsPerExecution items long.
    */
   private Set<FunctorResourceBooleanTriplet> getNextChunkScripts() {
      // This is a HashSet, so the chunk runs in no particular order, not queue order. The triplet
      // keeps identity equality, so no entries collapse.
      HashSet<FunctorResourceBooleanTriplet> nextChunk = new HashSet<>();
      // A limit of zero or less returns an empty chunk and leaves the queue untouched.
      for (int i = 0; i < maxScriptsPerExecution; i++) {
         FunctorResourceBooleanTriplet next = queue.poll();
         if (next == null) {
            // Queue is now empty.
            return nextChunk;
         }
         nextChunk.add(next);
      }
      return nextChunk;
   }

   private class FunctorResourceBooleanTriplet {
      private final Functor functor;
      private final Resource resource;
      private final Boolean bool;


      public FunctorResourceBooleanTriplet(Functor functor, Resource resource, Boolean bool) {

         this.functor = functor;
         this.resource = resource;
         this.bool = bool;
      }

      public Functor getFunctor() {
         return functor;
      }

      public Resource getResource() {
         return resource;
      }

      public Boolean getBool() {
         return bool;
      }
   }
}
