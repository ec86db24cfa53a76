// Stand-in of the host's adapter base class: not the real product. It keeps what the host tells an
// adapter instance (its configuration, its resources) and records what the adapter reports into
// the current collect result; AdapterHost drives it as a host does.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.adapter3.events.ExternalEvent;
import com.integrien.alive.common.util.CommonConstants.ResourceStatusEnum;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.Collection;

public abstract class AdapterBase {

   protected final AdapterLoggerFactory adapterLoggerFactory = new AdapterLoggerFactory();
   protected final AdapterCache adapterCache = new AdapterCache();
   /** The result the current (or last) collect reports into; AdapterHost.collect starts a fresh one. */
   protected CollectResult collectResult = new CollectResult(null);
   private final String instanceName;
   private AdapterConfig adapterConfig;
   private String adapterKind;

   public AdapterBase(String instanceName, Integer instanceId) {
      this.instanceName = instanceName;
   }

   public abstract void onConfigure(ResourceStatus resourceStatus, ResourceConfig adapterInstResource);

   public abstract AdapterDescribe onDescribe();

   public abstract boolean onTest(TestParam testParam);

   public abstract DiscoveryResult onDiscover(DiscoveryParam discoveryParam);

   public abstract void onCollect(ResourceConfig adapterInstResource, Collection<ResourceConfig> monitoringResources);

   public void onDiscard() {
      adapterLoggerFactory.getLogger(AdapterBase.class).info("Adapter instance " + getAdapterName() + " discarded.");
   }

   /** Stores the configuration the host gives; the adapter kind comes from it. */
   public void configure(AdapterConfig adapterConfig) {
      this.adapterConfig = adapterConfig;
      this.adapterKind = adapterConfig.getAdapterKind();
   }

   public AdapterLoggerFactory getAdapterLoggerFactory() {
      return adapterLoggerFactory;
   }

   public AdapterConfig getAdapterConfig() {
      return adapterConfig;
   }

   public String getAdapterKind() {
      return adapterKind;
   }

   public String getAdapterName() {
      return instanceName != null ? instanceName : getClass().getSimpleName();
   }

   public ResourceConfig getAdapterInstResource() {
      return adapterConfig == null ? null : adapterConfig.getAdapterInstResource();
   }

   /** The adapter instance's collection interval in minutes. */
   public int getMonitoringInterval() {
      ResourceConfig instance = getAdapterInstResource();
      return instance == null ? 5 : instance.getInterval();
   }

   /** The host's monitored config for this resource, or null when it does not monitor it. */
   public ResourceConfig getMonitoringResource(ResourceConfig resource) {
      return resource == null ? null : adapterCache.getMonitoringResource(resource.getResourceKey());
   }

   public ResourceConfig getMonitoringResource(ResourceKey resourceKey) {
      return adapterCache.getMonitoringResource(resourceKey);
   }

   /** The host's config for this resource while it is stopped or in maintenance, else null. */
   public ResourceConfig getStoppedResource(ResourceConfig resource) {
      return adapterCache.getStoppedResource(resource.getResourceKey());
   }

   public boolean isNewResource(ResourceConfig resource) {
      return !adapterCache.isKnown(resource.getResourceKey());
   }

   public boolean isNewResourceKind(String adapterKind, String resourceKind) {
      return !adapterCache.isKnownKind(adapterKind, resourceKind);
   }

   /** Renames are taken for resources of this instance's adapter kind. */
   public boolean isResourceRenameAllowed(ResourceKey resourceKey) {
      return resourceKey.getAdapterKind() != null && resourceKey.getAdapterKind().equals(adapterKind);
   }

   /** The host takes data only for resources it knows (monitored, or stopped and about to leave maintenance). */
   public boolean shouldCollect(ResourceConfig resource, MetricKey metricKey) {
      return adapterCache.isKnown(resource.getResourceKey());
   }

   public void changeResourceState(ResourceConfig resource, DiscoveryResult.StateChangeEnum state) {
      changeResourceState(resource, new DiscoveryResult.StateChange(state));
   }

   public void changeResourceState(ResourceConfig resource, DiscoveryResult.StateChange stateChange) {
      collectResult.getDiscoveryResult(true).addStateChange(resource.getResourceKey(), stateChange);
   }

   public void setResourceStatus(ResourceConfig resource, ResourceStatusEnum status) {
      collectResult.getResourceCollectResult(resource).setStatus(status, "", false);
   }

   public void setResourceStatus(ResourceConfig resource, LocalizedMsg message, ResourceStatusEnum status) {
      collectResult.getResourceCollectResult(resource).setStatus(status, String.valueOf(message), false);
   }

   public void setResourceDown(ResourceConfig resource, long time, boolean generateAlert, LocalizedMsg message) {
      collectResult.getResourceCollectResult(resource)
            .setStatus(ResourceStatusEnum.RESOURCE_STATUS_DOWN, String.valueOf(message), generateAlert);
   }

   public void setResourceDown(ResourceConfig resource, LocalizedMsg message, long time) {
      setResourceDown(resource, time, false, message);
   }

   public void addEvent(ResourceConfig resource, ExternalEvent event) {
      collectResult.getResourceCollectResult(resource).getOrCreateEvents().addEvent(event);
   }
}
