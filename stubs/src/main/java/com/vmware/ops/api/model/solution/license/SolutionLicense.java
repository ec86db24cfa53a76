// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.solution.license;

import java.util.List;

/** A licence installed on the host; this code only passes them on. */
public class SolutionLicense {

   public static class SolutionLicenses {

      private final List<SolutionLicense> solutionLicenses;

      public SolutionLicenses(List<SolutionLicense> solutionLicenses) {
         this.solutionLicenses = solutionLicenses;
      }

      public List<SolutionLicense> getSolutionLicenses() {
         return solutionLicenses;
      }
   }
}
