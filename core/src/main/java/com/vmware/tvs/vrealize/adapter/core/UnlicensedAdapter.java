/*
 * Builds an abstract adapter base that plugs subclass-supplied testers, discoverers and live and
 * historical collectors into the platform's configure, test, discover and collect callbacks.
 * onConfigure rebuilds every collaborator from the subclass factory methods, and onTest and
 * onDiscover call it before doing their work. onCollect relies on those collaborators being in
 * place. On each cycle it may rediscover, then keeps only monitored resources and picks historical
 * or live mode from the HistoricalCollectionManager. It writes metrics into the metric cache and
 * events, new resources and relationships into the inherited collectResult, then flushes the cache
 * and logs running duration statistics. The relationship throttler's last full resource collection
 * is shared state, read again when relationship property metrics are rebuilt.
 */
package com.vmware.tvs.vrealize.adapter.core;

import com.integrien.alive.common.adapter3.AdapterBase;
import com.integrien.alive.common.adapter3.DiscoveryParam;
import com.integrien.alive.common.adapter3.DiscoveryResult;
import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricDataCache;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.Relationships;
import com.integrien.alive.common.adapter3.ResourceCollectResult;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.ResourceStatus;
import com.integrien.alive.common.adapter3.TestParam;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.adapter3.describe.MultiLanguageDescriptionsDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindDescribe;
import com.integrien.alive.common.adapter3.events.ExternalEvent;
import com.integrien.alive.common.adapter3.events.ExternalEventData;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException;
import com.vmware.tvs.vrealize.adapter.core.collection.historical.HistoricalCollectionExecutor;
import com.vmware.tvs.vrealize.adapter.core.collection.historical.HistoricalCollectionManager;
import com.vmware.tvs.vrealize.adapter.core.collection.historical.HistoricalCollector;
import com.vmware.tvs.vrealize.adapter.core.collection.live.LiveCollectionExecutor;
import com.vmware.tvs.vrealize.adapter.core.collection.live.LiveCollector;
import com.vmware.tvs.vrealize.adapter.core.configuration.Constants;
import com.vmware.tvs.vrealize.adapter.core.configuration.PropertiesFile;
import com.vmware.tvs.vrealize.adapter.core.configuration.VersionDotTxt;
import com.vmware.tvs.vrealize.adapter.core.data.RelationshipDeltas;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.discovery.Discoverer;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIClient;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPICredential;
import com.vmware.tvs.vrealize.adapter.core.extensions.throttling.RelationshipThrottler;
import com.vmware.tvs.vrealize.adapter.core.test.TestException;
import com.vmware.tvs.vrealize.adapter.core.test.Tester;
import com.vmware.vcops.common.l10n.LocalizedMsg;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses supply the adapter directory, the rediscovery test and the factory methods below.
 * Hooks such as useBuiltinSuiteApiClient, shouldProcessRelationships, filterUnmonitoredResources
 * and processMetrics can be overridden to change the shared collection flow.
 */
public abstract class UnlicensedAdapter extends AdapterBase {

  protected final Logger logger;
  protected final Integer instanceId;
  /**
   * Created only for instances constructed with a non-null name. Metric and relationship
   * processing write into it, and onCollect flushes it once at the end of every cycle, whether or
   * not collection failed.
   */
  protected MetricDataCache metricDataCache;
  /**
   * Created in onConfigure only for a positive instance id. It supplies the historical cadence
   * decision and the interval start time, and records the last collection time after each
   * successful cycle.
   */
  private HistoricalCollectionManager historicalCollectionManager;
  protected SuiteAPIClient suiteAPIClient;
  /**
   * True for instances built by the no-argument constructor; such instances get no metric cache.
   */
  protected final boolean testOrDiscovery;

  private Tester tester;
  private Discoverer discoverer;
  /**
   * Stays null when the subclass returns no historical collector, and historical mode is then
   * never chosen.
   */
  private HistoricalCollectionExecutor historicalCollector;
  /**
   * Rebuilt on every onConfigure; onDiscard stops it together with the historical executor.
   */
  private LiveCollectionExecutor liveCollector;
  private boolean autoDiscoveryEnabled;

  /**
   * Incremented at the very start of onCollect, so the value logged and used in the statistics
   * already includes the cycle in progress. Relationship processing is never triggered by
   * shouldProcessRelationships on cycle one.
   */
  protected int collectionCount;
  /**
   * Default 500. It is handed to the throttler at construction and pushed again with
   * updateMaxChunkSize before every throttled fetch, so a subclass may change it between cycles.
   */
  protected int maximumRelationshipsPerCollection;
  /**
   * Cap on events added per processEvents call, summed across all resources in that call.
   */
  protected int maximumEventsPerCollection;

  /**
   * Running sum and sum of squares of cycle durations in seconds. Together they give the mean and
   * sample standard deviation without keeping each duration.
   */
  private double collectionDurationSum;
  private double collectionDurationSumOfSquares;
  /**
   * Starts at Double.MAX_VALUE so the first cycle's duration always becomes the minimum.
   */
  private double collectionDurationMin;
  private double collectionDurationMax;
  /**
   * Starts true and is cleared the first time the relationship block in onCollect runs. After
   * that, relationships are processed only when the collector or a discovery result asks for it.
   */
  protected boolean forceProcessRelationships;
  /**
   * Boxed, and unboxed in processRelationships; when false, deleted relationship deltas are
   * ignored.
   */
  private Boolean processDeletedRelationships;
  /**
   * Wraps the live relationship fetch, splitting the result into new and deleted deltas of bounded
   * size, and keeps the last full resource collection for later lookups.
   */
  private final RelationshipThrottler relationshipThrottler;

  /**
   * Passes a null name, which marks the instance as test or discovery, and id -1, which keeps
   * onConfigure from creating a historical collection manager.
   */
  public UnlicensedAdapter() {
    this(null, -1);
  }

