package com.vmware.tvs.vrealize.adapter.core.configuration;

import com.integrien.alive.common.security.Crypt;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.NullArgumentException;

/**
 * A class that defines all the constants and related system methods to interact with vROPs
 */
public class Constants {

   // Adapter specific constants
   public static final String PRODUCT_CODE = ""; // vROPs product code
   public static final int MAX_QUERY_WINDOW = 15; // Maximum query window
   public static final int MIN_QUERY_WINDOW = 1; // Minimum query window

   // vROPs Disk paths
   public static final Path VCOPS_BASE_USER = getVRealizeUserDir();
   /**
    * This depends on VCOPS_BASE_USER, which is declared above it; static fields are initialised in
    * declaration order.
    */
   public static final Path MAINTENANCE_CREDENTIALS_PATH = VCOPS_BASE_USER.resolve("conf").resolve("maintenanceuser.properties");
   /**
    * Uses VCOPS_DATA_VCOPS if that property is set, otherwise /data/vcops.
    */
   public static final Path SSL_DIRECTORY_PATH = getVcopsDataVcopsDir()
                                                     .resolve("user")
                                                     .resolve("conf")
                                                     .resolve("ssl");
   public static final Path KEYSTORE_PATH = SSL_DIRECTORY_PATH.resolve("tcserver.keystore");
   public static final Path TRUSTSTORE_PATH = SSL_DIRECTORY_PATH.resolve("tcserver.truststore");
   public static final Path TRUSTSTORE_PASSWORD_PATH = SSL_DIRECTORY_PATH.resolve("storePass.properties");

   // Internal user maintenanceuser.properties constants
   public static final String MAINTENANCE_USERNAME = "username";
   public static final String MAINTENANCE_PASSWORD = "password";
   public static final String MAINTENANCE_PASSWORD_ENCRYPTED = "encrypted";

   // Whether FIPS mode is enabled, read from the environment.
   public static final Boolean FIPS_MODE_ENABLED = Boolean.valueOf(System.getenv( "IS_FIPS"));

   /**
    * To get the AdapterHome path.
    *
    * @return Adapter Home path
    */
   public static String getAdapterHome() {
      // ADAPTER_HOME takes precedence; COLLECTOR_HOME plus "adapters" is used only when
      // ADAPTER_HOME is absent. The result always ends with a separator.
      String adapterHome = System.getProperty("ADAPTER_HOME");
      if (adapterHome == null) {
         String collectorHome = System.getProperty("COLLECTOR_HOME");
         if (collectorHome != null) {
            adapterHome = collectorHome + File.separator + "adapters";
         }
      }
      return adapterHome + File.separator;
   }

   /**
    * Accesses the storePass.properties file and parses the values to obtain the given property
    *
    * @param property the property that you are obtaining
    * @return the property
    * @throws ConfigurationException if the properties file can't be accessed
    * @throws MalformedURLException if the URL to the properties file is malformed
    */
   private static String getStorePassProperty(String property) throws ConfigurationException, MalformedURLException {

      // The store-password file is re-read on every call; nothing is cached.
      PropertiesConfiguration storePassProperties =
                           new PropertiesConfiguration(TRUSTSTORE_PASSWORD_PATH.toUri().toURL());
      String plaintextProperty = storePassProperties.getString(property);
      String encryptedProperty = storePassProperties.getString(property + ".encrypted");

      // A plaintext entry wins over the "<property>.encrypted" entry when both are present.
      if (plaintextProperty != null) {
         return plaintextProperty;
      } else {
         return Crypt.getDefaultCrypt().decrypt(encryptedProperty);
      }
   }

   /**
    * Get truststore password
    *
    * @return trustStorePassword
    * @throws ConfigurationException if the properties file can't be accessed
    * @throws MalformedURLException if the URL to the properties file is malformed
    */
   public static String getTrustStorePassword() throws ConfigurationException, MalformedURLException {
      return getStorePassProperty("ssltruststorePassword");
   }

   /**
    * Get the password of the keystore
    *
    * @return keyStorePassword
    * @throws ConfigurationException if the properties file can't be accessed
    * @throws MalformedURLException if the URL to the properties file is malformed
    */
   public static String getKeyStorePassword() throws ConfigurationException, MalformedURLException {
      return getStorePassProperty("sslkeystorePassword");
   }

   /**
    * To retrieve the user directory for vROPs
    *
    * @return the Vcops user directory
    */
   private static Path getVRealizeUserDir() {
      String aliveBase = System.getProperty("ALIVE_BASE");

      if (aliveBase == null) {
         throw new NullArgumentException("Alive Base is not set");
      }

      Path result = Paths.get(aliveBase, "user");
      if (!Files.isDirectory(result)) {
         throw new RuntimeException("Alive Base " + result + " is not a directory");
      }

      return result;
   }

   /**
    * To retrieve the path to /data/vcops in vROPs
    *
    * @return the Vcops directory
    */
   private static Path getVcopsDataVcopsDir() {
      String vcopsDataVcops = System.getProperty("VCOPS_DATA_VCOPS");

      if (vcopsDataVcops == null) {
         return Paths.get("/data", "vcops");
      } else {
         return Paths.get(vcopsDataVcops);
      }
   }
}
