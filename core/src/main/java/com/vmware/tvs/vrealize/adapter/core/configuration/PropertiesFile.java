/*
 * Wraps an in-memory java.util.Properties and a file path, so subclasses can set and get string
 * values and load or store them on demand. read merges the file into the current values instead of
 * replacing them, so keys absent from the file keep their earlier values. I/O failures are never
 * thrown; they are logged at debug level, and only when a logger exists.
 */
package com.vmware.tvs.vrealize.adapter.core.configuration;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 *
 * Base class for reading and writing adapter properties files.
 */
abstract public class PropertiesFile {
   // Store properties
   private final Properties properties;

   // Paths and locations
   private final String path;
   private final String description;

   // Logging
   private final Logger logger;

   public PropertiesFile(AdapterLoggerFactory loggerFactory, String path, String description) {
      this.path = path;
      this.description = description;
      this.properties = new Properties();
      // A null factory is accepted and turns logging off.
      if (loggerFactory != null) {
         this.logger = loggerFactory.getLogger(PropertiesFile.class);
      } else {
         this.logger = null;
      }
   }

   public void setProperty(String key, String value) {
      properties.setProperty(key, value);
   }

   public String getProperty(String key) {
      Object property = properties.get(key);
      // Missing keys come back as an empty string rather than null, which the subclasses' numeric
      // parsing rejects.
      return (property == null) ? "" : property.toString();
   }

   public void write() {
      try (OutputStream output = new FileOutputStream(path)) {
         properties.store(output, description);
      } catch (IOException exception) {
         if (logger != null) {
            logger.debug(String.format(Locale.US, "Unable to write properties file [%s].", path));
         }
      }
   }

   public void read() {
      try (InputStream input = new FileInputStream(path)) {
         properties.load(input);
      } catch (IOException exception) {
         if (logger != null) {
            logger.debug(String.format(Locale.US, "Unable to read properties file [%s].", path));
         }
      }
   }

   public boolean isFile() {
      File propertiesFile = new File(path);
      // A directory at the path does not count as the file.
      return propertiesFile.exists() && propertiesFile.isFile();
   }
}