  public UnlicensedAdapter(String instanceName, Integer instanceId) {
    super(instanceName, instanceId);
    this.instanceId = instanceId;
    this.logger = this.getAdapterLoggerFactory().getLogger(UnlicensedAdapter.class);

    // A null instance name comes only from the no-argument constructor, which is used for test and
    // discovery calls; those instances get no metric cache.
    this.testOrDiscovery = (instanceName == null);
    this.tester = null;
    this.discoverer = null;
    this.liveCollector = null;
    this.historicalCollector = null;
    this.autoDiscoveryEnabled = false;
    this.suiteAPIClient = null;

    this.collectionCount = 0;
    this.maximumRelationshipsPerCollection = 500;
    this.maximumEventsPerCollection = Integer.MAX_VALUE;
    this.collectionDurationSum = 0;
    this.collectionDurationSumOfSquares = 0;
    this.collectionDurationMin = Double.MAX_VALUE;
    this.collectionDurationMax = 0;

    // Test and discovery instances skip the cache, so they must not reach code that caches or
    // flushes metrics.
    if (!this.testOrDiscovery) this.metricDataCache = new MetricDataCache(this, 15, 1);

    this.forceProcessRelationships = true;
    this.processDeletedRelationships = true;
    // The limit read here is whatever getMaxRelationshipsPerCollection returns during
    // construction; onCollect refreshes it before each use.
    this.relationshipThrottler = new RelationshipThrottler(
        getAdapterLoggerFactory(),
        true,
        getMaxRelationshipsPerCollection());
  }

  @Override
  public void onDiscard() {
    logger.info("Discarding this adapter instance.");
    if (this.liveCollector != null) {
      this.liveCollector.stop();
    }
    if (this.historicalCollector != null) {
      this.historicalCollector.stop();
    }
    super.onDiscard();
  }

  /**
   * A client injected here before onConfigure stops the built-in client from being created there.
   */
  public void setSuiteAPIClient(SuiteAPIClient suiteAPIClient) {
    this.suiteAPIClient = suiteAPIClient;
  }

  protected abstract String getAdapterDirectory();

  /**
   * Called at the start of every onCollect; returning true runs a full discovery into this cycle's
   * collect result.
   */
  protected abstract boolean needRediscovery(ResourceConfig adapter, Collection<ResourceConfig> resources);

  /**
   * Returning false, with no client injected, leaves suiteAPIClient null after configuration.
   */
  protected boolean useBuiltinSuiteApiClient() {
    return true;
  }

  @Override
  public void onConfigure(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource) {
    logger.info("Starting configuration.");
    // Clearing first means that if a later step throws, the collaborators from an earlier
    // configuration are not left in use.
    this.tester = null;
    this.discoverer = null;
    this.liveCollector = null;
    this.historicalCollector = null;

    createWorkDirectory();

    // The built-in client is created only once per instance, because a client that already exists,
    // built-in or injected, is kept across later configurations.
    if (this.suiteAPIClient == null && useBuiltinSuiteApiClient()) {
      this.suiteAPIClient = new SuiteAPIClient(
        this.adapterLoggerFactory,
        SuiteAPICredential.getSuiteApiAdapterCredential(this.getAdapterConfig()));
    }

    this.configure(resourceStatus, adapterInstanceResource);
    this.tester = this.getTester(resourceStatus, adapterInstanceResource);
    this.discoverer = this.getDiscoverer(resourceStatus, adapterInstanceResource);

    HistoricalCollector historicalDataCollector =
        this.getHistoricalDataCollector(resourceStatus, adapterInstanceResource);
    // A null historical collector disables historical mode, and onCollect then never consults the
    // manager's cadence.
    if (historicalDataCollector == null) {
      this.historicalCollector = null;
    } else {
      this.historicalCollector = new HistoricalCollectionExecutor(
        this.adapterLoggerFactory,
        historicalDataCollector);
    }

    // The live executor is created on every configuration, whatever the subclass factory returns.
    this.liveCollector = new LiveCollectionExecutor(
      this.adapterLoggerFactory,
      this.getLiveDataCollector(resourceStatus, adapterInstanceResource));

    this.autoDiscoveryEnabled =
        this.getAutoDiscoveryEnabled(resourceStatus, adapterInstanceResource);

    // The version file is read and logged on every configuration, including the ones run for test
    // and discovery.
    logAdapterInformation();

    // Instances built with the no-argument constructor (id -1) or a null id get no manager.
    if (this.instanceId != null && this.instanceId > 0) {
      this.historicalCollectionManager = new HistoricalCollectionManager(this.adapterLoggerFactory,
                                                                         this.instanceId,
                                                                         this.getWorkDirectoryPath(),
                                                                         this.getConfDirectoryPath(),
                                                                         this.getMonitoringInterval());
    }

    logger.info("Finished configuration.");
  }

  public int getMaxRelationshipsPerCollection() {
    return maximumRelationshipsPerCollection;
  }

  /**
   * Applies to every later processRelationships call; the constructor's default is true.
   */
  public void setProcessDeletedRelationships(boolean processDeletedRelationships) {
    this.processDeletedRelationships = processDeletedRelationships;
  }

  public abstract void configure(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource);
  public abstract Tester getTester(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource);
  public abstract Discoverer getDiscoverer(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource);
  public abstract HistoricalCollector getHistoricalDataCollector(
      ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource);
  public abstract LiveCollector getLiveDataCollector(
      ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource);
  public abstract boolean getAutoDiscoveryEnabled(ResourceStatus resourceStatus, ResourceConfig adapterInstanceResource);

  @Override
  public AdapterDescribe onDescribe() {
    // Load the default adapter instance describe xml file
    return AdapterDescribe.make(Constants.getAdapterHome() + 
      File.separator + getAdapterDirectory() + 
      File.separator + "conf" +
        File.separator + "describe.xml");
  }

  @Override
  public boolean onTest(TestParam testParam) {
    logger.info("Starting test.");
    ResourceConfig adapterInstanceResource = testParam.getAdapterConfig().getAdapterInstResource();
    this.onConfigure(new ResourceStatus(adapterInstanceResource, adapterInstanceResource), adapterInstanceResource);

    if (this.tester == null) {
      testParam.setErrorMsg("This adapter does not have test functionality.");
      logger.info("This adapter does not have test functionality.");
      return false;
    }

    try {
      this.tester.test(testParam);
    } catch (TestException e) {
      testParam.setErrorMsg(e.getMessage());
      logger.error("Test failed: " + e.getMessage());
      return false;
    }
    logger.info("Test passed.");
    return true;
  }

