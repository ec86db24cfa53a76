// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.adapter;

import com.vmware.ops.api.model.resource.ResourceKey;

import java.util.List;
import java.util.UUID;

public class AdapterInstanceInfoDto {

   private UUID id;
   private Integer collectorId;
   private UUID credentialInstanceId;
   private ResourceKey resourceKey;
   private int monitoringIntervalMinutes;

   public UUID getId() {
      return id;
   }

   public void setId(UUID id) {
      this.id = id;
   }

   public Integer getCollectorId() {
      return collectorId;
   }

   public void setCollectorId(Integer collectorId) {
      this.collectorId = collectorId;
   }

   public UUID getCredentialInstanceId() {
      return credentialInstanceId;
   }

   public void setCredentialInstanceId(UUID credentialInstanceId) {
      this.credentialInstanceId = credentialInstanceId;
   }

   public ResourceKey getResourceKey() {
      return resourceKey;
   }

   public void setResourceKey(ResourceKey resourceKey) {
      this.resourceKey = resourceKey;
   }

   public int getMonitoringIntervalMinutes() {
      return monitoringIntervalMinutes;
   }

   public void setMonitoringIntervalMinutes(int monitoringIntervalMinutes) {
      this.monitoringIntervalMinutes = monitoringIntervalMinutes;
   }

   public static class AdapterInstancesInfoDto {

      private final List<AdapterInstanceInfoDto> adapterInstancesInfoDto;

      public AdapterInstancesInfoDto(List<AdapterInstanceInfoDto> adapterInstancesInfoDto) {
         this.adapterInstancesInfoDto = adapterInstancesInfoDto;
      }

      public List<AdapterInstanceInfoDto> getAdapterInstancesInfoDto() {
         return adapterInstancesInfoDto;
      }
   }
}
