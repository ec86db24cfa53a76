/*
 * Holds the username, password and URL used to log in to the SuiteAPI.
 * getSuiteApiAdapterCredential takes the adapter's own credentials from its AdapterConfig. Only
 * when those are absent does it fall back to a maintenance user read from a properties file,
 * decrypting that password unless the file marks it as plain. Credentials built without an
 * explicit URL point at the local SuiteAPI.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi;

import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.security.Crypt;
import com.vmware.tvs.vrealize.adapter.core.configuration.Constants;

import java.net.MalformedURLException;
import java.nio.file.Path;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class SuiteAPICredential {

    /**
     * suite API username
     */
    public final String username;

    /**
     * suite API user password
     */
    public final String password;

    /**
     * suite API url, e.g. https://localhost/suite-api/
     */
    public final String url;

    /**
     * This constructor always sets the local SuiteAPI URL; the three-argument form is the only way
     * to set another.
     */
    public SuiteAPICredential(String username, String password) {
        this.username = username;
        this.password = password;
        this.url = "https://localhost/suite-api/";
    }

    @Deprecated
    public SuiteAPICredential(String username, String password, String url) {
        this.username = username;
        this.password = password;
        this.url = url;
    }

    /**
     *
     * @return The SuiteAPI credentials that the adapter was created by.
     */
    public static SuiteAPICredential getSuiteApiAdapterCredential(AdapterConfig config) {
        // Both the config and its credentials must be non-null; if either is null, the maintenance
        // fallback is used.
        if (config != null && config.getAdapterCredentials() != null) {
            return new SuiteAPICredential(config.getAdapterCredentials().getUserName(), config.getAdapterCredentials().getPassword());
        } else {
            return getSuiteAPIMaintenanceUserCredential();
        }
    }

    /**
     * @deprecated Adapter instances must use the SuiteAPI adapter instance credentials.
     *
     * @return The SuiteAPI maintenance user credentials.
     */
    @Deprecated
    private static SuiteAPICredential getSuiteAPIMaintenanceUserCredential() {
        try {
            PropertiesConfiguration maintenanceCredProps = loadProperties(Constants.MAINTENANCE_CREDENTIALS_PATH);
            // Makes getString throw instead of returning null when the username or password key is
            // absent.
            maintenanceCredProps.setThrowExceptionOnMissing(true);
            String username = maintenanceCredProps.getString(Constants.MAINTENANCE_USERNAME);
            String password = maintenanceCredProps.getString(Constants.MAINTENANCE_PASSWORD);
            // The flag defaults to "true" when the key is absent. Boolean.valueOf is true only for
            // "true" in any letter case, so a value such as "yes" leaves the password undecrypted.
            boolean isEncrypted = Boolean.valueOf(maintenanceCredProps.getString(Constants.MAINTENANCE_PASSWORD_ENCRYPTED, Boolean.TRUE.toString()));
            if (isEncrypted) {
                password = Crypt.getDefaultCrypt().decrypt(password);
            }
            return new SuiteAPICredential(username, password);
        } catch (ConfigurationException | MalformedURLException e) {
            // A file that cannot be loaded, or a path that cannot become a URL, yields
            // empty-string credentials instead of an exception.
            return new SuiteAPICredential("", "");
        }
    }

    private static PropertiesConfiguration loadProperties(Path path)
            throws ConfigurationException, MalformedURLException {
        return new PropertiesConfiguration(path.toUri().toURL());
    }
}