  @Override
  public DiscoveryResult onDiscover(DiscoveryParam param) {
    logger.info("Starting discovery.");
    ResourceConfig adapterInstanceResource = param.getAdapterInstResource();
    this.onConfigure(new ResourceStatus(adapterInstanceResource, adapterInstanceResource), adapterInstanceResource);

    DiscoveryResult discoveryResult = this.internalDiscover(param, new DiscoveryResult(adapterInstanceResource));
    logger.info(
      "Finished discovery. Found " + discoveryResult.getNumberOfResources() + " resources.");
      
    return discoveryResult;
  }

  /**
   * Relationships from every resource gather in one object that is added only after the loop. If
   * an exception stops the loop, the resources already added and the relationships gathered so far
   * are still returned.
   */
  private DiscoveryResult internalDiscover(DiscoveryParam param, DiscoveryResult discoveryResult) {
    // Iterate through resources
    Relationships relationships = new Relationships();
    try {
      Collection<Resource> allResources = this.discoverer.getResources(param).getResources();
      for (Resource currentResource : allResources) {

        // Skip any resources which are stopped or in maintenance
        if (this.adapterCache.getStoppedResource(currentResource.getResourceKey()) != null) {
          logger.debug("Skipping discovery of " + currentResource.getResourceKind() + " [" + 
            currentResource.getResourceName() + "] because it's stopped or in maintenance mode.");
            continue;
        }

        // Build ResourceConfig
        discoveryResult.addResourceKind(currentResource.getResourceKindDescribe(), currentResource.getMultiLanguageDescriptionsDescribe());

        // The && chain short-circuits, so the monitored resource is looked up by key only when a
        // monitored config exists. The name comparison ignores case: monitored "host01" against
        // discovered "HOST01" is not a rename and the full config is added, but "host02" yields a
        // rename record.
        Boolean isResourceRenameAllowed = this.isResourceRenameAllowed(currentResource.getResourceKey());
        Boolean isExistingResource = isResourceRenameAllowed && (getMonitoringResource(currentResource.getResourceConfig()) != null);
        Boolean isChangingName = isExistingResource && !(getMonitoringResource(getMonitoringResource(currentResource.getResourceConfig()).getResourceKey()).getResourceName().equalsIgnoreCase(currentResource.getResourceName()));
        if (isResourceRenameAllowed && isExistingResource && isChangingName) {
          // Generate a lightweight ResourceConfig just containing the identification information + name change
          ResourceConfig currentMonitoredResource = getMonitoringResource(currentResource.getResourceConfig());
          // The rename record carries only the monitored resource's id, adapter kind and resource
          // kind plus the new name.
          ResourceConfig resourceNameRename = new ResourceConfig(currentMonitoredResource.getResourceId());
          resourceNameRename.setAdapterKind(currentMonitoredResource.getAdapterKind());
          resourceNameRename.setResourceKind(currentMonitoredResource.getResourceKind());
          resourceNameRename.setResourceName(currentResource.getResourceName());
          discoveryResult.addRenamedResource(resourceNameRename);
        } else {
          discoveryResult.addResource(currentResource.getResourceConfig());
        }

        // Get all of the resource parents
        for (Resource parentResource : currentResource.getParents()) {
          ArrayList<ResourceKey> parentChildren = new ArrayList<>();
          parentChildren.add(currentResource.getResourceKey());
          relationships.addRelationships(parentResource.getResourceKey(), parentChildren);
        }

        // Get all of the resource children
        ArrayList<ResourceKey> currentResourceChildren =
            new ArrayList<>();
        for (Resource childResource : currentResource.getChildren()) {
          currentResourceChildren.add(childResource.getResourceKey());
        }
        // A resource without children adds no entry.
        if (currentResourceChildren.size() > 0) relationships.addRelationships(currentResource.getResourceKey(), currentResourceChildren);
      }
    } catch (InterruptedException e) {
      // The interrupt flag is restored, so the caller can see that discovery was cut short.
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      logger.error("Caught unexpected exception while trying to discover resources: " + e.getMessage());
      logger.debug(e.getMessage(), e);
    }

    // Runs after both normal completion and a caught exception.
    discoveryResult.addRelationships(relationships);

    return discoveryResult;
  }

  protected boolean managementPackMustBeLicensed() {
    return true;
  }

  @Override
  public void onCollect(ResourceConfig adapter, Collection<ResourceConfig> resources) {
    onCollect(adapter, resources, new ArrayList<Resource>());
  }

