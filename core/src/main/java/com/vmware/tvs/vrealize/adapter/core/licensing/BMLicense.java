package com.vmware.tvs.vrealize.adapter.core.licensing;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A legacy license key: its fields joined by new lines, then a keyed hash of them made with the
 * salt, each part Base64 encoded and separated by a dot. Reading a key with any other salt fails.
 * The hash part alone is 43 characters, so a key is never the 29 characters of a checker serial.
 */
public class BMLicense {

    private static final String ALGORITHM = "HmacSHA256";
    /**
     * No field may contain it; createKey refuses such fields, so splitting on it gives back
     * exactly the fields written.
     */
    private static final String SEPARATOR = "\n";
    /**
     * Must equal the number of fields createKey writes and the constructor reads.
     */
    private static final int FIELD_COUNT = 9;

    /**
     * License type to its resource limit, used when a key is made with a count of -1. A limit of
     * 1,000,000 or more is read as unlimited.
     */
    public static final Map<String, Long> licenseLimits;
    public static final List<String> licenseTypes;
    /**
     * Product id to product name; no products are registered here.
     */
    public static final Map<String, String> productNames = Collections.emptyMap();

    static {
        // Insertion order is kept, so licenseTypes lists Standard before Unlimited.
        Map<String, Long> limits = new LinkedHashMap<>();
        limits.put("Standard", 100L);
        limits.put("Unlimited", 1_000_000L);
        licenseLimits = Collections.unmodifiableMap(limits);
        licenseTypes = Collections.unmodifiableList(new ArrayList<>(limits.keySet()));
    }

    private final List<String> productIds;
    private final String customer;
    private final String licenseType;
    private final long count;
    private final Date generatedDate;
    private final Date expirationDate;
    private final boolean accumulating;
    private final String bundleType;
    private final String licensedResourceType;

    /**
     * Reads a key back.
     *
     * @throws BMLicenseException when the key is malformed, altered or made with another salt.
     */
    public BMLicense(String key, String salt) throws BMLicenseException {
        if (key == null || salt == null) {
            throw new BMLicenseException("A license key and its salt are required.");
        }
        // The URL-safe Base64 alphabet has no dot, so a well-formed key has exactly one; a second
        // dot lands in the signature part and fails to decode.
        int dot = key.indexOf('.');
        if (dot < 0 || salt.isEmpty()) {
            throw new BMLicenseException("The license key is malformed.");
        }
        try {
            // Matches the URL-safe encoder in createKey; this decoder does not require padding, so
            // the unpadded parts decode.
            byte[] payload = Base64.getUrlDecoder().decode(key.substring(0, dot));
            byte[] signature = Base64.getUrlDecoder().decode(key.substring(dot + 1));
            // The signature is checked before any field is parsed; isEqual compares the whole
            // arrays rather than stopping at the first differing byte.
            if (!MessageDigest.isEqual(sign(payload, salt), signature)) {
                throw new BMLicenseException("The license key is not valid for this product.");
            }
            // A limit of -1 keeps trailing empty fields, e.g. "a\n\n" splits into 3 parts instead
            // of 1, so empty last fields still count toward FIELD_COUNT.
            String[] fields = new String(payload, StandardCharsets.UTF_8).split(SEPARATOR, -1);
            if (fields.length != FIELD_COUNT) {
                throw new BMLicenseException("The license key is malformed.");
            }
            // An empty field gives a list holding one empty id.
            productIds = Arrays.asList(fields[0].split(","));
            customer = fields[1];
            licenseType = fields[2];
            // NumberFormatException is an IllegalArgumentException, so a bad number is reported as
            // a malformed key.
            count = Long.parseLong(fields[3]);
            generatedDate = new Date(Long.parseLong(fields[4]));
            // The key stores a day count, not a date, e.g. 30 days adds 2,592,000,000 ms to the
            // generated time.
            expirationDate = new Date(generatedDate.getTime() + TimeUnit.DAYS.toMillis(Long.parseLong(fields[5])));
            // parseBoolean never throws; anything but "true", in any case, reads as false.
            accumulating = Boolean.parseBoolean(fields[6]);
            bundleType = fields[7];
            licensedResourceType = fields[8];
        } catch (IllegalArgumentException e) {
            throw new BMLicenseException("The license key is malformed.", e);
        }
    }

    /**
     * Makes a key holding the given fields and the current date, bound to the salt.
     *
     * @return The key, or an empty string when no key can be made from these arguments.
     */
    public static String createKey(String productIds, String customer, String licenseType, int count, int days,
                                   String salt, boolean accumulating, String bundleType,
                                   String licensedResourceType) {
        // This order fixes the positions 0 to 8 that the constructor reads back.
        String[] fields = {productIds, customer, licenseType, String.valueOf(count),
            String.valueOf(System.currentTimeMillis()), String.valueOf(days), String.valueOf(accumulating),
            bundleType, licensedResourceType};
        for (String field : fields) {
            // A field holding the separator would shift every later field on reading, so no key is
            // made.
            if (field == null || field.contains(SEPARATOR)) {
                return "";
            }
        }
        if (salt == null || salt.isEmpty()) {
            return "";
        }
        byte[] payload = String.join(SEPARATOR, fields).getBytes(StandardCharsets.UTF_8);
        // URL-safe and unpadded, so the key has no '=', '+' or '/' and its only dot is the one
        // joining the parts.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(payload) + "." + encoder.encodeToString(sign(payload, salt));
    }

    private static byte[] sign(byte[] payload, String salt) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            // A new Mac per call, so sign shares no state between threads.
            mac.init(new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            return mac.doFinal(payload);
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is in every JDK and callers refuse an empty salt, so this is not reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @throws BMLicenseException unless productKey is one of the key's product ids.
     */
    public void validateKey(String productKey) throws BMLicenseException {
        // An exact, case-sensitive match against the ids split at commas; spaces around ids are
        // kept.
        if (!productIds.contains(productKey)) {
            throw new BMLicenseException("The license key does not cover product [" + productKey + "].");
        }
    }

    public boolean isExpired() {
        // before is strict, so a key expiring at this very millisecond is not yet expired.
        return expirationDate.before(new Date());
    }

    /**
     * The count the key was made with, or its license type's limit when that count is -1.
     */
    public long getMaxResourceCount() {
        // A -1 count gives the type's limit, e.g. 100 for Standard, and 0 for a type not in
        // licenseLimits.
        return count == -1 ? licenseLimits.getOrDefault(licenseType, 0L) : count;
    }

    /**
     * A fixed-size list, so adding or removing ids throws UnsupportedOperationException.
     */
    public List<String> getProductIds() {
        return productIds;
    }

    public String getCustomer() {
        return customer;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public Date getGeneratedDate() {
        return generatedDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public boolean getAccumulating() {
        return accumulating;
    }

    public String getBundleType() {
        return bundleType;
    }

    public String getLicensedResourceType() {
        return licensedResourceType;
    }
}
