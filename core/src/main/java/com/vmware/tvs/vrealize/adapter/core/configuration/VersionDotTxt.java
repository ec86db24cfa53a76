package com.vmware.tvs.vrealize.adapter.core.configuration;

import com.vmware.vrops.logging.AdapterLoggerFactory;

/**
 *
 * Adapter specific extension of PropertiesFile for handling the Version.txt file.
 */
public class VersionDotTxt extends PropertiesFile {
   /**
    * This adds no behaviour; reading and writing are inherited unchanged from PropertiesFile.
    */
   public VersionDotTxt(AdapterLoggerFactory loggerFactory, String path, String description) {
      super(loggerFactory, path, description);
   }
}