  /**
   * The extra resources are merged into the collected set with addReplace after collection. In
   * live mode they then take part in metric, event and relationship processing; in historical mode
   * only in metrics and events.
   */
  public void onCollect(ResourceConfig adapter, Collection<ResourceConfig> resources, List<Resource> tvlResources) {

    // Logging variables
    this.collectionCount ++;
    logger.info("***** Starting collection #" + collectionCount);
    logAdapterInformation();
    long collectionStartTime = System.currentTimeMillis();
    long intervalStartTimeMillis = 0;
    long intervalEndTimeMillis = 0;
    int collectedResourceCount = 0;
    int collectedMetricCount = 0;
    int processedMetricCount = 0;

    // Rediscovery results go into this cycle's collect result.
    if (this.needRediscovery(adapter, resources)) {
      DiscoveryParam discoveryParam = new DiscoveryParam(adapter);
      this.internalDiscover(discoveryParam, collectResult.getDiscoveryResult(true));
    }

    // Only resources that already have a monitoring config are passed to the collectors.
    ResourceCollection monitoredResources = filterUnmonitoredResources(Resource.convert(resources));

    // Get cadence status
    boolean doHistoricalCollection = false;
    // Historical mode needs both a historical collector and a manager decision; otherwise the
    // cycle is live.
    if (this.historicalCollector != null) {
      doHistoricalCollection = this.historicalCollectionManager.historicalCollectionNeeded();
    }
    try {
      // In historical mode the interval comes from the manager, events are read from the returned
      // resources and no relationships are processed. The last collection time becomes the
      // interval end, so the next interval starts there.
      if (doHistoricalCollection) {
        // Get start and end time for the historical collection
        intervalStartTimeMillis = this.historicalCollectionManager.getStartTime();
        intervalEndTimeMillis = this.historicalCollectionManager.getEndTime();

        // Request historical collection of metrics
        ResourceCollection returnedResources = this.historicalCollector.getHistoricMetricsSynchronous(
            adapter,
            monitoredResources,
            intervalStartTimeMillis,
            intervalEndTimeMillis);

        // merge with tvlResources
        for (Resource res : tvlResources) {
          returnedResources.addReplace(res);
        }

        collectedResourceCount += returnedResources.getResources().size();
        collectedMetricCount += returnedResources.metricCount();
        processedMetricCount += processMetrics(adapter, returnedResources);
        processEvents(returnedResources);
        this.historicalCollectionManager.setLastCollectionTimeMillis(intervalEndTimeMillis);
      } else {
        // Get start and end time for the real time collection
        intervalStartTimeMillis = this.historicalCollectionManager.getStartTime();
        // The live interval end is the current time and is used only for the summary log.
        intervalEndTimeMillis = System.currentTimeMillis();

        // Request blocking metric collection
        ResourceCollection returnedResources = this.liveCollector.getCurrentMetricsSynchronous(
            adapter,
            monitoredResources);

        // merge with tvlResources
        for (Resource res : tvlResources) {
          returnedResources.addReplace(res);
        }

        collectedResourceCount += returnedResources.getResources().size();
        collectedMetricCount += returnedResources.metricCount();
        processedMetricCount += processMetrics(adapter, returnedResources);

        // Events are fetched separately for the returned resources, which include the merged extra
        // resources.
        ResourceCollection returnedEvents = this.liveCollector.getEventsAsync(
            adapter,
            returnedResources,
            10,
            this.collectionCount);
        processEvents(returnedEvents);

        boolean shouldProcessRelationships = shouldProcessRelationships();
        logger.info("Considering relationship thread. 'shouldProcessRelationships' is [" + shouldProcessRelationships +
                    "] and 'liveCollector.isRelationshipsTaskRunning()' is [" + this.liveCollector.isRelationshipsTaskRunning() + "].");
        // The block is also entered while the collector reports a relationships task running, even
        // if shouldProcessRelationships is false.
        if (shouldProcessRelationships || this.liveCollector.isRelationshipsTaskRunning()) {
            logger.info("Relationship thread will be started or logged.");
            // Even the above condition was false at the time of the call to processRelationships,
            // if the process has been started already, then we should set this to false so that
            // it can be reevaluated later.
            this.forceProcessRelationships = false;
            // The chunk size is refreshed before each throttled fetch so a changed
            // maximumRelationshipsPerCollection is honoured.
            this.relationshipThrottler.updateMaxChunkSize(getMaxRelationshipsPerCollection());
            RelationshipDeltas relationshipDeltas = this.relationshipThrottler.throttle(() -> {
                ResourceCollection relationships = this.liveCollector.getRelationshipsAsync(
                    adapter,
                    returnedResources,
                    10,
                    this.collectionCount);
                // The cycle check runs only when debug logging is enabled and a result was
                // returned.
                if (relationships != null && logger.isDebugEnabled()) {
                    relationships.hasCycle(logger);
                }
                return relationships;
            });
            processRelationships(relationshipDeltas);
        }

        // Set only when the live cycle completes without an exception.
        this.historicalCollectionManager.setLastCollectionTimeMillis(System.currentTimeMillis());
      }
    } catch (CollectionException e) {
      // On either exception the adapter instance is marked down with the exception's localized
      // message. The method then goes on to flush the cache and log, so failed cycles still count
      // in the statistics.
      String collectionType = (doHistoricalCollection ? "historical" : "live");
      logger.error("Encountered a CollectionException during " + collectionType + " collection.");
      logger.debug("Stack trace:", e);
      setResourceDown(adapter, LocalizedMsg._tr(e.getLocalizedMessage()), System.currentTimeMillis());
    } catch (Exception e) {
        String collectionType = (doHistoricalCollection ? "historical" : "live");
        logger.error("Caught unexpected exception during " + collectionType + " collection.");
      logger.debug("Stack trace:", e);
      setResourceDown(adapter, LocalizedMsg._tr(e.getLocalizedMessage()), System.currentTimeMillis());
    }
    // Flushed after every cycle, including failed ones, so metrics cached before a failure are
    // still sent.
    this.metricDataCache.flushCachedData();

    int numberOfEvents = 0;
    // Events are counted from everything recorded in collectResult for this cycle, not only the
    // events processed above.
    Map<ResourceKey, ResourceCollectResult> resultsMap =
        collectResult.getResourceCollectResultMap();
    for (ResourceCollectResult result : resultsMap.values()) {
      ExternalEventData eventData = result.getEvents();
      if (eventData != null) {
        List<ExternalEvent> events = eventData.getEvents();
        if (events != null) {
          numberOfEvents += events.size();
        }
      }
    }
    logger.info("[SELF-DIAG] Number of events reported by the adapter instance " +
                adapter.getAdapterKind() + ":" +
                adapter.getResourceId() + " is " + numberOfEvents);

    long collectionEndTime = System.currentTimeMillis();
    // Elapsed wall time in seconds, for example 2500 ms gives 2.5.
    float collectionDuration = (float)(collectionEndTime - collectionStartTime) / 1000;
    this.collectionDurationSum += collectionDuration;
    this.collectionDurationSumOfSquares += collectionDuration * collectionDuration;
    if (collectionDuration < collectionDurationMin) {
      collectionDurationMin = collectionDuration;
    }
    if (collectionDuration > collectionDurationMax) {
      collectionDurationMax = collectionDuration;
    }
    // Logging
    logger.info("***** Finished collection # " + this.collectionCount);

    logger.info("* Adapter ID              : " + adapter.getResourceId());
    logger.info("* Collection Duration     : " + collectionDuration + " s");
    if (this.historicalCollector != null) {
      logger.info("* Collection Mode         : " + (doHistoricalCollection ? "Historical" : "Live"));
      logger.info("* Collect Timestamp Start : " + new Date(intervalStartTimeMillis));
      logger.info("* Collect Timestamp End   : " + new Date(intervalEndTimeMillis));
    }
    logger.info("* Resources Collected     : " + collectedResourceCount);
    logger.info("* Metrics Collected       : " + collectedMetricCount);
    logger.info("* Metrics Reported        : " + processedMetricCount);
    logger.info("* Events Reported         : " + numberOfEvents);
    // Logged as None when getDiscoveryResult(false) returns null.
    logger.info("* Discovery Result        : " +
                (collectResult.getDiscoveryResult(false) == null ? "None" : (
                    collectResult.getDiscoveryResult().getNumberOfResources() + " Resources and " +
                    collectResult.getDiscoveryResult().getRelationships().getRelationshipItems().size() +" Relationships")));
    logger.info("* ");
    logger.info("* Collection Duration Statistics");
    logger.info("*     Minimum             : " + (float) collectionDurationMin + " s");
    logger.info("*     Maximum             : " + (float) collectionDurationMax + " s");
    // The float cast applies to the sum before the division; for durations 2.0 and 4.0 the average
    // is 6.0/2 = 3.0.
    logger.info("*     Average             : " + (float) collectionDurationSum/collectionCount + " s");
    // Sample standard deviation computed as sqrt((Σx² − (Σx)²/n)/(n−1)). For 2.0 and 4.0: Σx² = 20
    // and (Σx)²/n = 36/2 = 18, so sqrt(2/1) ≈ 1.414. It is skipped for n = 1, where n−1 would be
    // zero.
    if (this.collectionCount > 1) {
      double collectionDurationSquareOfSums = this.collectionDurationSum * this.collectionDurationSum;
      double standardDeviation = Math.sqrt(
          (this.collectionDurationSumOfSquares - (collectionDurationSquareOfSums/this.collectionCount)) /
              (this.collectionCount - 1));
      logger.info("*     Std Deviation       : " + (float) standardDeviation + " s");
    }
    logger.info("****");
  }

