// Stand-in of the host's decoded solution licence: not the real product. It only carries what an
// adapter's decoding puts in it.
package com.integrien.alive.common.adapter3.describe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The adapter's Kotlin code sets these as properties, which needs each getter beside its setter. */
public class SolutionLicense {

   private String editionKey;
   private int licenseCapacity;
   private Date expirationDate;
   private boolean eval;
   private String licenseSerial;
   private String solutionId;
   private String productName;
   private ResourceKindReferenceDescribe licensableResourceKind;
   private String usageMetricName;
   private final List<ResourceKindReferenceDescribe> allowableResourceKinds = new ArrayList<>();

   public String getEditionKey() {
      return editionKey;
   }

   public void setEditionKey(String editionKey) {
      this.editionKey = editionKey;
   }

   public int getLicenseCapacity() {
      return licenseCapacity;
   }

   public void setLicenseCapacity(int licenseCapacity) {
      this.licenseCapacity = licenseCapacity;
   }

   public Date getExpirationDate() {
      return expirationDate;
   }

   public void setExpirationDate(Date expirationDate) {
      this.expirationDate = expirationDate;
   }

   public boolean isEval() {
      return eval;
   }

   public void setEval(boolean eval) {
      this.eval = eval;
   }

   public String getLicenseSerial() {
      return licenseSerial;
   }

   public void setLicenseSerial(String licenseSerial) {
      this.licenseSerial = licenseSerial;
   }

   public String getSolutionId() {
      return solutionId;
   }

   public void setSolutionId(String solutionId) {
      this.solutionId = solutionId;
   }

   public String getProductName() {
      return productName;
   }

   public void setProductName(String productName) {
      this.productName = productName;
   }

   public ResourceKindReferenceDescribe getLicensableResourceKind() {
      return licensableResourceKind;
   }

   public void setLicensableResourceKind(ResourceKindReferenceDescribe licensableResourceKind) {
      this.licensableResourceKind = licensableResourceKind;
   }

   public String getUsageMetricName() {
      return usageMetricName;
   }

   public void setUsageMetricName(String usageMetricName) {
      this.usageMetricName = usageMetricName;
   }

   public void addAllowableResourceKind(String adapterKind, String resourceKind) {
      allowableResourceKinds.add(new ResourceKindReferenceDescribe(adapterKind, resourceKind));
   }
}