  protected boolean shouldProcessRelationships() {
    // False on the first cycle. After that it is true when the force flag is set, the live
    // collector asks for it, or this cycle already has a discovery result. Such a result can come
    // from rediscovery or from new resources and kinds added by processMetrics, which runs
    // earlier.
    return this.collectionCount > 1 &&
        (this.forceProcessRelationships || this.liveCollector.shouldForceUpdateRelationships() ||
         collectResult.getDiscoveryResult(false) != null);
  }

  /**
   * Keeps only resources for which getMonitoringResource finds a config; an empty input gives an
   * empty collection.
   */
  protected ResourceCollection filterUnmonitoredResources(Collection<Resource> returnedResources) {
    // Build a ResourceCollection of the monitored resources only
    ResourceCollection filteredResources = new ResourceCollection();

    for (Resource collectedResource : returnedResources) {
      if (getMonitoringResource(collectedResource.getResourceConfig()) != null) {
        filteredResources.add(collectedResource);
      }
    }

    // Return the filtered resources collection
    return filteredResources;
  }

  /**
   * Resources of another adapter kind are skipped unless they force processing. New kinds and new
   * resources are registered only with auto-discovery or a per-resource override. A newly added
   * resource reports no metrics in the cycle it is added. The returned count is the sum of
   * processDataForResource results.
   */
  protected int processMetrics(ResourceConfig adapterInstanceResource,
      ResourceCollection returnedResources) {
    if (returnedResources == null) return 0;

    logger.debug("Entering processCollectedMetrics");
    int processedMetricCount = 0;
    for (Resource currentResource : returnedResources) {

      if (!sameAdapterKind(currentResource) &&
          !currentResource.forceProcessingWhenExternalAdapterKind()) {
        logger.debug("Skipping external resource [" + currentResource.getResourceKey() + "] ");
        continue;
      }

      if (isNewResourceKind(currentResource.getAdapterKind(), currentResource.getResourceKind())
          && (this.autoDiscoveryEnabled || currentResource.overridesAutoDiscovery())) {
          addCollectedResourceKind(currentResource);
      }

      // New resources are only added (when discovery allows it); their metrics are not processed
      if (isNewResource(currentResource.getResourceConfig())) {
        if (this.autoDiscoveryEnabled || currentResource.overridesAutoDiscovery()) {
          addCollectedResource(currentResource);
        } else {
          continue;
        }
      } else {
        processedMetricCount += processDataForResource(currentResource);
      }
    }
    logger.debug("Exiting ProcessCollectedMetrics");
    return processedMetricCount;
  }

  private void processEvents(ResourceCollection returnedResources) {
    // A null collection adds nothing; the live path passes the events result straight in.
    if (returnedResources == null) return;

    int events_added = 0;
    int events_skipped = 0;

    for (Resource currentResource : returnedResources) {
      if (!sameAdapterKind(currentResource) &&
          !currentResource.forceProcessingWhenExternalAdapterKind()) continue;

      if (isNewResourceKind(currentResource.getAdapterKind(), currentResource.getResourceKind()) ||
          isNewResource(currentResource.getResourceConfig())) {
        // Rule 1: ignore events from resources that vCOps doesn't know about.
        continue;
      }

      ResourceConfig currentMonitoredResource =
          getMonitoringResource(currentResource.getResourceConfig());
      if (currentMonitoredResource == null) {
        // Rule 2: ignore events from resources that aren't going to display anyways.
        continue;
      }

      // The cap counts across all resources in this call. With a limit of 100 and three resources
      // of 60 events each: the first gives 60, the second 40 with 20 skipped, the third 60
      // skipped, so 80 are reported discarded.
      for (ExternalEvent event : currentResource.getEvents()) {
        // At most maximumEventsPerCollection events are added before skipping starts. With the
        // default of Integer.MAX_VALUE the limit is never reached.
        if (events_added >= this.maximumEventsPerCollection) {
          events_skipped += 1;
          continue;
        }
        events_added ++;
        addEvent(currentMonitoredResource, event);
      }
    }

    if (events_skipped > 0) {
      logger.warn("Maximum events threshold (" + this.maximumEventsPerCollection +
                  ") reached. " + events_skipped + " events discarded.");
    }
  }

  private void processRelationships(RelationshipDeltas relationshipDeltas) {
    // An empty or null delta set leaves the collect result without a discovery result.
    if (relationshipDeltas == null || relationshipDeltas.size() == 0) {
        return;
    }

    DiscoveryResult discoveryResult = collectResult.getDiscoveryResult(true);
    Set<ResourceKey> resourcesWithModifiedRelationships = new HashSet<>();

    for (Map.Entry<ResourceKey, Set<ResourceKey>> entry :
         relationshipDeltas.getNewRelationships().getRelationshipMap().entrySet()) {
      Relationships allRelationships = new Relationships();
      // Relationships are replaced only when the deltas contain the complete set and
      // shouldSetRelationship accepts the parent. Otherwise the children are added to whatever
      // links already exist.
      if (relationshipDeltas.containsAllRelationships() && shouldSetRelationship(entry.getKey())) {
          logger.trace(String.format(
              "Setting (replacing) relationships for resource %s",
              entry.getKey().getResourceName()));
          allRelationships.setRelationships(entry.getKey(), entry.getValue(), getAdapterKind());
      } else {
          logger.trace(String.format(
              "Adding relationships for resource %s",
              entry.getKey().getResourceName()));
          allRelationships.addRelationships(entry.getKey(), entry.getValue());
      }

      // Both the parent and every child are marked, so each one's relationship property metrics
      // are rebuilt below; the set keeps each key once.
      resourcesWithModifiedRelationships.add(entry.getKey());
      resourcesWithModifiedRelationships.addAll(entry.getValue());
      discoveryResult.addRelationships(allRelationships);
    }

    // Deleted links are removed per parent in their own Relationships object and marked in the
    // same way as new ones.
    if (this.processDeletedRelationships) {
        for (Map.Entry<ResourceKey, Set<ResourceKey>> entry :
             relationshipDeltas.getDeletedRelationships().getRelationshipMap().entrySet()) {
          logger.trace(String.format(
                  "Processing deleted relationships for resource %s",
                  entry.getKey().getResourceName()));
          Relationships allRelationships = new Relationships();
          allRelationships.removeRelationships(entry.getKey(), entry.getValue());

          resourcesWithModifiedRelationships.add(entry.getKey());
          resourcesWithModifiedRelationships.addAll(entry.getValue());
          discoveryResult.addRelationships(allRelationships);
        }
    }

    for (ResourceKey resourceKey : resourcesWithModifiedRelationships) {
        logger.trace(String.format(
                "Processing changed relationships for resource %s",
                resourceKey.getResourceName()));
        processRelationshipDataForResource(resourceKey);
    }
  }

  protected boolean shouldSetRelationship(ResourceKey resourceKey) {
      // Accepts only resources found in the throttler's last full collection that are not tags and
      // whose adapter kind matches this adapter's, compared without case.
      ResourceCollection allResources = this.relationshipThrottler.lastFullResourceCollection();
      if (allResources == null) {
          return false;
      }

      Resource resource = allResources.get(resourceKey);
      if (resource == null) {
          return false;
      }

      if (resource.getType() == Resource.Type.TAG) {
          return false;
      }

      if (!resource.getAdapterKind().equalsIgnoreCase(this.getAdapterKind())) {
          return false;
      }

      return true;
  }

  private void processRelationshipDataForResource(ResourceKey resourceKey) {
    // Without a full collection from the throttler, or when the key is not in it, nothing is
    // updated.
    ResourceCollection allResources = this.relationshipThrottler.lastFullResourceCollection();
    if (allResources == null) {
        return;
    }
    Resource currentResource = allResources.get(resourceKey);
    if (currentResource == null) {
        return;
    }
    if (!sameAdapterKind(currentResource) &&
        !currentResource.forceProcessingWhenExternalAdapterKind()) return;

    // Kind and resource registration follow the same auto-discovery rules as processMetrics.
    if (isNewResourceKind(currentResource.getAdapterKind(), currentResource.getResourceKind())
        && (this.autoDiscoveryEnabled || currentResource.overridesAutoDiscovery())) {
      addCollectedResourceKind(currentResource);
    }

    // Add resources not yet known when discovery allows it
    if (isNewResource(currentResource.getResourceConfig()) &&
        (this.autoDiscoveryEnabled || currentResource.overridesAutoDiscovery())) {
      addCollectedResource(currentResource);
    }

    // Add relationship metrics
    this.addInstancedMetricRelationships(currentResource);

    long currentTimeMillis = System.currentTimeMillis();
    // Only RESOURCE-type entries get parent and child property metrics, and only when a monitoring
    // config exists; other types get only the instanced metrics above.
    if (currentResource.getType() == Resource.Type.RESOURCE) {
      ResourceConfig currentResourceConfig =
          getMonitoringResource(currentResource.getResourceConfig());
      if (currentResourceConfig == null) {
        return;
      }

      // Maps resource kind to the names of related resources of that kind. It is filled for
      // parents, written out, cleared and reused for children.
      HashMap<String, Set<String>> siblingRelationships = new HashMap<>();

      for (Resource parentResource : currentResource.getParents()) {
        this.updateRelationshipProperty(parentResource, siblingRelationships);
      }

      this.addRelationshipsToMetricCache(currentResourceConfig, siblingRelationships, "parent",
                                         currentTimeMillis);
      //Clear map and reuse for children relationships
      siblingRelationships.clear();
      for (Resource childResource : currentResource.getChildren()) {
        this.updateRelationshipProperty(childResource, siblingRelationships);
      }

      this.addRelationshipsToMetricCache(currentResourceConfig, siblingRelationships, "child",
                                         currentTimeMillis);
    }
  }

  /**
  * Copy over all the relationship metrics, ex. "relationships|connectedTo" in the resource data to
  * the current cache.
  *
  * @param resource TVL resource originating the resource data
  */
  private void addInstancedMetricRelationships(Resource resource) {
    // Only resources that have a value under the exact key "relationships|connectedTo" are
    // scanned. Every metric whose key contains the base prefix is then cached, with an empty value
    // too; the translated type name is used only in the debug log.
    if (resource.getData(MetricKey.parseMetricKey("relationships|connectedTo")) != null) {
      String baseRelationProperty = "relationships|connectedTo|";
      for (MetricData metricData : resource.getData()) {
        String metricKey = metricData.getMetricKey().toString();
        if (metricKey.contains(baseRelationProperty)) {
          // Format the metrickey for human readable format
          String relationType = metricKey.substring(
              metricKey.indexOf(baseRelationProperty) + baseRelationProperty.length(),
              metricKey.lastIndexOf("|"));
          if (!metricData.getStringValue().isEmpty()) {
            switch (relationType) {
              case "PNET":
                relationType = "Physical Network";
                break;
              case "LNET":
                relationType = "Logical Network";
                break;
              default:
                break;
            }
            logger.debug("Adding " + relationType + " relationship property [" +
                metricData.getMetricKey().toString() + ", " + metricData.getStringValue() + "] to resource " +
                resource.getResourceName());
          }
          this.metricDataCache.cacheMetricData(getMonitoringResource(resource.getResourceConfig()),
              metricData);
        }
      }
    }
  }

  /**
  * Add all of the relatedResource's resource sibling identifiers to the siblingTypes map
  *
  * @param relatedResource associated resource to current resource being monitored
  * @param siblingTypes map of all the sibling resource name sets
  */
  private void updateRelationshipProperty(Resource relatedResource,
                                          HashMap<String, Set<String>> siblingTypes) {
    // Each kind gets a case-insensitive TreeSet, so names that differ only in case are stored once
    // (the first one kept) and iteration is in case-insensitive order.
    siblingTypes.putIfAbsent(
        relatedResource.getResourceKind(), new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
    Set<String> siblings = siblingTypes.get(relatedResource.getResourceKind());
    siblings.add(relatedResource.getResourceName());
  }


  /**
  * For each resource type: Add a relationship metric to cache for each resource type of relationships
  * ex. relationships|HOST_SYSTEM_parent : host01.example, host02.example
  * adds a relationship metric for children vs. parent
  *
  * @param resourceConfig  ResourceConfig for the current resource being monitored
  * @param siblingTypes    map of all the sibling resource name sets
  * @param parentOrChild   string for either parent or child relationship
  * @param currentTimeMillis relationship metric time in Millis
  */
  private void addRelationshipsToMetricCache(ResourceConfig resourceConfig,
                                             Map<String, Set<String>> siblingTypes,
                                             String parentOrChild,
                                             long currentTimeMillis) {
    // Add relationships as key-value pairs
    for (Map.Entry<String, Set<String>> entry : siblingTypes.entrySet()) {
      // For kind "KindA" and "parent" the key is "relationships|KindA_parent", marked as a
      // property.
      MetricKey metricKey = MetricKey.parseMetricKey("relationships|" +
          entry.getKey() + "_" + parentOrChild);
      metricKey.setProperty(true);

      // The sibling names are already sorted case-insensitively
      Set<String> siblingSet = entry.getValue();
      // Parent names "b2" and "A1" of one kind join to "A1, b2" because of the set's ordering.
      String siblings = StringUtils.join(siblingSet, ", ");

      // Put the relationship data
      MetricData metricData = new MetricData(metricKey, currentTimeMillis, siblings);
      logger.trace("  Adding relationships of type " + entry.getKey() + " " + parentOrChild +
          " to " + resourceConfig.getResourceName() + " : " + siblings);

      this.metricDataCache.cacheMetricData(resourceConfig, metricData);
    }
  }

  /**
   * Returns how many of the resource's metrics were accepted by the cache; every early exit
   * returns 0. A resource without a monitoring config is processed only when it is leaving
   * maintenance, using its stopped config instead.
   */
  protected int processDataForResource(Resource currentResource) {

    ResourceConfig currentMonitoredResource =
        getMonitoringResource(currentResource.getResourceConfig());
    if (currentMonitoredResource == null) {
      // Only interested in processing bringing this resource out of maintenance mode.
      if (currentResource.getStateChange() != null &&
          currentResource.getStateChange()
              .getState()
              .equals(DiscoveryResult.StateChangeEnum.STOP_MAINTENANCE)) {
        // The curentMonitoredResource is still null after this lookup b/c the incoming resourceConfig
        // has not changed state yet and appears on both the monitored and unmonitored lists.  So
        // we switch to the the stopped resourceConfig in advance of the state change.
        currentMonitoredResource =
            getStoppedResource(currentResource.getResourceConfig());

        // This should not happen b/c we should have seen a resource STOP event in an earlier
        // collection cycle.
        if (currentMonitoredResource == null) return 0;
      } else {
        logger.debug("Resource [" + currentResource.getResourceKey() +
                     "] is not in a monitoring state.  (Not adding ["+currentResource.getDataCount()+"] metrics.)");
        return 0;
      }
    }
    // A non-existing resource is switched to NOTEXIST and reports no metrics.
    if (!currentResource.exists()) {
      changeResourceState(
          currentMonitoredResource,
          DiscoveryResult.StateChangeEnum.NOTEXIST);

      logger.debug("Resource [" + currentResource.getResourceKey() + "] no longer exists.  (Not adding ["+currentResource.getDataCount()+"] metrics.)");
      return 0;
    }

    // Any reported state change is applied; after NOTEXIST, STOP or START_MAINTENANCE no metrics
    // are added.
    if (currentResource.getStateChange() != null) {
      changeResourceState(currentMonitoredResource, currentResource.getStateChange());

      if (currentResource.getStateChange().getState().equals(DiscoveryResult.StateChangeEnum.NOTEXIST) ||
          currentResource.getStateChange().getState().equals(DiscoveryResult.StateChangeEnum.STOP) ||
          currentResource.getStateChange().getState().equals(DiscoveryResult.StateChangeEnum.START_MAINTENANCE)) {
        return 0;
      }
    }

    // ***** Process resource status
    boolean filterMetrics = false;
    switch (currentResource.getStatus()) {
      case RESOURCE_STATUS_NONE:
        // With status NONE only tag resources are set to data receiving; others keep their current
        // status.
        if (currentResource.getType() == Resource.Type.TAG) {
          setResourceStatus(currentMonitoredResource,
              CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);
        }
        break;
      case RESOURCE_STATUS_DATA_RECEIVING:
        setResourceStatus(currentMonitoredResource,
            CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);
        break;
      case RESOURCE_STATUS_NO_DATA_RECEIVING:
        logger.debug("Resource [" + currentResource.getResourceKey() + "] is set to no data receiving.  (Not adding ["+currentResource.getDataCount()+"] metrics.)");
        setResourceStatus(
            currentMonitoredResource,
            LocalizedMsg._tr(currentResource.getStatusMessage()),
            currentResource.getStatus());
        // No-data resources report nothing at all, properties included.
        return 0;
      case RESOURCE_STATUS_DOWN:
        logger.debug("Resource [" + currentResource.getResourceKey() + "] has status [" + currentResource.getStatus() + "].  (Not adding ["+currentResource.getDataCount()+"] metrics.)");
        setResourceDown(
            currentMonitoredResource, System.currentTimeMillis(),
            currentResource.shouldStatusDownGenerateAlert(),
            LocalizedMsg._tr(currentResource.getStatusMessage()));
        filterMetrics = true;
        break;
      default:
        logger.debug("Resource [" + currentResource.getResourceKey() + "] has status [" + currentResource.getStatus() + "].  (Not adding ["+currentResource.getDataCount()+"] metrics.)");
        setResourceStatus(
            currentMonitoredResource,
            LocalizedMsg._tr(currentResource.getStatusMessage()),
            currentResource.getStatus());
        filterMetrics = true;
        break;
    }

    // ***** Add resource metrics
    // We have a monitored resource, add the provided data.
    int cachedDataCount = 0;
    for (MetricData data : currentResource.getAllData()) {
      // A metric is dropped when shouldCollect rejects it, or when it is not a property and
      // filtering is on.
      if (!shouldCollect(currentMonitoredResource, data.getMetricKey()) ||
          (!data.getMetricKey().isProperty() && filterMetrics)) {
        continue;
      }

      // Only metrics the cache reports as cached are counted.
      if (metricDataCache.cacheMetricData(currentMonitoredResource, data)) {
        cachedDataCount++;
      }
    }
    logger.debug("Added ["+cachedDataCount+"] of [" + currentResource.getDataCount() + "] collected metrics to resource [" + currentResource.getResourceKey() +"]");
    return cachedDataCount;
  }

  private boolean sameAdapterKind(Resource resource) {
    String resourceAdapterKind = resource.getResourceConfig().getAdapterKind();
    // A null adapter kind counts as different, and the comparison is case-sensitive, unlike
    // shouldSetRelationship.
    return resourceAdapterKind != null && resourceAdapterKind.equals(getAdapterKind());
  }

  private void addCollectedResource(Resource currentResource) {
    // Resource has not been seen before, so add it
    DiscoveryResult discoveryResult = collectResult.getDiscoveryResult(true);
    discoveryResult.addResource(currentResource.getResourceConfig());
    logger.debug("Adding new resource [" + currentResource.getResourceKey() + "]");
  }

  private void addCollectedResourceKind(Resource currentResource) {
    ResourceKindDescribe resourceKindDescribe =
        currentResource.getResourceKindDescribe();
    MultiLanguageDescriptionsDescribe multiLangDescriptionsDescribe =
        currentResource.getMultiLanguageDescriptionsDescribe();

    // ResourceKind has not been seen before, so add it
    DiscoveryResult discoveryResult = collectResult.getDiscoveryResult(true);
    discoveryResult.addResourceKind(
        currentResource.getAdapterKind(),
        resourceKindDescribe, multiLangDescriptionsDescribe);
    logger.debug("Adding new resourceKind [" + currentResource.getResourceKind() + "]");
  }

  public String getConfDirectoryPath() {
    // Joins the adapter home and the adapter directory with no separator between them, and ends
    // with a separator.
    return Constants.getAdapterHome() + getAdapterDirectory() +
           File.separator + "conf" + File.separator;
  }

  private void createWorkDirectory() {
    // mkdir creates only the last directory level; failure is logged and not thrown.
    File workDir = new File(this.getWorkDirectoryPath());

    if (!workDir.exists()) {
      if (workDir.mkdir()) {
        logger.info("Created work directory");
      } else {
        logger.info("Failed to create work directory");
      }
    }
  }

  public String getWorkDirectoryPath() {
    return Constants.getAdapterHome() + getAdapterDirectory() +
           File.separator + "work" + File.separator;
  }

  private void logAdapterInformation() {
    // Reads version.txt from the conf directory on every call, which happens on each configuration
    // and each collection.
    PropertiesFile adapterVersion =
        new VersionDotTxt(this.adapterLoggerFactory,
                          this.getConfDirectoryPath()+File.separator+"version.txt",
                          this.getAdapterName() + "'s version.txt file.");
    adapterVersion.read();

    // The version shown is "Major.Minor" from the file's two version properties.
    String version = adapterVersion.getProperty("Major-Version") + "."
        + adapterVersion.getProperty("Minor-Version");

    String build = adapterVersion.getProperty("Implementation-Version");
    String buildToolsRef = adapterVersion.getProperty("Build-Tools-Version-Ref");

    String adapterRef =  adapterVersion.getProperty("Adapter-Version-Ref");
    String coreRef = adapterVersion.getProperty("Core-Version-Ref");

    logger.info("Adapter Name: [" + this.getAdapterName() + "], version: [" + version + "], build: [" + build + "]");
    logger.info("Adapter Ref: [" + adapterRef + "], Build Tools Ref: [" + buildToolsRef + "], Core Ref: [" + coreRef + "]");
        
  }

}
